/*
 * Stands in for androidx.viewpager.widget.ViewPager (AndroidX viewpager), which is not served
 * here: a ViewGroup that shows its adapter's pages side by side, each page the size of the pager,
 * and pages between them by dragging/flinging or by setCurrentItem. Only the members the app uses
 * (MainActivity, SmartTouchDispatchingViewPager). Pages fill the whole pager (padding and page
 * margins are not supported); the adapter is meant to be set once.
 */
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ViewPager extends ViewGroup {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SETTLING = 2;

	private static final int INVALID_POINTER = -1;
	private static final int MAX_SETTLE_DURATION = 600; // ms
	private static final int MIN_FLING_VELOCITY = 400; // dp per second
	private static final int MIN_FLING_DISTANCE = 25; // dp

	/**
	 * Quintic ease-out. The settle slows down towards the page edge, so its last steps report
	 * offsets close to the page boundary before the final (page, 0, 0).
	 */
	private static final Interpolator SETTLE_INTERPOLATOR = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	/**
	 * Receives the pager's scrolling and paging.
	 */
	public interface OnPageChangeListener {

		/**
		 * The scroll state changed to SCROLL_STATE_IDLE, _DRAGGING or _SETTLING.
		 */
		void a(int state);

		/**
		 * Called on every scroll step. position is the page at the left edge; positionOffset in
		 * [0, 1) is how far the page after it has come in, positionOffsetPixels the same in pixels.
		 */
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		/**
		 * A new current page was chosen: on release of a drag (before the settle) or by
		 * setCurrentItem.
		 */
		void c(int position);
	}

	private final Scroller scroller;
	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final int flingDistance;
	private VelocityTracker velocityTracker;

	private PagerAdapter adapter;
	// page objects from the adapter by position; null where the page is not instantiated
	private Object[] items = new Object[0];
	private boolean populated = false;
	private int curItem = 0;
	private int offscreenPageLimit = 1;
	private OnPageChangeListener listener;
	private int scrollState = SCROLL_STATE_IDLE;
	private boolean firstLayout = true;

	private boolean dragging = false;
	// true when the gesture's DOWN reached onTouchEvent, i.e. no child took the gesture
	private boolean downSeen = false;
	private float initialX;
	private float initialY;
	private float lastX;
	private int activePointerId = INVALID_POINTER;

	private final Runnable populateRunnable = new Runnable() {
		@Override
		public void run() {
			populate();
		}
	};

	private final Runnable settleStep = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), 0);
			}
			if (scroller.isFinished()) {
				setScrollState(SCROLL_STATE_IDLE);
			} else {
				postOnAnimation(this);
			}
		}
	};

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context, SETTLE_INTERPOLATOR);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = (int) (MIN_FLING_VELOCITY * density);
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
		flingDistance = (int) (MIN_FLING_DISTANCE * density);
	}

	/**
	 * The pages are instantiated only once the pager is attached to its window: an activity may
	 * set the adapter before its onCreate has let the fragment manager restore the saved pages.
	 */
	public void setAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
		items = new Object[adapter.getCount()];
		populated = false;
		if (isAttachedToWindow()) {
			post(populateRunnable);
		}
	}

	/**
	 * Pages farther than limit from the current one are destroyed; at least 1.
	 */
	public void setOffscreenPageLimit(int limit) {
		offscreenPageLimit = Math.max(1, limit);
		if (populated) {
			populate();
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Before the first layout only the page is stored; afterwards the pager scrolls to it.
	 */
	public void setCurrentItem(int item) {
		setCurrentItemInternal(item, 0);
	}

	private void setCurrentItemInternal(int item, int velocity) {
		if (adapter == null || adapter.getCount() <= 0) {
			return;
		}
		item = Math.max(0, Math.min(item, adapter.getCount() - 1));
		boolean changed = curItem != item;
		curItem = item;
		if (populated) {
			populate();
		}
		if (changed && listener != null) {
			listener.c(item);
		}
		if (!firstLayout) {
			smoothScrollTo(item * getWidth(), velocity);
		}
	}

	/**
	 * Instantiates the pages within the offscreen limit of the current page and destroys the
	 * others.
	 */
	private void populate() {
		if (adapter == null) {
			return;
		}
		int first = curItem - offscreenPageLimit;
		int last = curItem + offscreenPageLimit;
		adapter.startUpdate(this);
		for (int i = 0; i < items.length; i++) {
			if (i >= first && i <= last) {
				if (items[i] == null) {
					items[i] = adapter.instantiateItem(this, i);
				}
			} else if (items[i] != null) {
				adapter.destroyItem(this, i, items[i]);
				items[i] = null;
			}
		}
		adapter.finishUpdate(this);
		populated = true;
		requestLayout();
	}

	private int positionOf(View child) {
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && adapter.isViewFromObject(child, items[i])) {
				return i;
			}
		}
		return -1;
	}

	private void smoothScrollTo(int x, int velocity) {
		removeCallbacks(settleStep);
		int sx = getScrollX();
		int dx = x - sx;
		if (dx == 0) {
			scroller.abortAnimation();
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		int duration;
		velocity = Math.abs(velocity);
		if (velocity > 0) {
			duration = 4 * Math.round(1000 * Math.abs((float) dx / velocity));
		} else {
			duration = (int) (((float) Math.abs(dx) / getWidth() + 1) * 100);
		}
		scroller.startScroll(sx, 0, dx, 0, Math.min(duration, MAX_SETTLE_DURATION));
		postOnAnimation(settleStep);
	}

	private void setScrollState(int state) {
		if (scrollState == state) {
			return;
		}
		scrollState = state;
		if (listener != null) {
			listener.a(state);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		int width = getWidth();
		if (width > 0 && listener != null) {
			int position = l / width;
			int offsetPixels = l - position * width;
			listener.onPageScrolled(position, (float) offsetPixels / width, offsetPixels);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (adapter != null && !populated) {
			post(populateRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(populateRunnable);
		removeCallbacks(settleStep);
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
			scrollTo(scroller.getCurrX(), 0);
			setScrollState(SCROLL_STATE_IDLE);
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	/**
	 * Page i lies at i * width. A child that is no instantiated page yet lies left of page 0,
	 * out of sight. While idle the pager is kept on its current page.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int position = positionOf(child);
				int left = position < 0 ? -width : position * width;
				child.layout(left, 0, left + width, height);
			}
		}
		if (scrollState == SCROLL_STATE_IDLE) {
			scrollTo(curItem * width, 0);
		}
		firstLayout = false;
	}

	/**
	 * Records the gesture (start, last x, pointer, velocity) for a drag that onTouchEvent may take
	 * over, and asks to intercept a mainly horizontal move beyond the touch slop.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialX = lastX = ev.getX();
			initialY = ev.getY();
			activePointerId = ev.getPointerId(0);
			downSeen = false;
			return false;
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(activePointerId);
			if (index < 0) {
				return false;
			}
			float x = ev.getX(index);
			float xDiff = Math.abs(x - initialX);
			float yDiff = Math.abs(ev.getY(index) - initialY);
			lastX = x;
			return xDiff > touchSlop && xDiff > yDiff;
		}
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag();
			return false;
		default:
			return false;
		}
	}

	/**
	 * Drags the pages with the finger and settles on a page when it is lifted. A gesture taken
	 * over from a child (no DOWN seen here) starts dragging at its first MOVE.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (adapter == null || adapter.getCount() == 0) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && velocityTracker != null) {
			// onInterceptTouchEvent has already recorded this DOWN
			velocityTracker.clear();
		}
		addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialX = lastX = ev.getX();
			initialY = ev.getY();
			activePointerId = ev.getPointerId(0);
			downSeen = true;
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(activePointerId);
			if (index < 0) {
				// no pointer recorded for this gesture: follow the first one from here on
				index = 0;
				activePointerId = ev.getPointerId(0);
				initialX = lastX = ev.getX(0);
			}
			float x = ev.getX(index);
			if (!dragging) {
				if (downSeen) {
					if (Math.abs(x - initialX) <= touchSlop) {
						break;
					}
					lastX = x;
				}
				startDrag();
			}
			performDrag(x);
			break;
		}
		case MotionEvent.ACTION_UP:
			if (dragging) {
				int index = Math.max(0, ev.findPointerIndex(activePointerId));
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int velocity = (int) velocityTracker.getXVelocity(activePointerId);
				int totalDelta = (int) (ev.getX(index) - initialX);
				setCurrentItemInternal(determineTargetPage(velocity, totalDelta), velocity);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				setCurrentItemInternal(determineTargetPage(0, 0), 0);
			}
			endDrag();
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			int index = ev.getActionIndex();
			lastX = ev.getX(index);
			activePointerId = ev.getPointerId(index);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		return true;
	}

	private void startDrag() {
		dragging = true;
		// a page still settling is caught where it is
		removeCallbacks(settleStep);
		scroller.abortAnimation();
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		setScrollState(SCROLL_STATE_DRAGGING);
	}

	private void performDrag(float x) {
		float scrollX = getScrollX() + lastX - x;
		lastX = x;
		float max = (adapter.getCount() - 1) * getWidth();
		scrollX = Math.max(0, Math.min(scrollX, max));
		// keep the fraction lost to the int scroll position for the next step
		lastX += scrollX - (int) scrollX;
		scrollTo((int) scrollX, 0);
	}

	/**
	 * A fling goes to the page in its direction; otherwise the page showing more than half wins.
	 */
	private int determineTargetPage(int velocity, int deltaX) {
		int width = getWidth();
		if (width <= 0) {
			return curItem;
		}
		int position = getScrollX() / width;
		float offset = (float) (getScrollX() - position * width) / width;
		if (Math.abs(deltaX) > flingDistance && Math.abs(velocity) > minFlingVelocity) {
			return velocity > 0 ? position : position + 1;
		}
		return (int) (position + offset + 0.5f);
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		int pointerIndex = ev.getActionIndex();
		if (ev.getPointerId(pointerIndex) == activePointerId) {
			int newIndex = pointerIndex == 0 ? 1 : 0;
			lastX = ev.getX(newIndex);
			activePointerId = ev.getPointerId(newIndex);
			if (velocityTracker != null) {
				velocityTracker.clear();
			}
		}
	}

	private void addMovement(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
	}

	private void endDrag() {
		dragging = false;
		downSeen = false;
		activePointerId = INVALID_POINTER;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
