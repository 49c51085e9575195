/*
 * Only getTextBounds is replaced; every other Paint call keeps ShadowPaint's behaviour, and the
 * characters of the text do not matter, only how many there are.
 */
package views;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Plays the device's font for Robolectric's legacy graphics, which has no text metrics:
 * Paint.getTextBounds leaves every text 0 px wide there (and the app's FaderScaleLabel then fails),
 * while a device measures it. Here a text is as wide as a monospaced font would draw it (0.6 em per
 * character) and 1 em high. The tests that record draw calls with {@link Drawn} use it with
 * {@code @Config(shadows = {TextBounds.class, Drawn.class})}.
 */
@Implements(Paint.class)
public class TextBounds extends ShadowPaint {

    @RealObject
    private Paint paint;

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        float size = paint.getTextSize();
        // The box sits above the baseline, so its top is minus the size. Example: size 20 and
        // three characters give 0, -20, 36, 0, since 3 × 20 × 0.6 = 36.
        bounds.set(0, -Math.round(size), Math.round((end - start) * size * 0.6f), 0);
    }
}
