/*
 * Drives the MCA page's group and assign buttons in demo mode and checks McaManager's current MCA,
 * its groups' inputs and the page's visibilities after each tap. A second test calls McaManager
 * directly for its state-reload and group-name rules. group() and input() reach a button by offset
 * from the first enum constant of its row. Every tap is followed by 400 ms of running so the
 * manager and views settle before the checks.
 */
package views;

import static launcher.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static views.Hand.lift;
import static views.Hand.press;
import static views.Hand.startApp;
import static views.McaFadersTest.groups;
import static views.McaFadersTest.key;
import static views.McaFadersTest.mca;

import android.view.View;
import android.widget.CompoundButton;

import app.assignments.McaManager;
import app.assignments.McaManager.McaId;
import app.jalrator.McaFaderFragment.McaControlId;
import app.mixer.Parameter;
import appcore.AppComponents;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The MCA page's buttons in demo mode: a tap on a group button makes that MCA current and shows the
 * assign table, a second tap leaves it; an assign button puts its input into the current MCA and a
 * second tap takes it out; holding a group button latches reset mode, and a tap then resets the group.
 * A reload of the table state without a value leaves the current MCA, and a group name taken away
 * is a change to save.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class McaButtonsTest {

    private static CompoundButton group(int index) {
        // Relies on the button keys being consecutive in McaControlId, with index 0 as the first
        // MCA button.
        return mca(key(McaControlId.McaAssButton1, index));
    }

    private static CompoundButton input(int index) {
        return mca(key(McaControlId.InputAssButton01, index));
    }

    private static void tapAndRun(AppHost host, View button) throws Exception {
        tap(button);
        // 400 ms lets the tap's effects reach McaManager and the views before anything is
        // asserted.
        host.run(400);
    }

    @Test
    public void groupButtonsSelectAssignButtonsAssignAndHoldResets() throws Exception {
        AppHost host = new AppHost(false);
        startApp(host, null);
        View table = mca(McaControlId.AssTableLayoutContainer);
        View faders = mca(McaControlId.ControlsLayoutContainer);

        // Two rounds show that a group can be entered again after it was left, with the table and
        // faders swapped back each time.
        for (int round = 0; round < 2; round++) {
            tapAndRun(host, group(0));
            assertEquals(McaId.MCA1, groups().getCurrentMca());
            assertTrue(group(0).isChecked());
            assertEquals(View.VISIBLE, table.getVisibility());
            assertEquals(View.GONE, faders.getVisibility());
            tapAndRun(host, group(0));
            assertEquals(McaId.NO_MCA, groups().getCurrentMca());
            assertFalse(group(0).isChecked());
            assertEquals(View.VISIBLE, faders.getVisibility());
        }
        tapAndRun(host, group(0));
        // Tapping another group while one is current switches to it directly; MCA 2 is index 1 in
        // getInputs.
        tapAndRun(host, group(1));
        assertEquals(McaId.MCA2, groups().getCurrentMca());
        assertFalse("one MCA is current", group(0).isChecked());

        // The demo's MCA 2 is empty; input 7 goes in and out again.
        tapAndRun(host, input(6));
        // Index 6 is the seventh assign button, whose input has the address /ch/07.
        assertTrue(groups().getInputs(1).contains("/ch/07"));
        assertTrue(input(6).isChecked());
        tapAndRun(host, input(6));
        assertTrue(groups().getInputs(1).isEmpty());
        assertFalse(input(6).isChecked());

        // The demo's MCA 4 holds ten inputs.
        CompoundButton fourth = group(3);
        // press keeps the finger down; reset mode must appear within the 3 s wait and still be
        // latched after the lift.
        long down = press(fourth);
        host.waitFor("reset mode after a 1 s hold", 3000, () -> fourth.getText().toString().equals("Reset"));
        lift(fourth, down);
        host.run(300);
        assertEquals("Reset", fourth.getText().toString());
        // Reset mode alone does not clear the group: its ten inputs stay until the next tap.
        assertEquals(10, groups().getInputs(3).size());
        tapAndRun(host, fourth);
        assertTrue("the group was reset", groups().getInputs(3).isEmpty());
        assertFalse(fourth.getText().toString().contains("Reset"));
    }

    @Test
    public void tableStateReloadWithoutValueAndGroupNameTakenAway() throws Exception {
        // A fresh McaManager outside the page, so its state starts with no current MCA.
        McaManager groups = new McaManager();
        Parameter tableState = AppComponents.getInstance().getBackend().getFormat("/mca/asstablestate");
        // A reload of the assign table's state without a value leaves the current MCA as it is.
        assertTrue(groups.collectState(tableState, "/mca/asstablestate", null, true).isEmpty());
        assertEquals(McaId.NO_MCA, groups.getCurrentMca());
        // A group name taken away after a save is a change to save.
        groups.setGroupName(0, "MCA 1", true);
        groups.setGroupName(0, null, false);
        assertTrue(groups.needsSave());
    }
}
