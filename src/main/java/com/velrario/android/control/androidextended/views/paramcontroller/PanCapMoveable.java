/*
 * Turns horizontal drags on a text thumb into an integer within a configurable range, positioning
 * the thumb by its right margin; its layout params must be FrameLayout params. The drag listener
 * and a double-tap detector turn finger movement into a clamped margin, map that margin to a
 * value, and report it to a SelectionListener. onChanged fires while moving, and onSelected fires
 * on release or double tap. setIntValue and setRange go the other way, turning a value into a
 * margin without notifying anyone. trackLength must come from setTrackBounds or a size change, and
 * layoutParams must be captured, before the thumb can move.
 */
package com.velrario.android.control.androidextended.views.paramcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velrario.android.control.androidextended.ControlApplication;
import ui.callbacks.Movable;
import ui.callbacks.SelectionListener;
import app.network2.DeviceConnection;
import wifi.ConnectivityTracker;

/**
 * a TextView implementation draggable in horizontal direction, linked to a specific integer value
 */
public class PanCapMoveable extends TextView implements Movable {

    private SelectionListener valueListener = null;
    private GestureDetector gestureDetector = null;
    private ViewGroup.MarginLayoutParams layoutParams;
    private float dragStartX = 0;
    /**
     * Static, so one flag is shared by every instance, and isDragging reports whatever any cap
     * last set.
     */
    private static boolean dragging = false;
    /**
     * Time of the last double tap; an ACTION_DOWN within 500 ms of it is ignored, so the tap that
     * ends a double tap does not start a drag.
     */
    private long lastTapTime = System.currentTimeMillis();
    /**
     * Pixels the thumb can travel: right margin 0 is the maximum value and a margin of trackLength
     * is the minimum.
     */
    private int trackLength = 1;
    private boolean dragEnabled = true;
    private int minValue = 0;
    private int maxValue = 100;
    private View.OnTouchListener touchListener;
    private int value = 50;

    public PanCapMoveable(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initGesture();
    }

    private void applyRightMargin(ViewGroup.MarginLayoutParams marginLayoutParams, int rightMargin) {
        // Builds fresh FrameLayout params that copy size, top and bottom margins and gravity; the
        // cast requires the current params to be FrameLayout params.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                marginLayoutParams.width, marginLayoutParams.height);
        layoutParams.rightMargin = rightMargin;
        layoutParams.topMargin = marginLayoutParams.topMargin;
        layoutParams.bottomMargin = marginLayoutParams.bottomMargin;
        layoutParams.gravity = ((FrameLayout.LayoutParams) marginLayoutParams).gravity;
        setLayoutParams(layoutParams);
    }

    private void updateThumbPosition(int intVal) {
        // Inverse of marginToValue: with range 0..100, value 25 and trackLength 200, position is
        // 0.75 and the right margin is 150, so higher values sit further right.
        float position = 1F - (float) (intVal - minValue )/ (float) (maxValue - minValue );
        setRightMargin(Math.round(trackLength * position));

    }

    private int marginToValue(int currentMargin) {
        int rangeValue=maxValue-minValue;
        // Margin 150 of 200 on range 0..100 gives round(50/200*100)+0 = 25; normalizeValue can
        // reshape the result in subclasses.
        return normalizeValue(Math.round(((float)(trackLength-currentMargin)/(float)trackLength)*rangeValue)+minValue,false);

    }

    private int clampMargin(int margin) {
        // -42 is the sentinel the double tap passes to request the center, trackLength/2
        // truncated; any other margin is clamped to 0..trackLength.
        if (margin == -42) { // snap to the center position
             margin = (int) (trackLength * (0.5f));
        } else {
            if (margin < 0) {
                margin = 0;
            } else if (margin > trackLength) {
                    margin = trackLength;
            }
        }
        return margin;
    }

