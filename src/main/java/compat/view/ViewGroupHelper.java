/*
 * Static helper that forwards to ViewGroup.isTransitionGroup; the private constructor prevents
 * instances.
 */
package compat.view;

import android.view.ViewGroup;

public final class ViewGroupHelper {

	private ViewGroupHelper() {
	}

	/**
	 * Whether the group is moved as one unit by a transition instead of its children.
	 */
	public static boolean isTransitionGroup(ViewGroup group) {
		return group.isTransitionGroup();
	}
}
