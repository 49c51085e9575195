package overlay;

import android.graphics.Paint;
import android.view.View;

import graphics.cache.BitmapCache;

public abstract class TextOverlay extends BitmapCache {
    public int count;
    public float[] positions,
        widths;
    public String[] texts,
        labels;
    public final int textSize;
    public final int padding;
    public final Paint.Align align;
    public final View anchorView;

    protected TextOverlay(String text, int theTextSize, Paint.Align alignment, int pad, View view) {
        super();
        // The text is the cache key. It is set after BitmapCache's constructor has run.
        cacheKey = text;
        textSize = theTextSize;
        align = alignment;
        padding = pad;
        anchorView = view;
    }
}
