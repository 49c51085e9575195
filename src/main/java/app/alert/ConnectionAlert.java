/*
 * Lists four connection alerts, each holding a category and a transition value that the
 * constructor sets and two getters return. Categories 0 and 1 each go to two alerts, which differ
 * only in transition.
 */
package app.alert;

public enum ConnectionAlert {

	ALBERIX_SELECTION_BECAME_INVALID(0,1),
	ALBERIX_SELECTION_REMAIN_INVALID(0,0),
	CONSOLE_CONNECTION_IS_LOST(1,1),
	WIFI_CONNECTION_BECAME_LOST(1,0);
	
	final int category;
	final int transition;

	private ConnectionAlert(int category, int transition) {
		this.category = category;
		this.transition = transition;
	}
	
	public int getCategory()
	{
		return category;
	}
	
	public int getTransition()
	{
		return transition;
	}
}
