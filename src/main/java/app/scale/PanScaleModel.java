/*
 * Fills a VerticalOverlay's stroke widths, lengths and mark tables with fixed pan scale values.
 * The constructor sets every field once, after the superclass has taken the drawable, view and
 * default height.
 */
package app.scale;

import android.graphics.drawable.Drawable;
import android.view.View;

import overlay.VerticalOverlay;

/**
 * Bar table of a pan scale (PanScale, PanViewScale). Sizes are in dp; marks are pan positions
 * from -100 (left) to 100 (right). The drawable and view may be null (indicator use).
 */
public class PanScaleModel extends VerticalOverlay {

    /**
     * capHeight is the default height of the scale.
     */
    public PanScaleModel(Drawable runwayBackground, View playground, int capHeight) {
        super(runwayBackground, playground, capHeight);
        majorLineWidth = 2f; // bar stroke
        minorLineWidth = 1f; // centre line stroke
        markerInset = 2;
        markerSize = 4;
        minorLength = 200;   // scale width needed for the second pass
        majorLength = 100;   // major bar length
        // The majors sit at both ends, the centre and the halfway points; the minors fall midway
        // between neighbouring majors.
        majorMarks = new float[]{-100f, -50f, 0f, 50f, 100f};
        minorMarks = new float[]{-75f, -25f, 25f, 75f};
    }
}
