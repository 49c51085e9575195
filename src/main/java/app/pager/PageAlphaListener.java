package app.pager;

/**
 * Listener for page selection changes during a swipe.
 * 
 */
public interface PageAlphaListener {
	/**
	 * i is the page index. Both calls come when the swipe position crosses the controller's
	 * midpoint.
	 */
	void onPageSelected(int i);
	void onPageDeselected(int i);	
}
