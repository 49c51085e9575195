/*
 * Drives a pager's pages as fragments through one FragmentTransaction per pager update.
 * startUpdate checks the container. instantiateItem and destroyItem queue attach, add or detach on
 * a transaction that they open on demand. finishUpdate commits that transaction and runs it at
 * once. Detached fragments stay in the manager under their tag, so showing a position again
 * re-attaches the same fragment.
 */
package transition;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter whose pages are fragments of a PageManager. A page is added under the tag
 * "android:switcher:<pager id>:<position>", so a page the manager restored after recreation is
 * found again and re-attached instead of added twice. Pages leaving the pager are detached, not
 * removed.
 */
public abstract class PageAdapter extends PagerAdapter {

	private final PageManager manager;
	/**
	 * Open from the first instantiateItem or destroyItem call of an update until finishUpdate, and
	 * null at all other times.
	 */
	private FragmentTransaction transaction = null;

	public PageAdapter(PageManager manager) {
		this.manager = manager;
	}

	/**
	 * The fragment for a position that the manager does not hold yet.
	 */
	public abstract PageFragment getItem(int position);

	@Override
	public void startUpdate(ViewGroup container) {
		// The container id goes into both the fragment tag and the add target, so a pager without
		// an id cannot be paged.
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = manager.beginTransaction();
		}
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = manager.findByTag(tag);
		if (fragment != null) {
			transaction.attach(fragment);
		} else {
			fragment = getItem(position);
			transaction.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null) {
			transaction = manager.beginTransaction();
		}
		transaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			// The transaction runs synchronously here, so added fragments have their views before
			// the pager asks isViewFromObject, which compares getView.
			manager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
