package choice;

import android.util.Pair;
import android.view.View;

import java.util.List;

/**
 * HoldTouchListener keeps implementations in its pressedViews map and casts them to
 * CheckableBinding, so its targets must extend that class.
 */
public interface WidgetController {
	/**
	 * Binds the given view(s) to the controller
	 */
	public void bindViews(final View ... args);

	/**
	 * Resolves the values and hands them to refresh on the UI thread, for a shown widget only.
	 */
	public void postRefresh(int... indices);

	/**
	 * Refreshes the associated UI components based on the widget's state(s).
	 */
	public void refresh(final Object... extra);

	/**
	 * Stores the value for the named entry; returns whether the stored value changed.
	 */
	public boolean updateValue(final Object value, final String name);

	public void release();
	
	public void hide();
	
	public void show();

	Object[] getValues(int ... indices);
	
	List<Pair<String, Boolean>> getChangeList(final boolean returnList, final boolean subscribe);
	

	List<String> getNames();
}
