/*
 * Maps a density bucket and a fader position to a landscape fader cap drawable resource id. The
 * inherited bucketIndex picks one of six size variants and position 0 to 7 picks one of eight
 * colors, so the class is a six by eight lookup table written as nested switches. Anything outside
 * those ranges yields the transparent color resource instead of an image.
 */
package app.ui.fadercap;

import com.velrario.android.control.app.xairq.R;

import layout.DensityBucket;

public class LandscapeFaderCapDrawable extends DensityBucket {

    public LandscapeFaderCapDrawable(final int normalDensityBucket, final int appliedDensityBucket) {
        super(normalDensityBucket, appliedDensityBucket);
    }

    /**
     * Only returns and never throws; an unknown bucket or position gives
     * android.R.color.transparent, so an out-of-range input shows up as a blank cap rather than an
     * error.
     */
    @Override
    public int getCapResId(int position) {
        // Each outer case ends in an inner switch in which every branch returns, and that is what
        // keeps control from falling through into the next bucket's switch; an inner branch
        // without a return would do exactly that.
        switch (bucketIndex) {
            // Buckets -3, -2 and -1 all reuse the xldpi set, so they cannot be told apart here.
            case -3:
            case -2:
            case -1:
                // Position indexes colors in the order black, red, green, yellow, blue, magenta,
                // cyan, white, and every bucket below keeps the same order, so a position keeps
                // its color across densities.
                switch (position) {
                    case 0: return R.drawable.dd_ed_jd_landscape_single_fader_cap_black_xldpi;
                    case 1: return R.drawable.dd_ed_jd_landscape_single_fader_cap_red_xldpi;
                    case 2: return R.drawable.dd_ed_jd_landscape_single_fader_cap_green_xldpi;
                    case 3: return R.drawable.dd_ed_jd_landscape_single_fader_cap_yellow_xldpi;
                    case 4: return R.drawable.dd_ed_jd_landscape_single_fader_cap_blue_xldpi;
                    case 5: return R.drawable.dd_ed_jd_landscape_single_fader_cap_magenta_xldpi;
                    case 6: return R.drawable.dd_ed_jd_landscape_single_fader_cap_cyan_xldpi;
                    case 7: return R.drawable.dd_ed_jd_landscape_single_fader_cap_white_xldpi;
                    // A position above 7, or any negative position, lands here even when the
                    // bucket itself is valid.
                    default: return android.R.color.transparent;
                }
            // Bucket 0 alone uses the ldpi set; for example bucketIndex 0 with position 0 returns
            // the black ldpi cap.
            case 0:
                switch (position) {
                    case 0: return R.drawable.dd_ed_jd_landscape_single_fader_cap_black_ldpi;
                    case 1: return R.drawable.dd_ed_jd_landscape_single_fader_cap_red_ldpi;
                    case 2: return R.drawable.dd_ed_jd_landscape_single_fader_cap_green_ldpi;
                    case 3: return R.drawable.dd_ed_jd_landscape_single_fader_cap_yellow_ldpi;
                    case 4: return R.drawable.dd_ed_jd_landscape_single_fader_cap_blue_ldpi;
                    case 5: return R.drawable.dd_ed_jd_landscape_single_fader_cap_magenta_ldpi;
                    case 6: return R.drawable.dd_ed_jd_landscape_single_fader_cap_cyan_ldpi;
                    case 7: return R.drawable.dd_ed_jd_landscape_single_fader_cap_white_ldpi;
                    default: return android.R.color.transparent;
                }
            // Example: bucketIndex 1 with position 3 returns the yellow mdpi cap.
            case 1:
                switch (position) {
                    case 0: return R.drawable.dd_ed_jd_landscape_single_fader_cap_black_mdpi;
                    case 1: return R.drawable.dd_ed_jd_landscape_single_fader_cap_red_mdpi;
                    case 2: return R.drawable.dd_ed_jd_landscape_single_fader_cap_green_mdpi;
                    case 3: return R.drawable.dd_ed_jd_landscape_single_fader_cap_yellow_mdpi;
                    case 4: return R.drawable.dd_ed_jd_landscape_single_fader_cap_blue_mdpi;
                    case 5: return R.drawable.dd_ed_jd_landscape_single_fader_cap_magenta_mdpi;
                    case 6: return R.drawable.dd_ed_jd_landscape_single_fader_cap_cyan_mdpi;
                    case 7: return R.drawable.dd_ed_jd_landscape_single_fader_cap_white_mdpi;
                    default: return android.R.color.transparent;
                }
            // Example: bucketIndex 2 with position 4 returns the blue hdpi cap.
            case 2:
                switch (position) {
                    case 0: return R.drawable.dd_ed_jd_landscape_single_fader_cap_black_hdpi;
                    case 1: return R.drawable.dd_ed_jd_landscape_single_fader_cap_red_hdpi;
                    case 2: return R.drawable.dd_ed_jd_landscape_single_fader_cap_green_hdpi;
                    case 3: return R.drawable.dd_ed_jd_landscape_single_fader_cap_yellow_hdpi;
                    case 4: return R.drawable.dd_ed_jd_landscape_single_fader_cap_blue_hdpi;
                    case 5: return R.drawable.dd_ed_jd_landscape_single_fader_cap_magenta_hdpi;
                    case 6: return R.drawable.dd_ed_jd_landscape_single_fader_cap_cyan_hdpi;
                    case 7: return R.drawable.dd_ed_jd_landscape_single_fader_cap_white_hdpi;
                    default: return android.R.color.transparent;
                }
            // Example: bucketIndex 3 with position 9 matches no inner case and returns
            // transparent.
            case 3:
                switch (position) {
                    case 0: return R.drawable.dd_ed_jd_landscape_single_fader_cap_black_xhdpi;
                    case 1: return R.drawable.dd_ed_jd_landscape_single_fader_cap_red_xhdpi;
                    case 2: return R.drawable.dd_ed_jd_landscape_single_fader_cap_green_xhdpi;
                    case 3: return R.drawable.dd_ed_jd_landscape_single_fader_cap_yellow_xhdpi;
                    case 4: return R.drawable.dd_ed_jd_landscape_single_fader_cap_blue_xhdpi;
                    case 5: return R.drawable.dd_ed_jd_landscape_single_fader_cap_magenta_xhdpi;
                    case 6: return R.drawable.dd_ed_jd_landscape_single_fader_cap_cyan_xhdpi;
                    case 7: return R.drawable.dd_ed_jd_landscape_single_fader_cap_white_xhdpi;
                    default: return android.R.color.transparent;
                }
            // Example: bucketIndex 4 with position 7 returns the white xxhdpi cap.
            case 4:
                switch (position) {
                    case 0: return R.drawable.dd_ed_jd_landscape_single_fader_cap_black_xxhdpi;
                    case 1: return R.drawable.dd_ed_jd_landscape_single_fader_cap_red_xxhdpi;
                    case 2: return R.drawable.dd_ed_jd_landscape_single_fader_cap_green_xxhdpi;
                    case 3: return R.drawable.dd_ed_jd_landscape_single_fader_cap_yellow_xxhdpi;
                    case 4: return R.drawable.dd_ed_jd_landscape_single_fader_cap_blue_xxhdpi;
                    case 5: return R.drawable.dd_ed_jd_landscape_single_fader_cap_magenta_xxhdpi;
                    case 6: return R.drawable.dd_ed_jd_landscape_single_fader_cap_cyan_xxhdpi;
                    case 7: return R.drawable.dd_ed_jd_landscape_single_fader_cap_white_xxhdpi;
                    default: return android.R.color.transparent;
                }
            // Buckets 5, 6 and 7 share the xxxhdpi set, the largest available, so bucketIndex 7
            // with position 1 returns the same red cap as bucketIndex 5.
            case 5:
            case 6:
            case 7:
                switch (position) {
                    case 0: return R.drawable.dd_ed_jd_landscape_single_fader_cap_black_xxxhdpi;
                    case 1: return R.drawable.dd_ed_jd_landscape_single_fader_cap_red_xxxhdpi;
                    case 2: return R.drawable.dd_ed_jd_landscape_single_fader_cap_green_xxxhdpi;
                    case 3: return R.drawable.dd_ed_jd_landscape_single_fader_cap_yellow_xxxhdpi;
                    case 4: return R.drawable.dd_ed_jd_landscape_single_fader_cap_blue_xxxhdpi;
                    case 5: return R.drawable.dd_ed_jd_landscape_single_fader_cap_magenta_xxxhdpi;
                    case 6: return R.drawable.dd_ed_jd_landscape_single_fader_cap_cyan_xxxhdpi;
                    case 7: return R.drawable.dd_ed_jd_landscape_single_fader_cap_white_xxxhdpi;
                    default: return android.R.color.transparent;
                }
            // Any bucketIndex below -3 or above 7 skips the position lookup entirely and returns
            // transparent for every position.
            default: return android.R.color.transparent;
        }
    }

}
