/*
 * Wraps one AppHost and, for live runs, one StandInMixer. start optionally starts the mixer and
 * loads its values, writes the console settings, launches the main activity and runs it for 1.5 s.
 * subscribed and close work on whatever mixer the field holds at the time, so tests that restart
 * the mixer assign the new one to it.
 */
package mainscreen;

import android.app.Activity;
import android.view.View;

import launcher.AppHost;
import mixer.StandInMixer;

/**
 * The main screen as the person holding the device sees it: starts the app through AppHost (from
 * the launcher, in demo mode or against the stand-in mixer) and swipes its pages; AppHost taps,
 * reads the texts and waits (with a deadline) for what the app shows.
 */
final class MainScreen {

	final AppHost host;
	/**
	 * null when started without a mixer; subscribed must then not be called.
	 */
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
		StandInMixer mixer = withMixer ? AppHost.startMixer() : null;
		// Values come as address/value pairs, so live(false, a, v) sets address a to v. The pairs
		// need a mixer and an even count.
		for (int i = 0; i < mixerValues.length; i += 2) {
			mixer.set((String) mixerValues[i], mixerValues[i + 1]);
		}
		// Written before the launch, so the app starts with this demo setting and the mixer's
		// address.
		AppHost.console(demo, AppHost.MIXER_IP);
		MainScreen screen = new MainScreen(landscape);
		screen.mixer = mixer;
		screen.main = screen.host.launchMain();
		screen.host.run(1500);
		return screen;
	}

	/** True if the stand-in holds a subscription whose name contains the given part. */
	boolean subscribed(String part) {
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

	/** A finger swipes across the view from right to left (next page) or left to right. */
	void swipe(View pager, boolean toNext) throws Exception {
		host.swipe(pager, toNext);
	}
}
