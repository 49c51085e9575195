/*
 * Stands in for androidx.viewpager.widget.PagerAdapter (AndroidX viewpager), which is not served
 * here. Only the members the app's ViewPager stand-in and page adapter use.
 */
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a ViewPager. The pager calls startUpdate, then instantiateItem /
 * destroyItem per page, then finishUpdate; the object a page is instantiated as is matched to
 * its view with isViewFromObject.
 */
public abstract class PagerAdapter {

	public abstract int getCount();

	public void startUpdate(ViewGroup container) {
	}

	public abstract Object instantiateItem(ViewGroup container, int position);

	public abstract void destroyItem(ViewGroup container, int position, Object object);

	public void finishUpdate(ViewGroup container) {
	}

	public abstract boolean isViewFromObject(View view, Object object);
}
