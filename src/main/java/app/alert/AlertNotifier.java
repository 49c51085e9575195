package app.alert;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Shows and hides connection alerts. withContext returns a notifier, so the call can be chained.
 */
public interface AlertNotifier {
	
	public void setAlertId(int toId);
	public void dismiss();
	public void clearAll();
	public void showAlert(ConnectionAlert alert);
	public void hideAlert(ConnectionAlert alert);
	public AlertNotifier withContext(NotificationManager manager, Context context);
}
