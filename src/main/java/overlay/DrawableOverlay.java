package overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import graphics.cache.BitmapCache;

public abstract class DrawableOverlay extends BitmapCache {
    public float[] pointsX,
        pointsY,
        weights;
    public int stepCount,
        activeIndex,
        startIndex,
        stepIndex;
    public float offset,
        scale,
        alpha;
    public final int paddingTop;
    public final int paddingBottom;
    public final int minWidth;
    public final int sizeMode;
    public int dragState;
    public final View view;
    public float[][] transforms;
    /**
     * scaledDrawable must be non-null. minWidth is its minimum width minus 2, e.g. 48 gives 46.
     */
    protected DrawableOverlay(Drawable scaledDrawable, View view, int sizeMode) {
        minWidth = scaledDrawable.getMinimumWidth() - 2;
        Rect padding = new Rect();
        scaledDrawable.getPadding(padding);
        // Paddings are read once from the drawable and stay fixed.
        paddingTop = padding.top;
        paddingBottom = padding.bottom;
        this.view = view;
        this.sizeMode = sizeMode;
    }
}
