/*
 * Fills a DrawableOverlay's tables for a fader scale, all in the constructor after the superclass
 * has taken the background, view and width. The tables hold stroke widths, tick gaps, and the
 * height thresholds that switch in finer detail. They also hold the dB positions of the major,
 * secondary and minor ticks and of one bracket.
 */
package app.scale;

import android.graphics.drawable.Drawable;
import android.view.View;

import overlay.DrawableOverlay;

/**
 * Tick table of a fader scale (FaderScale). Sizes are in dp; tick positions are in dB from +10
 * down to -90, with -144 standing for -inf (the bottom of the travel).
 */
public class ScaleDecorator extends DrawableOverlay {

    /**
     * runwayBackground gives the track gap and insets, playground the height, and capWidth the
     * default width of the scale.
     */
    public ScaleDecorator(Drawable runwayBackground, View playground, int capWidth) {
        super(runwayBackground, playground, capWidth);
        majorStrokeWidth = 2f; // major tick stroke
        minorStrokeWidth = 1f; // minor tick stroke
        arcStrokeWidth = 1f;   // bracket stroke
        minorTickGap = 4;      // minor ticks stop this far outside the track
        minorTickInset = 4;    // minor ticks start this far inside the edge
        cornerRadius = 6;      // bracket corner radius
        majorLineLimit = 150;  // scale height needed for secondaryTicks and brackets
        minorLineLimit = 250;  // scale height needed for minor ticks
        majorTicks = new float[]{10f, 0f, -10f, -30f, -60f, -144f};
        secondaryTicks = new float[]{5f, -5f, -20f, -40f, -50f};
        // Each minor tick lies midway between neighbouring major or secondary ticks: 7.5 between
        // 10 and 5, -15 between -10 and -20, -25 between -20 and -30.
        minorTicks = new float[]{7.5f, 2.5f, -2.5f, -7.5f, -15f, -25f};
        // bracket around the unity-gain zone
        brackets = new float[][]{{5f, -5f}};
    }
}
