package transition;

import android.app.Fragment;

/**
 * Base of the page fragments.
 */
public abstract class PageFragment extends Fragment {

	/**
	 * Called by pages after onDestroy, once they have let go of their page state.
	 */
	protected void onRelease() {
	}
}
