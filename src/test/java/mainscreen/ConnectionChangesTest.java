/*
 * Drives one live main screen through mixer loss and return, unsupported consoles at other
 * addresses, Wi-Fi loss and the connection-error dialog. It asserts on the notifications, toasts,
 * dialogs and activities the app shows. foreignConsole and osc build small UDP consoles that
 * answer /info, and wifi fakes the system's network state through Robolectric's shadows.
 * exitStatusOf catches the app's System.exit so the test process survives. In the first test each
 * step starts from the state the step before left.
 */
package mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import com.velrario.android.control.app.xairq.R;
import com.velrario.android.control.preferences.ui.connectionsettings.ActivityPreferenceConnection;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import app.network2.DeviceConnection;
import launcher.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import wifi.ConnectivityTracker;

/**
 * What the main screen tells about the connection, against the stand-in mixer: the console-lost
 * notification (tapping it opens the connection settings), the "connected" toast once the mixer
 * answers again, the Wi-Fi-lost notification (tapping it opens the Wi-Fi settings), the toast for a
 * console the app does not support (an unknown model, or a known one with an old firmware, found
 * while checking an address), and the connection-error
 * dialog whose Quit button ends the app and whose Retry starts the main screen anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionChangesTest {

	/** Where the console of another model answers: the mixer's loopback address + 100. */
	private static final String FOREIGN = AppHost.MIXER_IP.replaceFirst("\\d+$", "") + (Integer.parseInt(AppHost.MIXER_IP.replaceFirst(".*\\.", "")) + 100);
	/** Where a known model with an old firmware answers: the next address. */
	private static final String OLD_FIRMWARE = FOREIGN.replaceFirst("\\d+$", "") + (Integer.parseInt(FOREIGN.replaceFirst(".*\\.", "")) + 1);

	@Test
	public void connectionChangesReachThePerson() throws Exception {
		MainScreen s = MainScreen.live(false);
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

			// The mixer is switched off: "Mixer connection lost"; tapping it opens the connection settings.
			s.mixer.close();
			// Up to ten seconds, since the app only learns of the loss when the mixer stops
			// answering.
			assertTrue(s.host.waitFor(10000, () -> !shadowOf(notifications).getAllNotifications().isEmpty()));
			Notification lost = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals("Mixer connection lost", lost.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// Sends the notification's PendingIntent as a tap would; run then returns the activity
			// it opened.
			lost.contentIntent.send();
			assertTrue(s.host.run(1000) instanceof ActivityPreferenceConnection);
			s.host.back(s.main);

			// Meanwhile a console of a model the app does not know answers at another address, and an
			// XR12 with firmware 1.12 at a third: while each address is checked in the connection
			// settings, the main screen says it is not supported.
			try (DatagramSocket console = foreignConsole(FOREIGN, "ZZ99", "1.16"); DatagramSocket old = foreignConsole(OLD_FIRMWARE, "XR12", "1.12")) {
				Activity main = s.main;
				AppHost.tap(main.findViewById(R.id.status_bar_connection_button));
				PreferenceActivity settings = (PreferenceActivity) s.host.run(1500);
				ListView rows = settings.getListView();
				for (int i = 0; i < rows.getAdapter().getCount(); i++) {
					// Rows are matched by identity with the preference object, so i ends as the
					// adapter position of the console_ip row.
					if (rows.getAdapter().getItem(i) == settings.findPreference("console_ip")) {
						// getChildAt counts only the rows on screen, so the adapter position is
						// shifted by the first visible one: position 4 with position 2 at the top
						// is child 2.
						rows.performItemClick(rows.getChildAt(i - rows.getFirstVisiblePosition()), i, i);
					}
				}
				s.host.run(500);
				EditText field = ((EditTextPreference) settings.findPreference("console_ip")).getEditText();
				for (String address : new String[] {FOREIGN, OLD_FIRMWARE}) {
					// Counting toasts before the edit makes the wait need a new toast, not one
					// already shown for the previous address.
					int toasts = ShadowToast.shownToastCount();
					field.selectAll();
					// The whole text is replaced in one edit, so the app is given the complete
					// address at once.
					field.getText().replace(field.getSelectionStart(), field.getSelectionEnd(), address);
					// The unknown model and the old firmware must both end in this same toast
					// text.
					assertTrue(address, s.host.waitFor(5000, () -> ShadowToast.shownToastCount() > toasts
							&& "This mixer is not supported. A mixer with firmware 1.16 or later is required.".equals(ShadowToast.getTextOfLatestToast())));
				}
				((EditTextPreference) settings.findPreference("console_ip")).getDialog().cancel();
				// Leaving the try then closes both sockets, which ends their answer threads.
				s.host.back(main);
			}

			// It answers again: the notification goes and the toast names the mixer.
			s.mixer = AppHost.startMixer();
			// The toast names the model the mixer reports, and once it shows, no notification may
			// remain.
			assertTrue(s.host.waitFor(10000, () -> "Connected to XR18".equals(ShadowToast.getTextOfLatestToast())));
			assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

			// The phone leaves the Wi-Fi network: "Wi-Fi connection lost"; tapping it opens the Wi-Fi settings.
			wifi(NetworkInfo.State.DISCONNECTED);
			assertTrue(s.host.waitFor(5000, () -> !shadowOf(notifications).getAllNotifications().isEmpty()));
			Notification wifiLost = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals("Wi-Fi connection lost", wifiLost.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			// The saved intent is the one wrapped in the PendingIntent, so its action shows where
			// a tap would lead without sending it.
			assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wifiLost.contentIntent).getSavedIntent().getAction());
			wifi(NetworkInfo.State.CONNECTED);
			// Gives the app time to take in the restored network before the dialog step.
			s.host.run(2500);

			// A connection error: its Quit button ends the app.
			dialogs.DialogHelper.showConnectionError(s.main);
			s.host.run(300);
			AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Quit", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
			// The Quit click must ask to exit with status 0. The looper is idled inside the
			// action, so posted work and any exit it makes run while exits are being caught.
			assertEquals(Integer.valueOf(0), exitStatusOf(() -> {
				error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
			}));
			// Because the exit was stopped, the process lives on and the main activity can still
			// be checked: it must be finishing.
			assertTrue(s.main.isFinishing());
		} finally {
			s.close();
		}
	}

	/** The connection error's Retry gives a new main screen that works as after a start. */
	@Test
	public void retryGivesAWorkingMainScreen() throws Exception {
		MainScreen s = MainScreen.live(false);
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		try {
			dialogs.DialogHelper.showConnectionError(s.main);
			s.host.run(300);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Retry's work runs during this wait; afterwards the top activity must be a different,
			// new main screen.
			s.host.run(3000);
			assertNotSame(s.main, s.host.top());
			// Besides the status-bar subscription, the tracker's device connection must be
			// CONNECTED again, as after a normal start.
			assertTrue(s.host.waitFor(5000, () -> s.subscribed("StBar")
					&& ConnectivityTracker.getInstance().getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED));

			s.mixer.close();
			assertTrue(s.host.waitFor(10000, () -> !shadowOf(notifications).getAllNotifications().isEmpty()));
			// s.view reads from the current top activity, so this taps the new main screen's
			// button, not the old one's.
			AppHost.tap(s.view(R.id.status_bar_connection_button));
			assertTrue(s.host.run(1000) instanceof ActivityPreferenceConnection);
		} finally {
			s.close();
		}
	}

	/** The phone's Wi-Fi network connects or drops, and the system says so. */
	private static void wifi(NetworkInfo.State state) {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// NetworkInfo needs both the coarse and the detailed state: CONNECTED maps to CONNECTED,
		// anything else to DISCONNECTED.
		NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
		// No active network while disconnected, as on a device without a connection.
		shadowOf(connectivity).setActiveNetworkInfo(state == NetworkInfo.State.CONNECTED ? info : null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		// The broadcast is what tells the app; the shadow values set above are what it reads back
		// when it asks.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}

	/** A console at that address answering /info with that model and firmware version. */
	private static DatagramSocket foreignConsole(String address, String model, String version) throws Exception {
		// Binds UDP port 10024 on the given address, so the host must be able to bind that
		// address. If the mixer's address ended in .2, FOREIGN would end in .102 and OLD_FIRMWARE
		// in .103.
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, 10024));
		Thread answer = new Thread(() -> {
			byte[] buf = new byte[1024];
			try {
				while (true) {
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					// receive blocks until a packet comes; closing the socket makes it throw,
					// which ends the loop.
					socket.receive(in);
					// Only packets whose first five bytes read /info get a reply; anything else is
					// read and ignored.
					if (new String(buf, 0, 5, StandardCharsets.US_ASCII).equals("/info")) {
						byte[] reply = osc("/info", ",ssss", "Other", address, model, version);
						// The reply goes back to the address and port the query came from.
						socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
					}
				}
			} catch (Exception closed) {
				// the console is switched off
			}
		});
		// A daemon thread, so a socket left open cannot keep the JVM running.
		answer.setDaemon(true);
		answer.start();
		return socket;
	}

	/**
	 * Writes each string in ASCII followed by one to four zero bytes, so every part ends with a
	 * zero and fills a multiple of four. /info (5 bytes) takes 8, and XR12 (4 bytes) also takes 8.
	 */
	private static byte[] osc(String... strings) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String part : strings) {
			byte[] b = part.getBytes(StandardCharsets.US_ASCII);
			out.write(b, 0, b.length);
			for (int pad = 4 - b.length % 4; pad > 0; pad--) {
				out.write(0);
			}
		}
		return out.toByteArray();
	}

	/** Runs the action and returns the status it asked the process to exit with (null: none). */
	@SuppressWarnings("removal")
	private static Integer exitStatusOf(Runnable action) {
		final Integer[] status = {null};
		SecurityManager before = System.getSecurityManager();
		// This manager allows every permission but turns System.exit into a SecurityException
		// after noting the code, so the exit never ends the process.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (SecurityException expected) {
			// A SecurityException without a noted code came from somewhere else, and it fails the
			// test here.
			assertNotNull(status[0]);
		} finally {
			// The previous manager comes back whatever the action did.
			System.setSecurityManager(before);
		}
		return status[0];
	}
}
