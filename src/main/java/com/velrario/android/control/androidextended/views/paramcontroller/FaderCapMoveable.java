/*
 * A draggable fader cap: a TextView that moves by changing its top margin inside its parent. That
 * margin maps to an integer value in minValue to maxValue, with the top of the travel as the
 * maximum. Drags and a double-tap reset pass through clampPosition, setTopMargin and
 * valueFromPosition, then applyValue reports the change through onChanged. Lifting the finger or
 * finishing a double tap reports the stored value through onSelected. setIntValue moves the cap
 * from outside without notifying anyone. travelRange comes from the parent height or from
 * updateTravelRange.
 */
package com.velrario.android.control.androidextended.views.paramcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.network2.DeviceConnection;

import com.velrario.android.control.androidextended.ControlApplication;

import ui.callbacks.Movable;
import ui.callbacks.SelectionListener;

import wifi.ConnectivityTracker;

public class FaderCapMoveable extends TextView implements Movable {
    /**
     * Static, so one flag is shared by every instance: a touch on any cap sets or clears it for
     * all of them.
     */
    private static boolean touchActive;
    /**
     * Its topMargin is the cap position. It stays null until ACTION_DOWN, onSizeChanged or
     * updateTravelRange fills it, and setTopMargin does nothing while it is null.
     */
    private ViewGroup.MarginLayoutParams layoutParams;
    private GestureDetector gestureDetector = null;
    private float touchOffset = 0.0f;
    /**
     * Starts at 1 so that the value mapping divides by a nonzero travel before layout sets it.
     */
    private int travelRange = 1;
    /**
     * When true and connectivity is unavailable, moves still report values but leave the cap where
     * it is.
     */
    private boolean sendOnChange = true;
    private int minValue = 0;
    private int maxValue = 160;
    private int currentValue = 0;
    private SelectionListener valueListener = null;

    /**
     * Hook for subclasses to alter a value. fromExternal is true from setIntValue and false from
     * the drag mapping, and the base returns the value unchanged.
     */
    protected int adjustValue(int proposedValue, boolean fromExternal) {
        return proposedValue;
    }

    private void updateFromValue(int rawValue) {
        // Inverse of valueFromPosition: the maximum sits at margin 0 and the minimum at
        // travelRange. With min 0, max 160, travel 200 and value 40: (1 - 0.25) * 200 gives margin
        // 150.
        setTopMargin(Math.round((1.0f - ((float) (rawValue - this.minValue) / (this.maxValue - this.minValue))) * this.travelRange));
    }

    private int valueFromPosition(int yPosition) {
        // Margin 150 with travel 200 and range 0 to 160 gives (50 / 200) * 160 = 40. minValue is
        // added back before adjustValue runs.
        int rawValue = Math.round(((float) (this.travelRange - yPosition) / this.travelRange) * (this.maxValue - this.minValue));
        return adjustValue(rawValue + this.minValue, false);
    }

    private int clampPosition(int yPosition) {
        // -42 requests the default (reset) position
        if (yPosition == -42) {
            // A quarter of the way down the travel. With travel 200 and range 0 to 160 this is
            // margin 50, which maps to value 120.
            return (int) (this.travelRange * 0.25f);
        }
        if (yPosition < 0) {
            return 0;
        }
        if (yPosition > this.travelRange) {
            return this.travelRange;
        }
        return yPosition;
    }

