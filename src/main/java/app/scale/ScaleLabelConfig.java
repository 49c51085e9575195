/*
 * Gives a TextOverlay the label strings and dB positions of a fader scale. The main labels are
 * always drawn; the secondary ones only above the height threshold.
 */
package app.scale;

import android.graphics.Paint;
import android.view.View;

import overlay.TextOverlay;

/**
 * Label table of a fader scale (FaderScaleLabel). The config name is the bitmap cache key, the
 * cap height the travel inset and the line width the padding. Positions are in dB, -144 = -inf.
 */
public class ScaleLabelConfig extends TextOverlay {

    public ScaleLabelConfig(String configName, int capHeight, Paint.Align align, int majorLineWidth, View anchor) {
        super(configName, capHeight, align, majorLineWidth, anchor);
        // scale height (dp) needed for the secondary labels
        secondaryMinHeight = 180;
        labels = new String[]{"10", "0", "-10", "-30", "-60", "-\u221e"};
        // Each position belongs to the label at the same index, so both pairs of arrays must keep
        // equal length and order.
        labelPositions = new float[]{10f, 0f, -10f, -30f, -60f, -144f};
        secondaryLabels = new String[]{"5", "-5", "-20", "-40"};
        secondaryPositions = new float[]{5f, -5f, -20f, -40f};
    }
}
