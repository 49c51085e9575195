/*
 * Callback given a view and compat insets; the returned insets replace them.
 */
package compat.view;

import android.view.View;

public interface WindowInsetsListener {
	WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets);
}
