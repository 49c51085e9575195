package com.velrario.android.control.androidextended.views.system;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import ui.touch.HoldTouchListener;

/**
 * A view pager which intercepts mainly horizontal moves from its children.
 */
public class SmartTouchDispatchingViewPager extends ViewPager {
	private static float horizontalSlop = 20f;
	private static float verticalSlop = 20f;

	private float downX;
	private float downY;

	public SmartTouchDispatchingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// The pager still sees every event, so its own drag tracking stays current.
		super.onInterceptTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return false;

		case MotionEvent.ACTION_MOVE:
			final float absX = Math.abs(event.getX() - downX);
			final float absY = Math.abs(event.getY() - downY);
			// Slops are in raw pixels. Only a mostly horizontal move is taken, and children then
			// receive ACTION_CANCEL.
			if (absX > horizontalSlop && absY <= verticalSlop) {
				downX = 0;
				downY = 0;
				// Held controls are released before the pager claims the gesture.
				HoldTouchListener.releaseAll();
				return true;
			}
			return false;

		// A second finger keeps the first finger's origin.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			return false;

		// UP and CANCEL reset the origin to 0,0.
		default:
			downX = 0;
			downY = 0;
			return false;
		}
	}
}
