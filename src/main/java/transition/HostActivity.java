/*
 * Gives each hosting activity one PageManager over its framework fragment manager, created on the
 * first request and reused for every later one.
 */
package transition;

import android.app.Activity;

/**
 * Base of the app's activities that host page fragments.
 */
public abstract class HostActivity extends Activity {

	private PageManager pageManager;

	/**
	 * The activity's framework fragment manager, wrapped for the page adapters.
	 */
	public PageManager getSupportFragmentManager() {
		if (pageManager == null) {
			pageManager = new PageManager(getFragmentManager());
		}
		return pageManager;
	}
}
