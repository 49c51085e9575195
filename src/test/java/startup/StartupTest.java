/*
 * Drives the launcher start twice through AppHost within one test. The first pass follows the
 * splash into the measuring activity and back, checks the progress view and the widths held in
 * RuntimeConfig, then waits for the main screen and the stored completion flag. The second pass
 * closes everything and relaunches to check the shortcut. A lifecycle recorder registered on the
 * application collects the names of created activities, and the list is cleared between passes so
 * the last check sees only what the relaunch created.
 */
package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.velrario.android.control.app.xairq.R;

import java.util.ArrayList;
import java.util.List;

import appcore.RuntimeConfig;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start from the launcher icon: the first run measures the screen, shows the configuration
 * progress, stores that it is done and opens the main screen; a later start goes straight there.
 * One method, because the later start needs what the first one stored (the app keeps process-wide
 * state, so two methods would depend on their order).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest {

    /**
     * Compared with getClass().getName(), so these must match the activity classes exactly.
     */
    private static final String SPLASH = "com.velrario.android.control.launch.StartupActivity";
    private static final String MEASURING = "com.velrario.android.control.launch.StartupPlumbActivity";
    /**
     * Key of the boolean in AppHost.globalPreferences() that the first run must leave true.
     */
    private static final String DONE = "startup_app_configuration_complete";

    @Test
    public void firstRunMeasuresAndStoresItLaterRunGoesStraightToTheMainScreen() throws Exception {
        // Registered before any launch, so the splash and everything after it is recorded.
        List<String> created = recordCreatedActivities();
        AppHost host = new AppHost(false);

        // first run: splash, then the measuring of both orientations, then the progress
        Activity splash = host.launch(SPLASH, 0);
        assertEquals(SPLASH, splash.getClass().getName());
        // Each runUntil waits up to 20000 ms for the named activity and returns it; splash, then
        // measuring, then splash again is the order the first run must show.
        assertEquals(MEASURING, host.runUntil(MEASURING, 20000).getClass().getName());
        Activity progress = host.runUntil(SPLASH, 20000);
        assertEquals(SPLASH, progress.getClass().getName());
        assertEquals(View.VISIBLE, progress.findViewById(R.id.splash_config_progress).getVisibility());
        // RuntimeConfig holds the widths statically, which lets a later start skip the measuring;
        // true asks for portrait, false for landscape.
        assertEquals("portrait width measured", 411, RuntimeConfig.getWidthDp(true));
        assertEquals("landscape width measured", 731, RuntimeConfig.getWidthDp(false));

        Activity main = host.runUntil(AppHost.MAIN, 20000);
        assertEquals(AppHost.MAIN, main.getClass().getName());
        assertTrue(AppHost.globalPreferences().getBoolean(DONE, false));
        // Two children of the portrait pager show that both pages were built.
        assertEquals("MCA page and bus master page", 2,
                ((ViewGroup) main.findViewById(R.id.viewpager_portrait)).getChildCount());
        assertTrue(main.findViewById(R.id.status_bar_in_top_level).isShown());

        // later run: no progress, no measuring
        host.closeAll();
        // Cleared after closeAll so that only activities created by the relaunch are checked
        // below.
        created.clear();
        splash = host.launch(SPLASH, 0);
        // Checked right after launch, before any runUntil: on a later start the progress view is
        // INVISIBLE from the outset.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.splash_config_progress).getVisibility());
        assertEquals(AppHost.MAIN, host.runUntil(AppHost.MAIN, 20000).getClass().getName());
        // The message carries the recorded names, so a failure shows the whole creation order.
        assertFalse("measured again: " + created, created.contains(MEASURING));
        // Closed again so nothing from this test stays open in the process.
        host.closeAll();
    }

    /** The class names of the activities the app creates, in order, as the framework reports them. */
    private static List<String> recordCreatedActivities() {
        // The callback is registered and the list returned at once; the list fills later, each
        // time the framework calls onActivityCreated.
        List<String> created = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                created.add(activity.getClass().getName());
            }

            // The remaining callbacks are required by the interface and record nothing.
            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return created;
    }
}
