/*
 * Abstract bitmap-cache base holding label text, label positions, alignment, cap height and
 * padding for a text overlay anchored to a view.
 */
package overlay;

import android.graphics.Paint;
import android.view.View;

import graphics.cache.BitmapCache;

public abstract class TextOverlay extends BitmapCache {
    public int secondaryMinHeight;
    public float[] secondaryPositions,
        labelPositions;
    public String[] secondaryLabels,
        labels;
    public final int capHeight;
    public final int padding;
    public final Paint.Align align;
    public final View anchorView;

    protected TextOverlay(String text, int theCapHeight, Paint.Align alignment, int pad, View view) {
        super();
        // The given text becomes the inherited cacheKey.
        cacheKey = text;
        capHeight = theCapHeight;
        align = alignment;
        padding = pad;
        anchorView = view;
    }
}
