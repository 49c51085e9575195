package app.scroll;

import com.velrario.android.control.androidextended.views.system.ListeningScrollView;

/**
 * Receives scroll events from a {@link ListeningScrollView}.
 */
public interface ScrollListener {

	/**
	 * Receives the scrolled view itself, so one listener can serve several views.
	 */
	public abstract void onScrolled(ListeningScrollView scrollView, int x, int y, int oldX, int oldY);
}
