/*
 * Forwards tag lookup, transaction start and pending-transaction execution to one framework
 * FragmentManager, so the page adapters work through this type alone; it keeps no state of its
 * own.
 */
package transition;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

/**
 * The page fragments' manager: the activity's framework FragmentManager, which restores the pages
 * (by tag) after the activity is recreated.
 */
public class PageManager {

	private final FragmentManager manager;

	public PageManager(FragmentManager manager) {
		this.manager = manager;
	}

	public Fragment findByTag(String tag) {
		return manager.findFragmentByTag(tag);
	}

	public FragmentTransaction beginTransaction() {
		return manager.beginTransaction();
	}

	public boolean executePendingTransactions() {
		return manager.executePendingTransactions();
	}
}
