/*
 * Serves a list of LazyFragment pages to a PageAdapter and keeps them connected to a
 * PageSwipeController. refreshFragments replaces each position with any fragment the PageManager
 * already holds under that position's switcher tag, and registers every page as the state listener
 * for its index. Pending-state clearing and event broadcasts go to the pages in list order.
 */
package app.pager;

import java.util.ArrayList;
import java.util.List;

import transition.PageAdapter;
import transition.PageFragment;
import transition.PageManager;

/**
 * Pager adapter that maintains a list of pages.
 * 
 */
public class SwipePagerAdapter extends PageAdapter {

	private final PageManager host;
	private List<LazyFragment> fragments;

	public SwipePagerAdapter(PageManager fm,
			List<LazyFragment> fixedPages) {
		super(fm);
		this.host = fm;
		this.fragments = fixedPages;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public PageFragment getItem(int i) {
		return fragments.get(i);
	}

	public void refreshFragments(int viewId, PageSwipeController swipeController) {
		List<LazyFragment> refreshedFragments = new ArrayList<>();
		for (int i = 0; i < fragments.size(); ++i) {
			// For view id 7 and position 2 the tag is "android:switcher:7:2"; a fragment found
			// under it takes precedence over the supplied one.
			String tag = "android:switcher:" + viewId + ":" + i;
			LazyFragment existing = (LazyFragment) host.findByTag(tag);
			if(existing != null) {
				swipeController.addStateListener(existing, i);				
				refreshedFragments.add(existing);
			} else {
				swipeController.addStateListener(fragments.get(i), i);
				refreshedFragments.add(fragments.get(i));				
			}
		}
		// The list is rebuilt, not edited in place, so positions stay aligned with the swipe
		// controller indices.
		this.fragments = refreshedFragments;
	}

	public void resetOtherPages(int i) {
		for (int p = 0; p < fragments.size(); ++p) {
			if (p != i) {
				fragments.get(p).clearPending();
			}
		}
	}
	
	public void broadcastEvent(Object... payload) {
		for(LazyFragment f : fragments) {
			f.onPageEvent(payload);
		}
	}	
}
