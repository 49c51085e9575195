package app.pager;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Controller for updating view animations when a swipe is detected
 * and registering objects that can receive callbacks on state changes. 
 * PageSwipeController allows two views (left & right) to act on a movement event and also
 * provides the ability of keeping track of discrete swipe states.
 */

public class PageSwipeController {

	private final View[] pageView; // view to alpha tint
	private int selectedPage = -1;
	private int targetPage = 0;

	private final float startPos;
	private final float endPos;
	private final float mid;
	private final float range; 

	private boolean[] selected;
	private final SparseArray<PageStateListener> listenersState = new SparseArray<>();
	private final Set<PageAlphaListener> listenersAlpha = new HashSet<>();

	private boolean redraw = false;

	/**
	 * The number of pageViews fixes the page count. selected is allocated lazily by
	 * isNoneSelected, and pagesToShow is not read.
	 */
	public PageSwipeController(int pages, int pagesToShow, float start,
			float end, float middle, View... pageViews) {
		this.startPos = start;
		this.endPos = end;
		this.mid = middle;
		this.range = endPos - startPos;
		this.pageView = pageViews;
		this.selected = null;

		setVisiblePages(pages);
	}

	/**
	 * Determine and set any state change when moving a fragger back and forth
	 * between pages
	 */

	private void updateSelection(float pos, int pageId) {
		// pos above mid selects and pos at or below mid deselects. Listeners hear only actual
		// changes.
		if (pos > mid && !selected[pageId]) {
			setSelected(pageId, true);
		} else if (pos <= mid && selected[pageId]) {
			setSelected(pageId, false);
		}
	}

	/**
	 * On the first call after construction or reset, this allocates selected and returns true.
	 */
	private boolean isNoneSelected() {
		if (selected == null) {
			selected = new boolean[pageView.length];
		} else {
			for (int i = 0; i < selected.length; ++i) {
				if (selected[i]) {
					return false;
				}
			}
		}
		return true;		
	}
	
	// update page selected state & inform any listeners on the selection
	
	private void setSelected(int pageId, boolean select) {

		selected[pageId] = select;

		PageStateListener listener = listenersState.get(pageId);
		notifyStateListener(listener, select, pageId);

		for (PageAlphaListener slistener : listenersAlpha) {
			notifyFadeListener(slistener, select, pageId);
		}

	}

	// recheck all pages
	
	private void reset() {
		selected = null;
	}

	/** apply new transparency to page */
	
	private void setBackgroundAlpha(View view, int alpha) {
		// The view background must be a LayerDrawable with at least two layers; only layer 1 gets
		// the alpha (0–255).
		LayerDrawable d = (LayerDrawable) view.getBackground();
		Drawable dd = d.getDrawable(1);
		dd.setAlpha(alpha);
	}

	
	/** Notifier for page states */
	
	private void notifyFadeListener(PageAlphaListener listener,
			boolean select, int pageId) {
		if (listener != null) {
			if (select) {
				listener.onPageSelected(pageId);
			} else {
				listener.onPageDeselected(pageId);
			}
		}
	}

	private void notifyStateListener(PageStateListener listener,
			boolean select, int pageId) {
		if (listener != null) {
			if (select) {
				// Deselection always goes to onDeselected, whether the listener is resumed or not.
				if (listener.isResumed()) {
					listener.onSelected();
				} else {
					listener.onPendingSelect();
				}
			} else {
				listener.onDeselected();
			}
		}
	}

	
	
	public void addFadeListener(PageAlphaListener listener) {		
		listenersAlpha.add(listener);		
	}


	public void addStateListener(PageStateListener listener, int pageId) {
		// Negative ids are reserved because removeStateListener treats them as "clear fade
		// listeners".
		if (pageId < 0) {
			throw new IllegalArgumentException(
					"swipe state listener can be registered for positive page indices only");
		}		
		listenersState.put(pageId, listener);
		listener.setUserVisible(true);
	}

	public List<Integer> getSelectedPages() {

		List<Integer> selected = new ArrayList<>();

		for (int i = 0; i < this.selected.length; ++i) {
			if (this.selected[i]) {
				selected.add(i);
			}
		}

		return selected;
	}

	public int getTargetPage() {
		return targetPage;
	}

	public void invalidateAll() {
		for (int i = 0; i < pageView.length; ++i) {
			pageView[i].invalidate();
		}
		redraw = true;
	}

	public void clearListeners() {
		listenersAlpha.clear();
		// Listeners are removed one at a time so each gets setUserVisible(false).
		while (listenersState.size() > 0) {
			removeStateListener(listenersState.keyAt(0));
		}
		listenersState.clear();
	}

	public void removeStateListener(int listenerId) {
		if (listenerId < 0) {
			listenersAlpha.clear();
		} else {
			PageStateListener listener = listenersState.get(listenerId);
			if (listener != null) {
				listener.setUserVisible(false);
			}
			listenersState.remove(listenerId);
		}
	}

	public void setVisiblePages(int visiblePages) {
		for(int i = 0; i < pageView.length; ++i) {
			if(i < visiblePages) {
				pageView[i].setVisibility(View.VISIBLE);
			} else {
				pageView[i].setVisibility(View.GONE);
			}
		}		
	}
	
	public void selectPage(int page) {
		// Only the first call after construction or reset marks a page selected and sets
		// targetPage; later calls only repaint.
		if (isNoneSelected()) {
			setSelected(page, true);
			targetPage = page;
		}
		if (page != selectedPage) {
			for (int i = 0; i < pageView.length; ++i) {
				if (i == page) {
					setBackgroundAlpha(pageView[i], 255);
				} else {
					setBackgroundAlpha(pageView[i], 0);
				}
				pageView[i].invalidate();
			}
			selectedPage = page;
		}
	}

	public void resetAndSelect(int page) {
		reset();
		selectPage(page);
	}

	// setting page alpha as user swipes back and forth between any two pages
	public void onPageScrolled(float pos) {

		// there is no following page after the last one, do nothing
		if (selectedPage + 1 >= pageView.length) {
			return;
		}

		// set view colours as the swipe occurs between pages
		int alpha = 0;
		// Outside start..end the alpha clamps: 255 above endPos and 0 below startPos.
		if (pos > endPos || pos < startPos) {
			if (pos > endPos) {
				if (redraw) {
					redraw = false;
					invalidateAll();
				}
				alpha = 255;
			} else {
				if (redraw) {
					redraw = false;
					invalidateAll();
				}
			}
		} else {
			// With start 0.2, end 0.8 and pos 0.5: (0.3 / 0.6) * 255 = 127.5, truncated to 127.
			alpha = (int) (((pos - startPos) / range) * 255.0f);
		}

		// decide what page will be on display once the swipe completes
		if (pos < 0.5f) {
			targetPage = selectedPage;
		} else {
			targetPage = selectedPage + 1;
		}

		// initialise selection list with states; two pages could be selected
		// for some movements as user is in a 'between' state.
		updateSelection(1.0f - pos, selectedPage);
		updateSelection(pos, selectedPage + 1);

		// set page views animating between the two pages
		setBackgroundAlpha(pageView[selectedPage], 255 - alpha);
		setBackgroundAlpha(pageView[selectedPage + 1], alpha);

	}

}
