package app.pager;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import app.wifi.control.WifiStateListener;
import choice.WidgetController;
import dialogs.UiAction;
import dialogs.UiThreadRunner;
import transition.HostActivity;

public abstract class BaseSwipeActivity extends HostActivity implements FragmentHost,
		WifiStateListener, UiAction {

	protected UiThreadRunner delegate = new UiThreadRunner();

	/**
	 * Only event id 0 is handled: args[0] must be a List<WidgetController>, and each entry gets
	 * postRefresh before the list is emptied. Other ids do nothing. Calls are synchronized on the
	 * class, so they run one at a time across all instances.
	 */
	public static synchronized void dispatchEvent(FragmentHost activity,
			Context context, int eventId, Object... args) {
		assert ((activity instanceof FragmentHost));
		switch (eventId) {
		case 0:
			@SuppressWarnings("unchecked")
			List<WidgetController> widgets = (List<WidgetController>) args[0];
			for (WidgetController widget : widgets) {
				widget.postRefresh();
			}
			widgets.clear();
			break;
		}
	}

	@Override
	public void refreshWidgets(List<WidgetController> widgets) {
		// Event id 0 is the one dispatchEvent acts on; the caller's widgets list is emptied
		// once it is handled.
		delegate.runOnUi(this, this, null, null, 0, widgets);
	}

	@Override
	public void onRun(Context context, int eventId, Object... args) {
		dispatchEvent(this, context, eventId, args);
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
