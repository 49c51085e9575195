/*
 * Callbacks a page gets from PageSwipeController on selection and registration.
 */
package app.pager;

/**
 * Listener for page states.
 * 
 */
public interface PageStateListener {
	
	void onDeselected();
	void onSelected();	
	void onPendingSelect();
		
	void setUserVisible(boolean visible);
	
	boolean isResumed();
}
