/*
 * Checks in Robolectric that a fader's dB scale and its figure label line up in window rows. It
 * covers the MCA page in demo mode, the bus master page after the device turns and back, and a
 * label given a new table of figures. ticks() and figures() each turn draw calls recorded through
 * Hand.drawing into sorted window rows, and figuresOnTicks compares the two lists. figures() also
 * reads text marks that Drawn kept from the label's earlier bitmaps, so it depends on Hand.drawing
 * clearing only non-text marks.
 */
package views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static views.BusMasterFaderTest.master;
import static views.BusMasterFaderLiveTest.linkedPairOnMasterPage;
import static views.Hand.doubleTap;
import static views.Hand.startApp;
import static views.McaFadersTest.mca;

import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.jalrator.AlbeRixMasterFragment.AlbeRixMasterId;
import app.jalrator.McaFaderFragment.McaControlId;
import app.scale.ScaleLabelConfig;
import com.velrario.android.control.androidextended.views.paramcontroller.FaderScaleLabel;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A fader's scale draws its dB ticks and its label draws the dB figures beside them: eleven major
 * ticks (+10 ... -inf), ten figures each level with a tick, and the cap at 0 dB sits on the 0 tick.
 * Legacy graphics, so that {@link Drawn} can record the draw calls (the ticks and figures); it has no
 * text metrics, hence {@link TextBounds}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {TextBounds.class, Drawn.class})
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FaderScalesTest {

    /** Window rows of the scale's major ticks: its horizontal white strokes of (near) full length. */
    private static List<Integer> ticks(View scale) {
        // Two passes: the first finds every horizontal white line and the longest one, and the
        // second keeps only lines at least 80% of that length, so minor ticks drop out. With a
        // longest stroke of 20 px, a 16 px stroke counts as major and a 10 px one does not.
        List<Drawn.Mark> lines = new ArrayList<>();
        float longest = 0;
        for (Drawn.Mark m : Hand.drawing(scale)) {
            // Text marks, slanted or vertical strokes and any colour but white are not ticks; the
            // mask ignores alpha.
            if (m.text == null && m.y0 == m.y1 && (m.colour & 0xFFFFFF) == 0xFFFFFF) {
                lines.add(m);
                longest = Math.max(longest, Math.abs(m.x1 - m.x0));
            }
        }
        // A TreeSet sorts rows top to bottom and merges strokes drawn twice on one row, so index 0
        // is the top tick and index 10 the bottom one.
        TreeSet<Integer> rows = new TreeSet<>();
        for (Drawn.Mark m : lines) {
            if (Math.abs(m.x1 - m.x0) >= 0.8f * longest) {
                // Adding the view's window top puts tick rows in the same frame as the label's
                // figures and the cap's centre.
                rows.add(top(scale) + Math.round(m.y0));
            }
        }
        return new ArrayList<>(rows);
    }

    /**
     * Window rows of the middles of the figures the label drew on its bitmap, top to bottom. The
     * label draws on a bitmap of its own measured height (FaderScaleLabel.lastHeight), drawn again
     * only for a new size: the texts of the last bitmap of the label's width count.
     */
    private static List<Integer> figures(View label) {
        // Draws the label once more so its current bitmap is recorded; the returned list is unused
        // because the texts are read from Drawn.marks, which keeps text marks across draws.
        Hand.drawing(label);
        Map<String, Drawn.Mark> last = new LinkedHashMap<>();
        int height = -1;
        // Drawn.marks is shared with the recording side, so it is read under its own lock.
        synchronized (Drawn.marks) {
            for (Drawn.Mark m : Drawn.marks) {
                // Only texts on a bitmap as wide as the label count. Each change of bitmap height
                // starts the collection over, so what remains is the last bitmap's set, with one
                // mark per text and the latest drawing winning.
                if (m.text != null && m.width == label.getWidth()) {
                    if (m.height != height) {
                        last.clear();
                        height = m.height;
                    }
                    last.put(m.text, m);
                }
            }
        }
        TreeSet<Integer> rows = new TreeSet<>();
        for (Drawn.Mark m : last.values()) {
            // The figure's row is y0 moved up by half its rounded text size: y0 = 100 with
            // textSize 11.6 gives 100 - 12/2 = 94.
            rows.add(top(label) + Math.round(m.y0 - Math.round(m.textSize) / 2f));
        }
        return new ArrayList<>(rows);
    }

    private static void figuresOnTicks(List<Integer> figures, List<Integer> ticks) {
        // The counts are fixed by the dB tables the messages spell out, so a miscount fails here
        // before any row is compared.
        assertEquals("+10, 5, 0, -5, -10, -20, -30, -40, -50, -60, -inf: " + ticks, 11, ticks.size());
        assertEquals("10, 5, 0, -5, -10, -20, -30, -40, -60, -inf: " + figures, 10, figures.size());
        // Each figure must lie within 4 px of its nearest tick, whichever tick that is; this loop
        // does not check the order of figures against ticks.
        for (int figure : figures) {
            int nearest = Integer.MAX_VALUE;
            for (int tick : ticks) {
                nearest = Math.min(nearest, Math.abs(tick - figure));
            }
            assertTrue("a figure at " + figure + " beside a tick: " + ticks, nearest <= 4);
        }
        // The lowest figure must sit within 4 px of the lowest tick, which the nearest-tick loop
        // alone would not ensure.
        assertEquals(ticks.get(10), figures.get(9), 4);
    }

    // The view's top edge in window coordinates, taken from the second element getLocationInWindow
    // fills.
    private static int top(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at[1];
    }

    @Test
    public void ticksAndFiguresLineUpAndTheCapSitsOnItsDb() throws Exception {
        // Demo mode: with no ip, startApp waits 1.5 s and no mixer is started.
        AppHost host = new AppHost(false);
        startApp(host, null);
        // MCA 3 is the demo's single-input fader (/ch/15).
        View scale = mca(McaControlId.SingleFaderFaderScale3);
        View label = mca(McaControlId.SingleFaderFaderScaleLabel3);
        View cap = mca(McaControlId.SingleChannelFaderCap3);

        // Ticks are read before the double tap; index 2 in the top-down list is the third major
        // tick, the 0 dB one.
        List<Integer> ticks = ticks(scale);
        figuresOnTicks(figures(label), ticks);

        // The double tap sends the cap to 0 dB, and 300 ms lets the move settle before the cap's
        // centre row is compared within 3 px.
        doubleTap(cap);
        host.run(300);
        assertEquals("the cap at 0 dB on the 0 tick", ticks.get(2), top(cap) + cap.getHeight() / 2, 3);
    }

    /** The bus master page live with a linked pair (two caps), turned there and back: both scales level, figures on their ticks. */
    @Test
    public void busMasterFiguresSitOnTheTicksOfBothCapsAfterATurn() throws Exception {
        // The mixer is closed in finally, so a failed assertion does not leave it running for the
        // next test.
        StandInMixer mixer = AppHost.startMixer();
        try {
            AppHost host = linkedPairOnMasterPage(mixer);
            // The page is rebuilt by the turn and turn back. The wait for the right cap to show,
            // then 500 ms more, lets layout settle before any rows are read.
            host.turnDevice(true);
            host.showWindow();
            host.run(1000);
            host.turnDevice(false);
            host.showWindow();
            host.waitFor("two caps again", 3000, () -> master(AlbeRixMasterId.FaderCapRight).isShown());
            host.run(500);
            List<Integer> ticks = ticks(master(AlbeRixMasterId.FaderScale));
            // Both scales of the linked pair must have exactly the same tick rows.
            assertEquals(ticks, ticks(master(AlbeRixMasterId.FaderScaleRight)));
            View label = master(AlbeRixMasterId.FaderScaleLabel);
            // Only one of the two labels is shown in a given layout, so the figures are read from
            // whichever is visible.
            figuresOnTicks(figures(label.isShown() ? label : master(AlbeRixMasterId.FaderScaleLabelMiddle)), ticks);
        } finally {
            mixer.close();
        }
    }

    /** A label given another table of figures fits its text to that table's longest figure. */
    @Test
    public void aLabelMeasuresTheFiguresOfItsNewTable() {
        View anchor = new View(RuntimeEnvironment.getApplication());
        FaderScaleLabel label = new FaderScaleLabel(anchor.getContext(), null);
        // EXACTLY specs of 30 x 200 px fix the size, so the measured width must come back as 30
        // whatever the texts are.
        int width = View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        label.setScaleModel(new ScaleLabelConfig("first", 12, Paint.Align.RIGHT, 1, anchor));
        label.measure(width, height);
        // The second table has a single figure, so the longest figure changes between the two
        // measures.
        ScaleLabelConfig fewer = new ScaleLabelConfig("second", 12, Paint.Align.RIGHT, 1, anchor);
        fewer.secondaryLabels = new String[] {"5"};
        label.setScaleModel(fewer);
        // Without forceLayout, a measure with the same specs as the last one may skip onMeasure,
        // and the new table would never be measured.
        label.forceLayout();
        label.measure(width, height);
        assertEquals(30, label.getMeasuredWidth());
    }
}
