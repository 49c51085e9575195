/*
 * Starts the mixer first, then a host in the requested orientation, and points the console
 * settings at the mixer's address with demo off before launching the main screen. That order means
 * the app's first connect already finds the mixer. The mixer field is not final, so a test can
 * hold a freshly started one, and close closes whichever is held.
 */
package mixerlink;

import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.velrario.android.control.app.xairq.R;

import launcher.AppHost;
import mixer.StandInMixer;

/** The app started from the launcher with demo mode off, against the stand-in mixer at mixer.ip. */
final class LiveApp {

    final AppHost host;
    StandInMixer mixer;

    LiveApp(boolean landscape) throws Exception {
        mixer = AppHost.startMixer();
        host = new AppHost(landscape);
        AppHost.console(false, AppHost.MIXER_IP);
        host.launchMain();
    }

    /** The level of the status bar's connection icon (a ConnectionStateProvider.ConnectionState ordinal). */
    int connectionIcon() {
        View button = host.top().findViewById(R.id.status_bar_connection_button);
        // The background is a state list; the level of its current drawable is what tests compare
        // with ConnectionState ordinals.
        return ((StateListDrawable) button.getBackground()).getCurrent().getLevel();
    }

    void close() {
        mixer.close();
    }
}
