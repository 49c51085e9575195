package ui.touch;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import java.util.HashMap;
import java.util.Map;

import app.bus.SelectButton;
import choice.CheckableBinding;
import choice.ToggleController;
import choice.WidgetController;

/**
 * A press starts a hold thread that taps the target when its delay elapses. Lifting, pressing
 * again and sliding choose between activating, latching and finishing the hold.
 */
public class HoldTouchListener implements View.OnTouchListener {
	final Handler handler = new Handler();
	// the interval during which a long-click is considered
	private long delay;
	// pressed when currently under the initial finger position
	private boolean pressed = false;
	// set when pressed again while latched; the release then finishes the hold
	boolean pendingRelease = false;
	// whether pressing starts the hold timer at all
	private boolean hasDelay;
	ToggleController target;
	@SuppressWarnings("rawtypes")
	static final Map<View, WidgetController> pressedViews = new HashMap<View, WidgetController>();
	private View view;
	private final boolean checkable;
	// whether the target is currently held latched
	boolean latched;
	protected boolean slideEnabled;
	protected boolean slideToPress;
	volatile static boolean releasing;
	Thread holdThread;
	private Rect bounds;
	// the delay for restarting whenever slipping over the bounds of the view
	long remainingDelay = delay;


	public HoldTouchListener(ToggleController target, View view) {
		super();
		this.target = target;
		if (view != null) {
			this.view = view;
		}
		checkable = view instanceof Checkable;
		// With -2, delay stays -2 and hasDelay is false, so no hold timer starts until setDelay is
		// called again.
		setDelay(-2);
		setFlags(true, true);
	}

	/**
	 * Unpresses registered views and releases latched targets. releasing stays set until a new
	 * hold thread starts, so a pending hold callback clears the latch instead of tapping.
	 */
	public static void releaseAll() {
		releasing = true;
		if (pressedViews.size() > 0) {
			for (Map.Entry<View, WidgetController> e : pressedViews.entrySet()) {
				if (e.getKey().isPressed()) {
					e.getKey().setPressed(false);
					if (((CheckableBinding) e.getValue()).getTouchListener().isLatched()) {
						((CheckableBinding) e.getValue()).getTouchListener().setLatched(false);
						((CheckableBinding) e.getValue()).getTouchListener().clearPendingRelease();
						((CheckableBinding) e.getValue()).onDeselected();
					}
				}
			}
			pressedViews.clear();
		}
		releasing = true;
	}

	private boolean isViewChecked() {
		if (checkable) {
			return ((Checkable) view).isChecked();
		}
		return false;
	}
	
	/**
	 * cache true keeps remainingDelay so a restarted hold resumes with the time left; false resets
	 * it to the full delay.
	 */
	private void stopHold(boolean cache) {
		if (holdThread != null && holdThread.isAlive()) {
			holdThread.interrupt();
		}
		if (!cache) {
			remainingDelay = delay;
		}
		holdThread = null;
	}
	
	private void startHold(View v, boolean cache) {
		if (hasDelay) {
			holdThread = new Thread(new HoldRunnable(this, delay, cache, v));
			holdThread.start();
		}
	}

	/**
	 * bounds holds parent coordinates, so the event's view-local point is offset by the view
	 * position. Before the first press bounds is null, giving false.
	 */
	private boolean isInside(View view, MotionEvent event) {
		if (bounds!=null) {
		return bounds.contains(view.getLeft() + (int) event.getX(),
				view.getTop() + (int) event.getY());
		}else{
			return false;
		}
	}

	/**
	 * -1 selects the 1000 ms default and any value below -1 disables the hold timer; e.g. 500
	 * gives a 500 ms hold.
	 */
	public void setDelay(@SuppressWarnings("deprecation") long msec) {
		if (msec!=-1) {
			delay=msec;
		}else{
			delay=1000;
		}
		hasDelay=msec>=-1;
	}

	public void setFlags(boolean slideEnabled, boolean slideToPress) {
		this.slideEnabled = slideEnabled;
		this.slideToPress = slideToPress;
	}

	public boolean isLatched() {
		return latched;
	}

	public void clear() {
		target = null;
		view = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// start holdToggle
			bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(),
					v.getBottom());
			pressed = true;

			// init vars
			pressedViews.put(v, target);
			view.setPressed(true);	
			((CheckableBinding) target).refresh();
			// A press while latched only arms the release; the next lift then finishes the hold
			// instead of activating again.
			if (latched) {
				pendingRelease = true;
			} else {
				if (holdThread != null) {
					stopHold(false);
				}
				startHold(v, false);
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && pressed) {
			// end of holdToggle
			pressed = false;
			view.setPressed(false);
			pressedViews.remove(v);
			
			stopHold(false);

			if (latched) {
				// pressed again while latched
				if (pendingRelease) {
					// now really release
					pendingRelease = false;
					target.finishHold();			
				}else{
						target.activate();
						((CheckableBinding) target).updateCurrent(true);
				}
			} else {
				if (isViewChecked()) {
					if (target.isInRadioGroup()) {
						target.checkInRadioGroup();
					} else {
						target.unlatch();
					}
				} 
				else {
					target.activate();
				}
			}
			((CheckableBinding) target).refresh();

		} else if (slideEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// when sliding back onto this view, press it again if slideToPress is enabled
			if (!pressed && slideToPress && isInside(v, event)) {
				pressed = true;
				if (!pendingRelease) {	
					// enters when it was already unpressed
					stopHold(true);
					startHold(v, true);
				} else {
					// enters when moving back while button was not yet released
					stopHold(false);
					latched=false;
				}
				
				pressedViews.put(v, target);
				view.setPressed(true);
			} else {
				if (pressed && !isInside(v, event)) { 
					// moved outside of the bounds
					pressed = false;
					view.setPressed(false);
					pressedViews.remove(v);
					if (pendingRelease) {
						// drop the pending release without activating
						pendingRelease=false;
						latched=false;
						// but remove holdThread
						stopHold(false);
					} else if (latched) {
						// activates/deactivates when button was already unpressed
						stopHold(true);
						target.activate();
					} else {
						// never activates on regular switches when releasing outside bounds
						pendingRelease=false;
						latched=false;
						stopHold(true);
					}					
				}
			}
			
			if(Build.VERSION.SDK_INT < 15){
				if(target instanceof SelectButton){
					view.setPressed(false);
				}
			}
			
			((CheckableBinding) target).refresh();
			
		}
		// Always consumes the event so the rest of the gesture keeps reaching this listener.
		return true;
	}

	public void setLatched(boolean b) {
		latched = b;
	}

	public void clearPendingRelease() {
		pendingRelease = false;
	}
}
