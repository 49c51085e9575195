/*
 * Builds the Android notification for a connection alert from string and drawable resources, with
 * a tap action that opens the matching settings screen. The silent flag only decides whether
 * ticker text is set. Any alert without a case yields null, which AppNotificationManager stores
 * but never posts.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import com.velrario.android.control.app.xairq.R;
import com.velrario.android.control.preferences.ui.connectionsettings.ActivityPreferenceConnection;

import app.alert.ConnectionAlert;
import compat.Notifications;

public class NotificationFactory {

	/**
	 * Package-private and called by AppNotificationManager. The context must be non-null, because
	 * resources are read from it before the switch.
	 */
	static Notification buildNotification(ConnectionAlert alert, Context context, boolean silent) {

		final Notifications.Builder builder = new Notifications.Builder(context);
		Resources res = context.getResources();
		Notification notification = null;

		switch (alert) {

		case WIFI_CONNECTION_BECAME_LOST:
			// Opens the system Wi-Fi settings. NO_HISTORY keeps that screen off the back stack
			// once the user leaves it, and SINGLE_TOP reuses it if it is already on top.
			Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			wifiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Both cases use request code 0. FLAG_IMMUTABLE stops the wrapped intent from being
			// filled in by whoever sends it.
			builder.setContentIntent(PendingIntent.getActivity(context, 0, wifiSettingsIntent, PendingIntent.FLAG_IMMUTABLE))
					.setContentTitle(res.getString(R.string.notification_wifi_connection_became_lost_content_title))
					.setContentText(res.getString(R.string.notification_wifi_connection_became_lost_content_text))
					.setSmallIcon(R.drawable.od_jd_noti_wifi_lost_flash)
					.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.od_jd_noti_bp_wifi_lost_flash))
					.setStyle(new Notifications.ExpandedTextStyle()
							.setText(res.getString(R.string.notification_wifi_connection_became_lost_style_big_text)));
			// restoreAll rebuilds with silent set, so reposted alerts show no ticker again.
			if (!silent) {
				builder.setTicker(res.getString(R.string.notification_wifi_connection_became_lost_ticker_text));
			}

			notification = builder.build();
			break;

		case CONSOLE_CONNECTION_IS_LOST:
			// Opens this app's connection preferences screen; SINGLE_TOP keeps a second copy from
			// stacking when it is already on top.
			Intent connectionSettingsIntent = new Intent(context, ActivityPreferenceConnection.class);
			connectionSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(context, 0, connectionSettingsIntent, PendingIntent.FLAG_IMMUTABLE))
					.setContentTitle(res.getString(R.string.notification_console_connection_is_lost_content_title))
					.setContentText(res.getString(R.string.notification_console_connection_is_lost_content_text))
					.setSmallIcon(R.drawable.od_jd_noti_console_lost_flash)
					.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.od_jd_noti_bp_console_lost_flash))
					.setStyle(new Notifications.ExpandedTextStyle()
							.setText(res.getString(
									R.string.notification_console_connection_is_lost_style_big_text)));
			// Uses the same silent rule as the Wi-Fi case: the ticker is set only for non-silent
			// builds.
			if (!silent) {
				builder.setTicker(res.getString(R.string.notification_console_connection_is_lost_ticker_text));
			}

			notification = builder.build();
			break;
		}

		// This is null for any alert other than the two handled above.
		return notification;
	}

}
