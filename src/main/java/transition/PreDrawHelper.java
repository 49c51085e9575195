/*
 * Gives a one-shot pre-draw hook: the listener removes itself on the first pre-draw, then runs the
 * action and returns true so that frame is still drawn.
 */
package transition;

import android.view.View;
import android.view.ViewTreeObserver;

final class PreDrawHelper {

	private PreDrawHelper() {
	}

	/**
	 * Runs the action once, on the next pre-draw of the view, and lets that draw go ahead.
	 */
	static void runOnPreDraw(final View view, final Runnable action) {
		final ViewTreeObserver observer = view.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The observer taken at registration may have died since (view re-attached).
				if (observer.isAlive()) {
					observer.removeOnPreDrawListener(this);
				} else {
					// Removing from a dead observer throws, so the view's current observer is used
					// instead.
					view.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				action.run();
				return true;
			}
		});
	}
}
