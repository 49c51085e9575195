package mixerlink;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrario.android.control.app.xairq.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import launcher.AppHost;
import mixer.StandInMixer;

/** The app started from the launcher with demo mode off, against the stand-in mixer at mixer.ip. */
final class LiveApp {

    static final String MAIN = "com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity";
    static final String IP = System.getProperty("mixer.ip", "127.0.0.1");

    final AppHost host;
    StandInMixer mixer;

    LiveApp(boolean landscape) throws Exception {
        mixer = StandInMixer.start(IP, 10024);
        host = new AppHost(landscape);
        AppHost.globalPreferences().edit().putBoolean("demo_mode", false).putString("connection_console_ip", IP).commit();
        Activity main = host.launch(MAIN, 30000);
        if (!main.getClass().getName().equals(MAIN)) {
            throw new AssertionError("the main screen did not come up: " + main);
        }
    }

    /** Runs the app until the condition holds; fails after maxMillis. */
    void waitFor(String what, long maxMillis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            host.run(50);
        }
    }

    /** The level of the status bar's connection icon (a ConnectionStateProvider.ConnectionState ordinal). */
    int connectionIcon() {
        View button = host.top().findViewById(R.id.status_bar_connection_button);
        return ((StateListDrawable) button.getBackground()).getCurrent().getLevel();
    }

    /** The shown texts of the screen, trimmed. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(host.top().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    void close() {
        mixer.close();
    }
}
