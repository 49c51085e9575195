/*
 * Picks a single fader cap drawable from the inherited bucketIndex and ignores position, so every
 * position gets the same image at a given density.
 */
package app.ui.fadercap;

import com.velrario.android.control.app.xairq.R;

import layout.DensityBucket;

public class FaderCapDensityDrawable extends DensityBucket {

    public FaderCapDensityDrawable(final int normalDensityBucket, final int appliedDensityBucket) {
        super(normalDensityBucket, appliedDensityBucket);
    }

    @Override
    public int getCapResId(int position) {
        // Buckets -3 to -1 share the smallest image and 5 to 7 the largest; for example
        // bucketIndex 6 gives the xxxhdpi cap, while 8 or -4 falls to default and yields
        // transparent.
        switch (bucketIndex) {
            case -3:
            case -2:
            case -1:
                return R.drawable.dd_ed_jd_mca_fader_cap_xldpi;
            case 0:
                return R.drawable.dd_ed_jd_mca_fader_cap_ldpi;
            case 1:
                return R.drawable.dd_ed_jd_mca_fader_cap_mdpi;
            case 2:
                return R.drawable.dd_ed_jd_mca_fader_cap_hdpi;
            case 3:
                return R.drawable.dd_ed_jd_mca_fader_cap_xhdpi;
            case 4:
                return R.drawable.dd_ed_jd_mca_fader_cap_xxhdpi;
            case 5:
            case 6:
            case 7:
                return R.drawable.dd_ed_jd_mca_fader_cap_xxxhdpi;
            default:
                return android.R.color.transparent;
        }
    }

}
