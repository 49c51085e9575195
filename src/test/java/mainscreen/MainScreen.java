package mainscreen;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import launcher.AppHost;
import mixer.StandInMixer;

/**
 * The main screen as the person holding the device sees it: starts the app through AppHost (from
 * the launcher, in demo mode or against the stand-in mixer), taps and swipes views, reads their
 * texts and waits (with a deadline) for what the app shows.
 */
final class MainScreen {

	static final String MAIN = "com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity";

	final AppHost host;
	StandInMixer mixer;
	Activity main;

	private MainScreen(boolean landscape) {
		host = new AppHost(landscape);
	}

	/** Starts the app from the launcher in demo mode and runs it until the main screen is up. */
	static MainScreen demo(boolean landscape) throws Exception {
		return start(landscape, true, false);
	}

	/** Starts the stand-in mixer (holding the given address/value pairs) and the app against it, and runs until the main screen is up. */
	static MainScreen live(boolean landscape, Object... mixerValues) throws Exception {
		return start(landscape, false, true, mixerValues);
	}

	/** Starts the stand-in mixer and the app in demo mode, with the mixer's address in the connection settings. */
	static MainScreen demoBesideMixer(boolean landscape) throws Exception {
		return start(landscape, true, true);
	}

	private static MainScreen start(boolean landscape, boolean demo, boolean withMixer, Object... mixerValues) throws Exception {
		String ip = System.getProperty("mixer.ip", "127.0.0.1");
		StandInMixer mixer = withMixer ? StandInMixer.start(ip, 10024) : null;
		for (int i = 0; i < mixerValues.length; i += 2) {
			mixer.set((String) mixerValues[i], mixerValues[i + 1]);
		}
		AppHost.globalPreferences().edit().putBoolean("demo_mode", demo).putString("connection_console_ip", ip).commit();
		MainScreen screen = new MainScreen(landscape);
		screen.mixer = mixer;
		screen.main = screen.host.launch(MAIN, 30000);
		screen.host.run(1500);
		return screen;
	}

	/** True if the stand-in holds a subscription whose name contains the given part. */
	boolean subscribed(String part) throws Exception {
		for (String name : mixer.subscriptions()) {
			if (name.contains(part)) {
				return true;
			}
		}
		return false;
	}

	void close() {
		if (mixer != null) {
			mixer.close();
		}
	}

	View view(int id) {
		return host.top().findViewById(id);
	}

	/** A finger taps the middle of the view. */
	void tap(View v) throws Exception {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** A finger swipes across the view from right to left (next page) or left to right. */
	void swipe(View pager, boolean toNext) throws Exception {
		int w = pager.getWidth();
		float y = pager.getHeight() / 2f;
		float from = toNext ? w * 0.9f : w * 0.1f, to = toNext ? w * 0.1f : w * 0.9f;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, to, y, 0));
		host.run(800);
	}

	/** The visible texts under the view, trimmed, in layout order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view == null || !view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) {
				out.add(text);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Runs the app until the condition holds; false if it does not within the time. */
	boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			host.run(100);
		}
		return Boolean.TRUE.equals(condition.call());
	}
}
