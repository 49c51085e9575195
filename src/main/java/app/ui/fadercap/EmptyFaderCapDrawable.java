/*
 * Cap provider whose getCapResId returns the transparent color resource for every position,
 * whatever density buckets were given.
 */
package app.ui.fadercap;

import layout.DensityBucket;

public class EmptyFaderCapDrawable extends DensityBucket {

    public EmptyFaderCapDrawable(final int normalDensityBucket, final int appliedDensityBucket) {
        super(normalDensityBucket, appliedDensityBucket);
    }

    @Override
    public int getCapResId(int position) {
        return android.R.color.transparent;
    }

}
