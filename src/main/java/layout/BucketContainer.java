/*
 * Maps the screen width and height, read in dp from RuntimeConfig for the stored orientation, to
 * bucket indices against thresholds given at construction. A container holds either one threshold
 * per index, giving separate horizontal and vertical buckets, or a width-height pair per index,
 * giving one linear bucket. computeBuckets must run before the getters. It fills the raw buckets
 * and their adjustBucket results. getAllBuckets and restoreBuckets save and put back those six
 * values without measuring.
 */
package layout;

import appcore.RuntimeConfig;

/**
 * Computes 1..n buckets based on provided stack of size metrics.
 *
 */

public class BucketContainer {


    /**
     * Raw results stay -1 until computeBuckets or restoreBuckets sets them. computeBuckets never
     * sets the linear one for an axis container, nor the horizontal and vertical ones for a grid
     * container.
     */
    private int horizontalBucket = -1;
    private int verticalBucket = -1;
    private int linearBucket = -1;

    /**
     * These hold the raw indices passed through adjustBucket.
     */
    private int horizontalBucketAdjusted = -1;
    private int verticalBucketAdjusted = -1;
    private int linearBucketAdjusted = -1;

    /**
     * Each constructor sets one of these and leaves the other null, and isGridBased tests
     * thresholds1D for null.
     */
    private final int[] thresholds1D;
    private final int[][] thresholds2D;
    private final boolean portrait;
    private final boolean ascending;
    private final int metric;

    public BucketContainer(final boolean portrait, final boolean ascending, final int metric, int... thresholds) {
        this.portrait = portrait;
        this.ascending = ascending;
        this.metric = metric;
        this.thresholds1D = thresholds;
        this.thresholds2D = null;
    }

    /**
     * Each row is read as [width, height], so a row shorter than two elements makes findGridBucket
     * throw ArrayIndexOutOfBoundsException.
     */
    public BucketContainer(final boolean portrait, final boolean ascending, final int metric, int[]... thresholds) {
        this.portrait = portrait;
        this.ascending = ascending;
        this.metric = metric;
        this.thresholds1D = null;
        this.thresholds2D = thresholds;
    }

    private void computeLinear() {
        if (!isGridBased()) {
            throw new IllegalArgumentException("For a 1D bucket container there must be a direction specified! Use parameterized method instead!");
        }

        // A 2D container yields one bucket from both dimensions; portrait is passed to both
        // reads.
        int width = RuntimeConfig.getWidthDp(portrait);
        int height = RuntimeConfig.getHeightDp(portrait);
        linearBucket = findGridBucket(width, height);

    }

    private void computeLinearAdjusted() {
        if (!isGridBased()) {
            throw new IllegalArgumentException("For a 1D bucket container there must be a direction specified! Use paramterized method instead!");
        }
        final int width = RuntimeConfig.getWidthDp(portrait);
        final int height = RuntimeConfig.getHeightDp(portrait);
        linearBucketAdjusted = adjustBucket(findGridBucket(width, height));
    }

    private void computeAxisBuckets() {
        if (isGridBased()) {
            throw new IllegalArgumentException("For a 2D bucket container there must not be a direction specified! Use parameterless method instead!");
        }
        horizontalBucket = findAxisBucket(RuntimeConfig.getWidthDp(portrait));
        verticalBucket = findAxisBucket(RuntimeConfig.getHeightDp(portrait));
    }

    private void computeAxisBucketsAdjusted() {
        if (isGridBased()) {
            throw new IllegalArgumentException("For a 2D bucket container there must not be a direction specified! Use paramterless method instead!");
        }
        horizontalBucketAdjusted = adjustBucket(findAxisBucket(RuntimeConfig.getWidthDp(portrait)));
        verticalBucketAdjusted = adjustBucket(findAxisBucket(RuntimeConfig.getHeightDp(portrait)));
    }

    /**
     * Hook for subclasses to remap a raw index; this version returns it unchanged.
     */
    protected int adjustBucket(int rawBucket) {
        return rawBucket;
    }

