/*
 * Abstract bitmap-cache base for a drawable-backed overlay with a horizontal track. It holds tick
 * positions, line limits, stroke widths, a corner radius and bracket arrays as public mutable
 * fields. Only the track width, vertical padding, view and default width are fixed, and the
 * constructor reads them from a drawable.
 */
package overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import graphics.cache.BitmapCache;

public abstract class DrawableOverlay extends BitmapCache {
    public float[] majorTicks,
        secondaryTicks,
        minorTicks;
    public int minorTickGap,
        majorLineLimit,
        minorLineLimit,
        minorTickInset;
    public float minorStrokeWidth,
        majorStrokeWidth,
        arcStrokeWidth;
    public final int paddingTop;
    public final int paddingBottom;
    public final int trackWidth;
    public final int defaultWidth;
    public int cornerRadius;
    public final View view;
    public float[][] brackets;
    /**
     * scaledDrawable must be non-null. trackWidth is its minimum width minus 2, e.g. 48 gives 46.
     */
    protected DrawableOverlay(Drawable scaledDrawable, View view, int defaultWidth) {
        trackWidth = scaledDrawable.getMinimumWidth() - 2;
        Rect padding = new Rect();
        // getPadding fills the rect with the drawable's padding insets; only the top and bottom
        // insets are kept.
        scaledDrawable.getPadding(padding);
        paddingTop = padding.top;
        paddingBottom = padding.bottom;
        this.view = view;
        this.defaultWidth = defaultWidth;
    }
}
