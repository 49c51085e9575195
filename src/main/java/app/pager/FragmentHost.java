package app.pager;

import android.app.Activity;

import java.util.List;

import app.wifi.control.WifiStateListener;
import choice.WidgetController;

/**
 * FragmentHost provides the control interface for a set of fragments.
 * 
 */
public interface FragmentHost extends WifiStateListener {

	/**
	 * BaseSwipeActivity empties this list after calling postRefresh on each entry.
	 */
	void refreshWidgets(List<WidgetController> widgets);

	Activity getActivity();
	
	/** 
	 * Sends an event to the host context.
	 */
	void sendEvent(Object... payload);
}
