package layout;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;

/**
 * Computes a bucket index from the screen density and the given buckets.
 *
 */

public abstract class DensityBucket {

    /**
     * Shared by all instances and measured once on first construction. 0 means not yet measured.
     */
    private static int densityBucket;
    protected int bucketIndex = 0;
    protected int densityIndex = 0;

    public DensityBucket(int sizeBucket, int metric){

        if(DensityBucket.densityBucket == 0) {
        	Resources appResources = ControlApplication.getAppResources();
            GradientDrawable demarcationDrawable = (GradientDrawable) appResources.getDrawable(R.drawable.system_dpi_identifier);
            DensityBucket.densityBucket = demarcationDrawable.getIntrinsicWidth();
        }
    
    // the identifier drawable's width depends on the screen density
    switch (DensityBucket.densityBucket){
        case 3 :
        	densityIndex = 0;
            break;
        case 4 :
        	densityIndex = 1;
            break;
        case 6 :
        	densityIndex = 2;
            break;
        case 8 :
        	densityIndex = 3;
            break;
        case 12 :
        	densityIndex = 4;
            break;
        case 16 :
        	densityIndex = 5;
            break;
    	}

    // Example: width 8 gives densityIndex 3, and sizeBucket 2 with metric 1 gives 3 + 2 - 1 = 4.
    bucketIndex = densityIndex + sizeBucket - metric;
    }
    
    public static int getDensityBucket(){
        return DensityBucket.densityBucket;
    }

    /**
     * Drawable resource id for the given position (icon level, meter mode) in this bucket.
     */
    public abstract int getCapResId(int position);
}
