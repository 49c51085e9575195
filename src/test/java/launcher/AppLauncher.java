/*
 * Runs the app in Robolectric through AppHost for a set time, then hands the end state to
 * AppHost.report. It can first point the app at a console address, start it a second time and
 * swipe pages. Every option is read from system properties before the first launch, and the same
 * run time applies to every start and every swipe.
 */
package launcher;

import android.view.View;

import com.velrario.android.control.app.xairq.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric, the host it runs in here, the way a device does (see AppHost), keeps it
 * running for a time, then prints the screen's visible texts and writes a screenshot. Not part of the
 * default test run; the README gives the command. Options (system properties):
 * launch.orientation=port|land, launch.seconds=N, launch.ip=a.b.c.d (demo mode off, console at that
 * address, written where the connection settings store them), launch.again=true (a second start after
 * the first), launch.swipes=N (then N swipes to the next page, each run for launch.seconds), launch.png=path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        boolean landscape = "land".equals(System.getProperty("launch.orientation", "port"));
        // Seconds become milliseconds: launch.seconds=10, the default, gives 10000. A value that
        // is not a whole number makes parseLong throw.
        long millis = 1000 * Long.parseLong(System.getProperty("launch.seconds", "10"));
        AppHost host = new AppHost(landscape);
        String ip = System.getProperty("launch.ip");
        if (ip != null) {
            // Written before the first launch, so that start already finds demo mode off and this
            // address.
            AppHost.console(false, ip);
        }
        host.launch(null, millis);
        if (Boolean.getBoolean("launch.again")) {
            host.closeAll();
            System.out.println("== second start");
            host.launch(null, millis);
        }
        for (int i = Integer.getInteger("launch.swipes", 0); i > 0; i--) {
            // On each pass the pager is looked up anew from the top activity, taking the pager id
            // for the orientation the host was made with.
            View pager = host.top().findViewById(landscape ? R.id.viewpager_landscape : R.id.viewpager_portrait);
            System.out.println("== swipe to the next page");
            host.swipe(pager, true);
            host.run(millis);
        }
        host.report(System.getProperty("launch.png", "target/screen.png"));
    }
}
