/*
 * Runs the first start the wrong way: the measuring screen on a portrait device, and Back pressed
 * while the configuration progress is showing. The first test builds the measuring activity
 * directly with Robolectric; the second goes through AppHost, then keeps the main looper running
 * after everything is closed, so the work behind the progress can still store that configuration
 * is complete.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.velrario.android.control.launch.StartupPlumbActivity;

import java.time.Duration;

import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The first run when the person does not play along: the device stays upright, or Back ends it early. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h731dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunInterruptedTest {

    @Test
    public void measuringTurnsToLandscapeItselfAfterThePortraitPass() {
        Activity measuring = Robolectric.buildActivity(StartupPlumbActivity.class).setup().get();
        // The orientation request is posted; idling the main looper runs it before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, measuring.getRequestedOrientation());
    }

    @Test
    public void backDuringTheConfigurationProgressEndsItWithoutACrash() throws Exception {
        AppHost host = new AppHost(false);
        host.launch("com.velrario.android.control.launch.StartupPlumbActivity", 20000);
        Activity progress = host.runUntil("com.velrario.android.control.launch.StartupActivity", 20000);
        // Back is pressed on the progress screen before its work finishes.
        progress.onBackPressed();
        host.closeAll();
        // the worker goes on for its 100 steps of 40 ms and posts each one to the main thread
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(AppHost.globalPreferences().getBoolean("startup_app_configuration_complete", false));
    }
}