    public FaderCapMoveable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGestures();
    }

    private void setupGestures() {
        this.gestureDetector = new GestureDetector(ControlApplication.getAppContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With no connectivity and the device not CONNECTED, the tap only re-reports the
                // current value and leaves position and value unchanged.
                if (!ConnectivityTracker.getInstance().isAvailable() && ConnectivityTracker.getInstance().getDeviceConnection().getStatus() != DeviceConnection.ConnectionStatus.CONNECTED) {
                    FaderCapMoveable.this.notifyValueCommitted();
                    return false;
                }
                int newPosition = FaderCapMoveable.this.clampPosition(-42);
                // When the cap already sits at the reset margin, no change is reported, but the
                // committed value is still sent below.
                if (FaderCapMoveable.this.layoutParams.topMargin != newPosition) {
                    if (!FaderCapMoveable.this.sendOnChange || ConnectivityTracker.getInstance().isAvailable()) {
                        FaderCapMoveable.this.setTopMargin(newPosition);
                    }
                    FaderCapMoveable.this.applyValue(FaderCapMoveable.this.valueFromPosition(newPosition));
                }
                FaderCapMoveable.this.notifyValueCommitted();
                return false;
            }
        });
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if (!FaderCapMoveable.this.isEnabled()) {
                    FaderCapMoveable.touchActive = false;
                    return false;
                }
                // Every event goes to the gesture detector first, so a double tap runs its reset
                // alongside the down and up handling below.
                FaderCapMoveable.this.gestureDetector.onTouchEvent(me);
                // Any other action, such as CANCEL, clears touchActive.
                switch (me.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        FaderCapMoveable.touchActive = true;
                        FaderCapMoveable.this.layoutParams = (ViewGroup.MarginLayoutParams) FaderCapMoveable.this.getLayoutParams();
                        // The gap between the finger and the cap top at press time. Moves subtract
                        // it, so the cap keeps the same offset under the finger.
                        FaderCapMoveable.this.touchOffset = me.getRawY() - FaderCapMoveable.this.layoutParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        FaderCapMoveable.touchActive = false;
                        FaderCapMoveable.this.notifyValueCommitted();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        FaderCapMoveable.touchActive = true;
                        // Moves change nothing unless connectivity is available or the device is
                        // CONNECTED, though touchActive is still set.
                        if (ConnectivityTracker.getInstance().isAvailable() || ConnectivityTracker.getInstance().getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED) {
                            int newPosition = FaderCapMoveable.this.clampPosition((int) (me.getRawY() - FaderCapMoveable.this.touchOffset));
                            if (FaderCapMoveable.this.layoutParams.topMargin != newPosition) {
                                if (!FaderCapMoveable.this.sendOnChange || ConnectivityTracker.getInstance().isAvailable()) {
                                    FaderCapMoveable.this.setTopMargin(newPosition);
                                }
                                FaderCapMoveable.this.applyValue(FaderCapMoveable.this.valueFromPosition(newPosition));
                                break;
                            }
                        }
                        break;
                    default:
                        FaderCapMoveable.touchActive = false;
                        break;
                }
                // Returning true while enabled consumes the event, so the view's own onTouchEvent
                // does not receive it.
                return true;
            }
        });
    }

    private void setTopMargin(int topMargin) {
        // Skips the relayout when the params are missing or the margin is unchanged.
        if (this.layoutParams != null && this.layoutParams.topMargin != topMargin) {
            this.layoutParams.topMargin = topMargin;
            setLayoutParams(this.layoutParams);
        }
    }

    private void notifyValueCommitted() {
        if (this.valueListener != null) {
            this.valueListener.onSelected(this.currentValue);
        }
    }

    private void applyValue(int value) {
        if (this.valueListener != null) {
            // The listener gets the old and the new value before currentValue is replaced.
            this.valueListener.onChanged(this, this.currentValue, value);
        }
        this.currentValue = value;
    }

    public void setSendOnChange(boolean sendOnChange) {
        this.sendOnChange = sendOnChange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Free travel is the parent height minus the cap height. For example, a parent of 260 and
        // a cap of 60 give 200.
        this.travelRange = ((View) getParent()).getHeight() - height;
        updateFromValue(this.currentValue);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The travel is recomputed from the current sizes each time the view becomes visible.
        if (visibility == View.VISIBLE) {
            this.travelRange = ((View) getParent()).getHeight() - getHeight();
        }
    }

    public void setRange(int minValue, int maxValue) {
        // Rejects a min above the max and a max of zero. On success the cap moves to show the
        // current value within the new range.
        if (minValue > maxValue || maxValue == 0) {
            throw new IllegalArgumentException("configured min/max values are invalid, min:" + minValue + " max:" + maxValue);
        }
        this.minValue = minValue;
        this.maxValue = maxValue;
        updateFromValue(this.currentValue);
    }

    public boolean isTouchActive() {
        return touchActive;
    }

    public void setIntValue(int value) {
        // The adjusted value is clamped to minValue through maxValue, so 200 with max 160 becomes
        // 160. No listener is notified.
        int adjustedValue = adjustValue(value, true);
        if (adjustedValue < this.minValue) {
            adjustedValue = this.minValue;
        } else {
            if (adjustedValue > this.maxValue) {
                adjustedValue = this.maxValue;
            }
        }
        updateFromValue(adjustedValue);
        this.currentValue = adjustedValue;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        super.setOnTouchListener(listener);
    }

    public void setOnValueChangeListener(SelectionListener adjuster) {
        this.valueListener = adjuster;
    }

    public void updateTravelRange(int fullHeight, int topPadding, int bottomPadding) {
        this.layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Travel is the full height minus both paddings, for example 300 - 20 - 80 = 200.
        this.travelRange = (fullHeight - topPadding) - bottomPadding;
        updateFromValue(this.currentValue);
    }
}
