package app.pager;

import android.os.Bundle;

import transition.PageFragment;

abstract public class LazyFragment extends PageFragment implements PageStateListener {

	// true if the component was visible at the last check
	private volatile boolean resumed = false;

	// true while we are waiting for the next resume
	private volatile boolean pending = false;

	// true if an action has yet to be called
	private volatile boolean inactive = true;

	// true if component is visible
	private boolean vissible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		resumed = false;
		super.onCreate(savedInstanceState);
	}
	
	// called by the activity when another page comes into dispaly
	
	@Override
	public void onDeselected() {
		// The inactive flag makes onPageHidden fire at most once per activation, whether it comes
		// from deselection, pause, stop or destroy.
		if (!inactive) {
			onPageHidden();
			inactive = true;
		}
	}

	// called by the activity when this page comes into display
	@Override
	public void onSelected() {
		inactive = false;
		// A selection that arrives before resume is held in pending and delivered by onResume.
		if (resumed) {
			onPageShown();
		} else {
			pending = true;
		}
	}

	// called when this page is selected before it has been resumed
	@Override
	public void onPendingSelect() {
		pending = true;
	}

	// called when the page is registered with or removed from the swipe controller
	
	@Override
	public void setUserVisible(boolean visible) {		
		vissible = visible;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		resumed = false;
		// Only pages still registered with the swipe controller (vissible) that are active get
		// onPageHidden here.
		if (!inactive && vissible) {
			onPageHidden();
			inactive = true;
		}
		super.onRelease();
	}
	
	// pending state is no longer required if selection changes and we are
	// scrolling off this page
	
	public void clearPending() {
		pending = false;
	}

	@Override
	public void onPause() {
		resumed = false;
		// Setting pending makes the next onResume reactivate the page and call onPageShown again.
		if (!inactive && vissible) {
			onPageHidden();
			pending = true; // must call on when resume so we can be
							// informed when returning to the foreground
			inactive = true;
		}
		super.onPause();
	}

	// resume: a selection that arrived while not resumed is delivered now
	
	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// onPageShown runs after super.onResume and after resumed is set, so isResumed is already
		// true inside it.
		if (pending) {
			pending = false;
			inactive = false;
			onPageShown();
		}
	}
		
	@Override
	public void onStop() {
		resumed = false;
		if (!inactive && vissible) {
			onPageHidden();
			inactive = true;
		}
		super.onStop();
	}

	// method that the Fragment can receive messages through as an alternative to
	// receiving an action from the display context (activity)
	
	public void onPageEvent(Object... args) {
	};

	protected void onPageHidden() {
	};

	protected void onPageShown() {
	};

}
