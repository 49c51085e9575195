/*
 * Abstract bitmap-cache base for a vertical marker overlay. It holds marker positions, lengths,
 * line widths and a drag state as mutable fields. The minimum height and the left and right
 * padding come from an optional drawable.
 */
package overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import graphics.cache.BitmapCache;

public abstract class VerticalOverlay extends BitmapCache {
    public float[] pointsX,
        minorMarks,
        majorMarks;
    public int markerInset,
        majorLength,
        minorLength,
        markerSize;
    public float minorLineWidth, majorLineWidth;
    public final int paddingLeft;
    public final int paddingRight;
    public final int minHeight;
    public final int defaultHeight;
    public int dragState;
    public final View view;
    protected VerticalOverlay(Drawable scaledDrawable, View view, int defaultHeight) {
        super();
        // Unlike the horizontal overlay, the drawable may be null; then the minimum height and the
        // side padding are all 0.
        if(scaledDrawable != null) {
            // The minimum height is the drawable's minimum height minus 2, so 48 gives 46.
            minHeight = scaledDrawable.getMinimumHeight() - 2;
            Rect padding = new Rect();
            scaledDrawable.getPadding(padding);
            paddingLeft = padding.left;
            paddingRight = padding.right;
        }
        else
        {
            minHeight = 0;
            paddingLeft = 0;
            paddingRight = 0;
        }
        // Both branches store the given view, so this.view is simply the argument, possibly null.
        if(view != null)
            this.view = view;
        else
            this.view = null;
        this.defaultHeight = defaultHeight;
    }
}
