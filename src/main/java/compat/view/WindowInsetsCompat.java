/*
 * Wraps and unwraps a platform WindowInsets, and maps null to null in both directions.
 */
package compat.view;

import android.view.WindowInsets;

/**
 * Holder for a platform WindowInsets, so ViewCompat and WindowInsetsListener can pass insets
 * without naming the platform type in their signatures.
 */
public class WindowInsetsCompat {

	/**
	 * Typed as Object so that only fromPlatform names the platform type; toPlatform returns the
	 * value as stored.
	 */
	private final Object insets;

	private WindowInsetsCompat(Object insets) {
		this.insets = insets;
	}

	/**
	 * Null stays null.
	 */
	public static WindowInsetsCompat fromPlatform(WindowInsets insets) {
		return insets == null ? null : new WindowInsetsCompat(insets);
	}

	/**
	 * The wrapped WindowInsets, or null for null.
	 */
	public static Object toPlatform(WindowInsetsCompat insets) {
		return insets == null ? null : insets.insets;
	}
}
