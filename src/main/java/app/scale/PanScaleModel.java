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
        scale = 2f;        // bar stroke
        offset = 1f;       // centre line stroke
        stepCount = 2;     // marker inset
        stepIndex = 4;     // marker size
        startIndex = 200;  // scale width needed for the second pass
        activeIndex = 100; // major bar length
        weights = new float[]{-100f, -50f, 0f, 50f, 100f};
        pointsY = new float[]{-75f, -25f, 25f, 75f};
    }
}
