/*
 * Reports scroll moves, including overscroll, to one optional ScrollListener along with the new
 * and previous offsets.
 */
package com.velrario.android.control.androidextended.views.system;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import app.scroll.ScrollListener;

public class ListeningScrollView extends ScrollView {

	private ScrollListener scrollListener = null;

	public ListeningScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		// Old offsets are read before super, which may move the view. A listener can therefore
		// hear of one move both from here and from onScrollChanged.
		int oldX = getScrollX(), oldY = getScrollY();
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (scrollListener != null) {
			scrollListener.onScrolled(this, scrollX, scrollY, oldX, oldY);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollListener != null) {
			scrollListener.onScrolled(this, l, t, oldl, oldt);
		}
	}

	public void setScrollViewListener(ScrollListener scrollViewListener) {
		this.scrollListener = scrollViewListener;
	}
}
