/*
 * Keeps one process-wide record of active connection alerts and shows them as Android
 * notifications whose id is the alert's category, so each category has at most one visible
 * notification. withContext must supply the NotificationManager and Context first, or showAlert,
 * hideAlert, cancelCategory and dismiss throw IllegalStateException. Within a category the alert
 * with the lowest transition wins. showAlert stores every new alert but posts it only if no stored
 * alert of that category has a lower or equal transition, and hideAlert and restoreAll repost the
 * lowest one that remains. dismiss clears the screen and sets suppressed until restoreAll.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.SparseArray;

import app.alert.AlertNotifier;
import app.alert.ConnectionAlert;
import app.control.ControlManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

public class AppNotificationManager implements AlertNotifier {

	/**
	 * The static initializer calls getInstance while instance is still null, so it builds the
	 * single instance.
	 */
	private static AlertNotifier instance = getInstance();
	/**
	 * Holds every stored alert, shown or not, with the notification built for it, which is null
	 * when the factory builds none. EnumMap iterates in enum declaration order, which decides ties
	 * below.
	 */
	private final EnumMap<ConnectionAlert, Notification> activeNotifications = new EnumMap<ConnectionAlert, Notification>(ConnectionAlert.class);
	private NotificationManager notificationManager;
	private Context context;

	/**
	 * Set by dismiss and cleared by restoreAll; while it is true, hideAlert cancels an alert
	 * without promoting a successor.
	 */
	private boolean suppressed = false;

	private AppNotificationManager() {
	}

	/**
	 * Lazily creates the singleton under a class lock, but the field is returned outside the lock.
	 */
	public static AlertNotifier getInstance() {
		synchronized (AppNotificationManager.class) {
			if (instance == null) {
				instance = new AppNotificationManager();
			}
		}
		return instance;
	}
	
	/**
	 * Precondition: withContext has set the manager. An alert that is already stored is ignored,
	 * so calling this again neither rebuilds nor reposts it.
	 */
	private void postNotification(ConnectionAlert alert, boolean silent) {
		if (notificationManager == null) {
			throw new IllegalStateException("not initialized so far, no notification manager set");
		}
		if (!activeNotifications.containsKey(alert)){
			// not active yet:
			final Notification notification = NotificationFactory.buildNotification(alert, context, silent);

			// an active alert of the same category with a lower or equal transition keeps precedence:

			boolean show = true;

			// Example: with an alert of transition 1 stored in a category, a new alert of
			// transition 2 in that category is stored but not posted, while one of transition 0 is
			// posted and replaces it on screen under the same id.
			for (ConnectionAlert item : activeNotifications.keySet()) {
				if (item.getCategory() == alert.getCategory() && alert.getTransition() >= item.getTransition()) {
					show = false;
					break;
				}
			}
			// Stored even when it is not shown, so hideAlert or restoreAll can show it later.
			activeNotifications.put(alert, notification);
			// While ControlManager is inactive, alerts are only stored. Alerts without a notification
			// (the mix bus selection ones) are only stored too.
			if (show && notification != null && ControlManager.getInstance().isActive()) {
				// Posting under the category id replaces any notification of that category
				// currently on screen.
				notificationManager.notify(alert.getCategory(), notification);
			}
		}
	}

	@Override
	public void cancelCategory(int category) {

		// Cancels the visible notification whose id equals category. It removes only the first
		// active alert found in that category, so other alerts stay stored.
		if (notificationManager == null) {
			throw new IllegalStateException("not initialized so far, no notification manager set");
		}

		// Matches are collected first and removed after the loop, because removing from the map
		// while iterating its key set would break the iteration.
		final List<ConnectionAlert> alerts2Delete = new ArrayList<ConnectionAlert>();
		final Set<ConnectionAlert> alerts = activeNotifications.keySet();

		for (ConnectionAlert a : alerts) {
			if (a.getCategory() == category) {
				alerts2Delete.add(a);
				break;
			}
		}
		if (alerts2Delete.size() > 0)
			notificationManager.cancel(category);

		for (ConnectionAlert a : alerts2Delete) {
			activeNotifications.remove(a);
		}
	}

	/**
	 * interface implementation
	 */
	@Override
	public void showAlert(ConnectionAlert alert) {
		// Posts non-silently, so the factory adds the ticker text.
		postNotification(alert, false);
	}

	@Override
	public void restoreAll() {
		// Lifts the suppression set by dismiss, so hideAlert promotes successors again.
		suppressed  = false;
		
		// Maps each category to its stored alert with the lowest transition; on equal transitions
		// the first in enum order stays. Example: stored alerts of transition 2 and 1 in category
		// 5 leave the transition-1 alert under key 5.
		final SparseArray<ConnectionAlert> sa = new SparseArray<ConnectionAlert>();
		final Set<ConnectionAlert> alerts = activeNotifications.keySet();

		for (ConnectionAlert a : alerts) {
			final ConnectionAlert c = sa.get(a.getCategory());

			if (c != null) {
				if (a.getTransition() < c.getTransition()) {
					sa.put(a.getCategory(), a);
				}
			} else
				sa.put(a.getCategory(), a);
		}

		// Each winner is rebuilt silently, so no ticker appears, and posted under its category id;
		// winners the factory builds no notification for are skipped. notificationManager is used
		// directly here, so withContext must already have run.
		for (int i = 0; i < sa.size(); i++) {
			final ConnectionAlert c = sa.get(sa.keyAt(i));
			final Notification n = (c != null) ? NotificationFactory.buildNotification(c, context, true) : null;

			if (n != null) {
				notificationManager.notify(c.getCategory(), n);
			}
		}
	}

	@Override
	public void dismiss() {

		if (notificationManager == null) {
			throw new IllegalStateException("not initialized so far, no notification manager set");
		}

		// Only the visible notifications go. Stored alerts remain, and suppressed stops hideAlert
		// from promoting a successor until restoreAll.
		notificationManager.cancelAll();
		suppressed = true;
	}

	@Override
	public AlertNotifier withContext(NotificationManager nm, Context con) {
		// Both fields are replaced on each call, and the singleton is returned for chaining.
		notificationManager = nm;
		context = con;
		return instance;
	}

	@Override
	public void hideAlert(ConnectionAlert alert) {
		if (notificationManager == null) {
			throw new IllegalStateException("not initialized so far, no notification manager set");
		}

		// Only an alert stored with a non-null notification is hidden; an unknown alert, or one
		// stored without a notification, leaves the map unchanged.
		final Notification n = activeNotifications.get(alert);

		if (n != null) {

			// Cancels whatever is on screen under the category id, even when that is another alert
			// of the same category.
			notificationManager.cancel(alert.getCategory());
			activeNotifications.remove(alert);
			
			/*
			 * show the remaining alert of the same category with the lowest transition:
			 */
			if (!suppressed) {
				final Set<ConnectionAlert> alerts = activeNotifications.keySet();
				ConnectionAlert nextLatestAlert = null;

				// Picks the lowest transition among the remaining alerts of this category; on ties
				// the first in enum order is kept.
				for (ConnectionAlert a : alerts) {
					if (a.getCategory() == alert.getCategory()) {
						if (nextLatestAlert == null || a.getTransition() < nextLatestAlert.getTransition())
							nextLatestAlert = a;
					}
				}
				// This repost is not silent, so it carries the ticker, and it is posted without
				// checking whether ControlManager is active.
				final Notification next = (nextLatestAlert != null)
						? NotificationFactory.buildNotification(nextLatestAlert, context, false) : null;
				if (next != null) {
					notificationManager.notify(nextLatestAlert.getCategory(), next);
				}
			}

		}
	}

	/**
	 * Passing null also clears the manager, so calls that need it throw until withContext runs
	 * again.
	 */
	public void setContext(Context con) {
		context = con;
		if (con == null) {
			notificationManager = null;
		}
	}

}
