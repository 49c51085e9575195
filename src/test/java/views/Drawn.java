/*
 * Replaces Canvas under legacy graphics. Each overridden draw call first draws through the
 * superclass and then appends a Mark with the canvas size to the static marks list, so a test can
 * later pick one view's marks with on(width, height). Texts are kept always, lines and rectangles
 * only while the static watch flag is on. The list and the flag are shared by every canvas and
 * thread.
 */
package views;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Keeps what the app's views draw: texts always, lines and rectangles while {@link #watch} is on,
 * each with the size of the canvas (the view's bitmap) it was drawn on. Legacy graphics draws
 * through this Canvas shadow, so it can record the calls (native graphics draws in its library);
 * tests that use it say {@code @GraphicsMode(LEGACY)} and, as legacy graphics has no text metrics,
 * {@code @Config(shadows = {TextBounds.class, Drawn.class})}.
 */
@Implements(Canvas.class)
public class Drawn extends ShadowLegacyCanvas {

    /** One drawn text (text set), line or rectangle (text null): its corners, paint colour and alpha, and canvas size. */
    static final class Mark {
        /**
         * Null for lines and rectangles.
         */
        final String text;
        /**
         * For a text, the anchor point is stored as both corners.
         */
        final float x0, y0, x1, y1;
        final int colour;
        final int alpha;
        final float textSize;
        /**
         * The canvas size at drawing time, which on() matches against.
         */
        final int width, height;

        Mark(String text, float x0, float y0, float x1, float y1, Paint paint, int width, int height) {
            this.text = text;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.colour = paint.getColor();
            // Legacy graphics keep a paint's alpha apart from its colour: setAlpha sets only the
            // former (0 until set), setColor only the latter.
            this.alpha = paint.getAlpha() != 0 ? paint.getAlpha() : paint.getColor() >>> 24;
            this.textSize = paint.getTextSize();
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Nothing in this class removes entries, so marks pile up across draws.
     */
    static final List<Mark> marks = Collections.synchronizedList(new ArrayList<>());
    /**
     * volatile, so a change made on the test thread is seen at once by the thread that draws.
     */
    static volatile boolean watch;

    /** The marks drawn on canvases of the given size, in drawing order. */
    static List<Mark> on(int width, int height) {
        List<Mark> found = new ArrayList<>();
        // A synchronizedList must be locked by hand while it is iterated; otherwise a concurrent
        // add could break the loop.
        synchronized (marks) {
            for (Mark m : marks) {
                if (m.width == width && m.height == height) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    /**
     * Reading the size of a canvas without a bitmap ends in a NullPointerException; that draw is
     * then not recorded.
     */
    private void keep(String text, float x0, float y0, float x1, float y1, Paint paint) {
        try {
            marks.add(new Mark(text, x0, y0, x1, y1, paint, getWidth(), getHeight()));
        } catch (NullPointerException noBitmap) {
            // a canvas without a bitmap: not one of a view's own
        }
    }

    @Implementation
    @Override
    protected void drawText(String text, float x, float y, Paint paint) {
        // super comes first, so the text is still drawn and only then recorded.
        super.drawText(text, x, y, paint);
        keep(text, x, y, x, y, paint);
    }

    @Implementation
    @Override
    protected void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
        super.drawLine(x0, y0, x1, y1, paint);
        // Recorded only while watch is on; the line itself is always drawn.
        if (watch) {
            keep(null, x0, y0, x1, y1, paint);
        }
    }

    @Implementation
    @Override
    protected void drawRect(float left, float top, float right, float bottom, Paint paint) {
        super.drawRect(left, top, right, bottom, paint);
        if (watch) {
            keep(null, left, top, right, bottom, paint);
        }
    }
}