    /**
     * Ascending scans down from the last index and returns the first threshold the value reaches,
     * else 0: with {0, 600, 900}, 700 fails 900 and passes 600, giving 1. Descending scans up and
     * returns the first threshold not below the value, else the last index: with {400, 800}, both
     * 500 and 900 give 1. An empty array gives 0 ascending and -1 descending.
     */
    private int findAxisBucket(final int value) {
        if (ascending) {
            for (int i = thresholds1D.length - 1; i >= 0; i--) {
                if (value >= thresholds1D[i]) {
                    return i;
                }
            }
            return 0;
        } else {
            for (int i = 0; i < thresholds1D.length; i++) {
                if (value <= thresholds1D[i]) {
                    return i;
                }
            }
            return thresholds1D.length - 1;
        }
    }

    /**
     * A row matches only when both width and height pass. Ascending with rows {0,0} and {600,400},
     * width 700 and height 300 fail row 1 on height, giving 0.
     */
    private int findGridBucket(int width, int height) {
        if (ascending) {
            for (int i = thresholds2D.length - 1; i >= 0; i--) {
                if (width >= thresholds2D[i][0] && height >= thresholds2D[i][1]) {
                    return i;
                }
            }
            return 0;
        } else {
            for (int i = 0; i < thresholds2D.length; i++) {
                if (width <= thresholds2D[i][0] && height <= thresholds2D[i][1]) {
                    return i;
                }
            }
            return thresholds2D.length - 1;
        }
    }

    private boolean isGridBased() {
        return this.thresholds1D == null;
    }

    /**
     * Fills only the bucket set that matches the container kind, so the guards in the compute
     * methods cannot fire from here.
     */
    public void computeBuckets() {
        if (isGridBased()) {
            computeLinear();
            computeLinearAdjusted();
        } else {
            computeAxisBuckets();
            computeAxisBucketsAdjusted();
        }
    }

    public int getLinearBucket() {
        return linearBucket;
    }

    public int getBucket(boolean horizontal) {
        if (horizontal) {
            return horizontalBucket;
        } else {
            return verticalBucket;
        }
    }

    /**
     * restoreBuckets reads this same order.
     */
    public int[] getAllBuckets() {
        final int n = 6;
        final int[] buckets = new int[n];
        buckets[0] = horizontalBucket;
        buckets[1] = verticalBucket;
        buckets[2] = linearBucket;
        buckets[3] = horizontalBucketAdjusted;
        buckets[4] = verticalBucketAdjusted;
        buckets[5] = linearBucketAdjusted;
        return buckets;
    }

    /**
     * With raw 2, adjusted 3 and ";" a grid container gives "2;3".
     */
    public String formatBuckets(String delimiter) {
        if (isGridBased()) {
            return linearBucket + delimiter + linearBucketAdjusted;
        } else {
            return horizontalBucket + delimiter + verticalBucket + delimiter + horizontalBucketAdjusted + delimiter + verticalBucketAdjusted;
        }
    }

    public int getMetric() {
        return metric;
    }

    public int getAdjustedBucket(boolean horizontal) {
        if (horizontal) {
            return horizontalBucketAdjusted;
        } else {
            return verticalBucketAdjusted;
        }
    }

    /**
     * Use this method sparingly! In case buckets are already known it skips measurement and recomputing needed to actually get current buckets. Check behavior in case metrics change.
     *
     * @param buckets
     */
    public void restoreBuckets(int[] buckets) {
        // Needs at least six entries in getAllBuckets order, otherwise
        // ArrayIndexOutOfBoundsException. The values are not checked against the thresholds.
        horizontalBucket = buckets[0];
        verticalBucket = buckets[1];
        linearBucket = buckets[2];
        horizontalBucketAdjusted = buckets[3];
        verticalBucketAdjusted = buckets[4];
        linearBucketAdjusted = buckets[5];
    }
}
