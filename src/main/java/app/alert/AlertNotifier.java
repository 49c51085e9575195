/*
 * Declares how connection alerts are shown, hidden, cancelled by category, dismissed or restored,
 * and how a notifier is bound to a NotificationManager and Context.
 */
package app.alert;

import android.app.NotificationManager;
import android.content.Context;

public interface AlertNotifier {
	
	public void cancelCategory(int category);
	public void dismiss();
	public void restoreAll();
	public void showAlert(ConnectionAlert alert);
	public void hideAlert(ConnectionAlert alert);
	public AlertNotifier withContext(NotificationManager manager, Context context);
}
