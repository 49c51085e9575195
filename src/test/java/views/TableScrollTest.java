/*
 * Checks how touches on the MCA assign table interact with buttons that are held down. The first
 * test selects MCA1, holds a group button and an input button, then scrolls the table with a
 * separate gesture. It expects both buttons released, no reset mode after a wait, and MCA1 still
 * current. The second test scrolls a bare ListeningScrollView past its end and checks the offset
 * its listener reports. Both tests send raw MotionEvents through event.
 */
package views;

import static launcher.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static views.Hand.press;
import static views.Hand.startApp;
import static views.McaFadersTest.groups;
import static views.McaFadersTest.key;
import static views.McaFadersTest.mca;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import app.assignments.McaManager.McaId;
import com.velrario.android.control.androidextended.views.system.ListeningScrollView;
import app.jalrator.McaFaderFragment.McaControlId;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Scrolling the MCA assign table releases the buttons held at that moment: they are no longer
 * pressed, and a held group button does not go on into reset mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TableScrollTest {

    private static void event(ViewGroup v, long down, int action, float y) {
        // All events of one gesture share the same down time. x is the view's horizontal middle,
        // and y is relative to the view that receives the event. The event is recycled after
        // dispatch because obtain takes it from a pool.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, v.getWidth() / 2f, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void scrollingTheAssignTableReleasesHeldButtons() throws Exception {
        AppHost host = new AppHost(false);
        startApp(host, null);
        // The tap on the first MCA's key comes before the holds, and the last assertion expects
        // MCA1 to still be current after the scroll.
        tap(mca(key(McaControlId.McaAssButton1, 0)));
        host.run(400);
        CompoundButton group = mca(McaControlId.McaAssButton4);
        CompoundButton input = mca(McaControlId.InputAssButton07);
        press(group);
        press(input);
        // Holding for only 200 ms keeps the buttons pressed without reaching the longer hold that
        // the 1500 ms wait below would expose.
        host.run(200);
        assertTrue(group.isPressed() && input.isPressed());

        // A second finger drags the table where no button is (below its rows).
        ViewGroup table = host.top().findViewById(com.velrario.android.control.app.xairq.R.id.mcafader_ass_table);
        // The drag starts 20 px below the first row's bottom edge. For example, a 400 px row gives
        // y = 420.
        float y = table.getChildAt(0).getHeight() + 20;
        long down = SystemClock.uptimeMillis();
        event(table, down, MotionEvent.ACTION_DOWN, y);
        // Two 60 px moves take the gesture well past the touch slop, so the table treats it as a
        // scroll rather than a tap.
        event(table, down, MotionEvent.ACTION_MOVE, y - 60);
        event(table, down, MotionEvent.ACTION_MOVE, y - 120);
        event(table, down, MotionEvent.ACTION_UP, y - 120);
        assertFalse(group.isPressed());
        assertFalse(input.isPressed());

        // The wait is long enough for a hold to have latched reset mode, which would show as Reset
        // in the group button's label.
        host.run(1500);
        assertFalse("the hold did not latch reset mode", group.getText().toString().contains("Reset"));
        assertEquals(McaId.MCA1, groups().getCurrentMca());
    }

    /** A drag past the bottom of a table: its listener hears where the table is. */
    @Test
    public void aDragPastTheEndReportsTheScrollOffset() {
        ListeningScrollView scroll = new ListeningScrollView(RuntimeEnvironment.getApplication(), null);
        View rows = new View(scroll.getContext());
        // 300 px of content in a 100 px high view can scroll at most 300 - 100 = 200 px.
        rows.setMinimumHeight(300);
        scroll.addView(rows);
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 100);
        int[] heard = new int[1];
        // The listener keeps only the last y it hears, so heard[0] ends up holding the final
        // offset.
        scroll.setScrollViewListener((view, x, y, oldx, oldy) -> heard[0] = y);
        long down = SystemClock.uptimeMillis();
        // The finger moves from 90 to -300, 390 px upward, which is more than the 200 px range, so
        // the scroll stops at 200.
        event(scroll, down, MotionEvent.ACTION_DOWN, 90);
        event(scroll, down, MotionEvent.ACTION_MOVE, 50);
        event(scroll, down, MotionEvent.ACTION_MOVE, -300);
        event(scroll, down, MotionEvent.ACTION_UP, -300);
        assertEquals(200, scroll.getScrollY());
        assertEquals(200, heard[0]);
    }
}