    private void initGesture() {
        gestureDetector = new GestureDetector(ControlApplication.getAppContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Recorded before the connectivity check, so the following ACTION_DOWN is
                // suppressed even when nothing is sent.
                lastTapTime = System.currentTimeMillis();
                // The snap happens only when the tracker reports availability or the device
                // connection is CONNECTED; release is reported either way.
                if (ConnectivityTracker.getInstance().isAvailable() || ConnectivityTracker.getInstance().getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED) {
                    // snap to the center position
                    int rightMargin = clampMargin(-42);
                    if (layoutParams.rightMargin != rightMargin) {
                        // The thumb moves itself only when dragging is disabled or the tracker is
                        // available; otherwise only the value is reported.
                        if (!dragEnabled || ConnectivityTracker.getInstance().isAvailable())
                            setRightMargin(rightMargin);
                        notifyValueChanged(marginToValue(rightMargin));
                    }
                }
                notifyValueReleased();
                return false;
            }
        });
        // Kept in a field so dispatchTouch can feed relayed events into this same listener.
        setOnTouchListener(touchListener = new DragTouchListener());
    }

    private void setRightMargin(int rightMargin) {
        // Nothing moves until layoutParams has been captured by setTrackBounds, onSizeChanged or
        // ACTION_DOWN.
        if (layoutParams == null )
            return;
        if (layoutParams.rightMargin != rightMargin) {
            layoutParams.rightMargin = rightMargin;
            applyRightMargin(layoutParams, rightMargin);
        }
    }

    private void notifyValueReleased() {
        if (valueListener != null) {
            valueListener.onSelected(value);
        }
    }

    private void notifyValueChanged(int aValue) {
        if (valueListener != null){
            // The listener receives the old value before the field is updated to the new one.
            valueListener.onChanged(this, value,aValue);
        }
        value = aValue;
    }


    public void setTrackBounds(int pixelTotal, int pixelRight, int pixelLeft) {
        layoutParams =  (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Travel is the total width minus both insets, e.g. 300 - 10 - 10 = 280.
        trackLength = pixelTotal-pixelRight-pixelLeft;
        updateThumbPosition(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutParams =  (ViewGroup.MarginLayoutParams) getLayoutParams();
        // Travel is the parent's width left over beside the thumb; the parent must be a View.
        trackLength = (((View) getParent()).getWidth() - w);
        updateThumbPosition(value);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            // Only trackLength is refreshed here; the thumb is not repositioned until the next
            // value, range or size change.
            trackLength= (((View) getParent()).getWidth() - getWidth());

        }
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setRange(int min, int max) {
        // min equal to max is accepted unless both are 0; the stored value is not clamped to the
        // new range, only re-placed.
        if (min > max || max == 0) {
            throw new IllegalArgumentException("configured min/max values are invalid, min:" + min + " max:" + max);
        }
        minValue = min;
        maxValue = max;
        updateThumbPosition(value);
    }


    public void setIntValue(int newValue) {
        // Normalized, clamped to min..max and placed without notifying the listener.
        newValue = normalizeValue(newValue,true);
        if (newValue < minValue)
            newValue = minValue;
        else if (newValue > maxValue)
            newValue = maxValue;
        updateThumbPosition(newValue);
        value = newValue;
    }



    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        super.setOnTouchListener(touchListener);

    }

    public void setOnValueChangeListener(SelectionListener listener) {
        valueListener = listener;
    }

    /**
     * Lets another view push its touches through the drag listener; because the source is not a
     * PanCapMoveable, only the gesture detector acts on them.
     */
    public void dispatchTouch(View callingView, MotionEvent event) {
        if (touchListener != null) {
            touchListener.onTouch(callingView, event);
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Identity hook: toRange is true when called from setIntValue and false when called from
     * marginToValue.
     */
    protected int normalizeValue(int rawValue, boolean toRange) {
        return rawValue;
    }

    private class DragTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A disabled cap resets the shared flag and consumes nothing.
            if (!isEnabled()) {
                dragging = false;
                return false;
            }
            // Every event reaches the detector first, so double taps also work on relayed events.
            gestureDetector.onTouchEvent(event);
            // events relayed from other views only feed the gesture detector
            if (!(v instanceof PanCapMoveable)) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (System.currentTimeMillis() - lastTapTime < 500) {
                        return false;
                    }
                    dragging = true;
                    layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
                    // Stores the finger position offset by the current margin, so that margin =
                    // dragStartX - rawX on move: start rawX 100 with margin 50 gives 150, and
                    // moving to rawX 130 gives margin 20, a 30 px move right.
                    dragStartX = event.getRawX() + layoutParams.rightMargin;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    dragging = true;
                    if (ConnectivityTracker.getInstance().isAvailable() || ConnectivityTracker.getInstance().getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED) {
                        // Relies on layoutParams having been captured at ACTION_DOWN.
                        int rightMarginValue = clampMargin((int) (dragStartX - event.getRawX()));
                        if (layoutParams.rightMargin != rightMarginValue) {
                            if (!dragEnabled || ConnectivityTracker.getInstance().isAvailable())
                                setRightMargin(rightMarginValue);
                            notifyValueChanged(marginToValue(rightMarginValue));
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    dragging = false;
                    notifyValueReleased();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                default:
                    // Cancel and unknown actions end the drag without reporting a release.
                    dragging = false;
                    break;
            }
            return true;
        }
    }
}
