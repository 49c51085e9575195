/*
 * Puts a small fluent Builder in front of Notification.Builder; every setter forwards to the
 * platform builder and returns this so calls can chain. ExpandedTextStyle holds a BigTextStyle
 * that setStyle passes on. On API 26 and later the Builder constructor registers the channel
 * before choosing the channel-aware platform constructor; on earlier versions it uses the plain
 * one.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Notification builder over android.app.Notification.Builder. From Android 8 (API 26) on, a
 * notification without a channel is dropped, so the builder creates the app's one channel first.
 */
public class Notifications {

	/**
	 * Id of the single channel that every notification from this builder is posted to.
	 */
	private static final String CHANNEL_ID = "connection_alerts";

	public static class Builder {

		private final Notification.Builder builder;

		/**
		 * The warning comes from the one-argument Notification.Builder constructor, which is used
		 * only below API 26.
		 */
		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// The channel is registered before the builder exists, so it is already present
				// when the built notification is posted.
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Creating an existing channel again changes nothing; the channel is named after the app.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getApplicationInfo().loadLabel(context.getPackageManager()),
						NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		/**
		 * style must not be null, because its field is read directly.
		 */
		public Builder setStyle(ExpandedTextStyle style) {
			builder.setStyle(style.style);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	/**
	 * The expanded (big text) style: the text replaces the content text when the notification is
	 * expanded.
	 */
	public static class ExpandedTextStyle {

		private final Notification.BigTextStyle style = new Notification.BigTextStyle();

		public ExpandedTextStyle setText(CharSequence text) {
			style.bigText(text);
			return this;
		}
	}
}
