/*
 * Holds a platform View.AccessibilityDelegate, fixed at construction, and returns it unchanged
 * from getBridge.
 */
package compat.view;

import android.view.View;

/**
 * Carries the platform accessibility delegate that ViewCompat.setAccessibilityDelegate installs
 * on a view.
 */
public class ViewAccessibilityDelegate {

	private final View.AccessibilityDelegate bridge;

	public ViewAccessibilityDelegate(View.AccessibilityDelegate bridge) {
		this.bridge = bridge;
	}

	public View.AccessibilityDelegate getBridge() {
		return bridge;
	}
}
