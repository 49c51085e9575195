/*
 * Runs the MCA page live against a started mixer: sends are preset on the mixer, inputs go into
 * MCAs through assign(), and drags on the group or single fader are checked against the mixer's
 * stored 0..1 values. db() turns a stored value into dB through 160 steps and the level parameter,
 * so dB moves are compared with a 0.6 dB tolerance. The other test checks that a cancelled drag
 * still lands on the mixer and that the group's levels take up a later change made on the mixer.
 */
package views;

import static launcher.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static views.Hand.drag;
import static views.Hand.startApp;
import static views.McaFadersTest.groups;
import static views.McaFadersTest.key;
import static views.McaFadersTest.level;
import static views.McaFadersTest.mca;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.jalrator.McaFaderFragment.McaControlId;
import launcher.AppHost;
import mixer.StandInMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The MCA page's faders live: inputs assigned with the assign buttons, then the group fader moves
 * every input's send on the mixer by the same dB and the single-input fader its one input; the
 * group's levels follow a drag even when its gesture is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class McaFadersLiveTest {

    /** Taps the group button, then the assign buttons of the given inputs, then the group button again. */
    static void assign(AppHost host, int group, int... inputs) throws Exception {
        // The first tap on the group button enters its assign table, taps on assign buttons toggle
        // inputs, and the last tap leaves the table; the waits let each step reach the app and the
        // mixer.
        tap(mca(key(McaControlId.McaAssButton1, group)));
        host.run(500);
        for (int input : inputs) {
            tap(mca(key(McaControlId.InputAssButton01, input)));
            host.run(300);
        }
        tap(mca(key(McaControlId.McaAssButton1, group)));
        host.run(800);
    }

    private static float db(StandInMixer mixer, String address) {
        // Example: a stored 0.5 is Math.round(0.5 * 160) = 80 steps, which the level parameter
        // turns into dB.
        return level().toDecibels(Hand.steps(mixer.valueOf(address), 160));
    }

    @Test
    public void groupAndSingleFadersSetTheMixersSends() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            String[] sends = {"/ch/01/mix/01/level", "/ch/02/mix/01/level", "/rtn/1/mix/01/level"};
            float[] levels = {0.75f, 0.5f, 0.25f};
            for (int i = 0; i < 3; i++) {
                mixer.set(sends[i], levels[i]);
            }
            AppHost host = new AppHost(false);
            startApp(host, AppHost.MIXER_IP);
            // MCA 1 gets the inputs at indexes 0, 1 and 17, whose sends are the three preset ones,
            // and MCA 2 gets index 4, whose send is /ch/05's.
            assign(host, 0, 0, 1, 17);
            assign(host, 1, 4);
            View group = mca(McaControlId.McaGroupFaderCap1);
            View single = mca(McaControlId.SingleChannelFaderCap2);
            host.waitFor("both faders", 3000, () -> group.isShown() && single.isShown());
            float[] before = new float[3];
            for (int i = 0; i < 3; i++) {
                before[i] = db(mixer, sends[i]);
            }

            drag(group, 0, -80);
            // Both the lowest and the highest preset send must have moved, so the wait does not
            // end on a partial update.
            host.waitFor("all three sends raised", 3000, () -> (Float) mixer.valueOf(sends[2]) > 0.27f && (Float) mixer.valueOf(sends[0]) > 0.77f);
            host.run(300);
            // The group's dB move is taken from /ch/01, and every other send must have moved by
            // the same dB.
            float delta = db(mixer, sends[0]) - before[0];
            for (int i = 1; i < 3; i++) {
                // The 0.6 dB tolerance absorbs the rounding of each value to a whole step.
                assertEquals(sends[i], before[i] + delta, db(mixer, sends[i]), 0.6f);
            }

            drag(single, 0, -80);
            host.waitFor("the single input's send raised", 3000, () -> (Float) mixer.valueOf("/ch/05/mix/01/level") > 0.8f);
        } finally {
            mixer.close();
        }
    }

    @Test
    public void groupLevelsFollowADragThatIsCancelled() throws Exception {
        StandInMixer mixer = AppHost.startMixer();
        try {
            for (String send : new String[] {"/ch/01/mix/01/level", "/ch/02/mix/01/level"}) {
                mixer.set(send, 0.5f);
            }
            AppHost host = new AppHost(false);
            startApp(host, AppHost.MIXER_IP);
            assign(host, 0, 0, 1);
            View group = mca(McaControlId.McaGroupFaderCap1);
            host.waitFor("the group fader", 3000, group::isShown);

            // The finger slides the cap up, then the gesture is cancelled instead of lifted.
            long t = SystemClock.uptimeMillis();
            float x = group.getWidth() / 2f, y = group.getHeight() / 2f;
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL}) {
                // All three events share one down time and event time; the down is at the centre,
                // and the move and cancel are 80 px higher.
                MotionEvent e = MotionEvent.obtain(t, t + 20, action, x, action == MotionEvent.ACTION_DOWN ? y : y - 80, 0);
                group.dispatchTouchEvent(e);
                e.recycle();
            }
            // A rise beyond the 0.5 start shows the move was sent to the mixer despite the cancel.
            host.waitFor("the sends raised", 3000, () -> (Float) mixer.valueOf("/ch/01/mix/01/level") > 0.52f);
            // Input 1's send is raised on the mixer while the group holds still after the move; the
            // group's levels take it up once the hold is over.
            mixer.set("/ch/01/mix/01/level", 0.95f);
            // Up to 8 s, since the group's levels only follow the mixer once its hold after the
            // move is over.
            host.waitFor("the group's top level at input 1's send", 8000,
                    () -> Math.abs(groups().getMaxLevel(0) - db(mixer, "/ch/01/mix/01/level")) < 0.6f);
            // Tapping the same assign buttons again takes inputs 1 and 2 back out of MCA 1 before
            // the mixer is closed.
            assign(host, 0, 0, 1);
        } finally {
            mixer.close();
        }
    }
}
