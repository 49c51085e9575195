package ui;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import app.pager.FragmentHost;
import appcore.AppComponents;

/**
 * Tries to generalize controlling of views in a tree. View controller is meant
 * to be bound with a single view tree. In case view tree constantly changes this
 * is a piece of cake to use, but it must not be used that way unless changing of 
 * view tree is really a requirement.
 * <p/>
 * ViewController works closely with PresenterRegistry and ItemPresenter. ViewController works a container of related UI items for PresenterRegistry. 
 * There is a 1:n relationship between ViewController and PresenterRegistry.
 *
 */
public abstract class ViewController {

    protected Activity activity;
    protected View view;
    /**
     * Keyed by enum ordinal, so keys from different enums with the same ordinal share one slot,
     * and a later putView with that ordinal replaces the earlier view.
     */
    private final SparseArray<View> views = new SparseArray<View>();
    protected boolean attached = false;
	private final int containerId;

    /**
     * Constructor for unique ViewControllers (only once instantiated)
     */
    protected ViewController() {
        // -1 marks a unique controller. PresenterRegistry treats a negative id as "any container",
        // so this controller is found only through the class lookup.
        this.containerId = -1;
    }

    /**
     * Constructor for cloneable ViewControllers (may be instantiated multiple times)
     *
     * @param containerId
     */
    protected ViewController(int containerId) {
        this.containerId = containerId;
    }

    /**
     * Binding is needed to be applied than there is a view tree that must be controlled. It is
     * done in order to make things independent from used view tree.
     *
     * @param activity
     * @param view
     */
    public void bind(Activity activity, View view) {
        this.activity = activity;
        this.view = view;

        //clean out previous known views
        views.clear();
        // Runs after the old views are cleared, so only views from the new tree are stored. The
        // presenter registry is told last, once initViews has filled the views.
        initViews();

        AppComponents.getInstance().getPresenterRegistry().onControllerAdded(this);
    }

    /**
     * Core of the view controller where all the stuff is initialized before initiating actual view controlling.
     */
    public abstract void initViews();

    /**
     * Simply stores view of an element inside bound view tree. Used to simplify calls to certain
     * elements within the view.
     *
     * @param key  key
     * @param view view to store
     */
    protected void putView(Enum<?> key, View view) {
        views.append(key.ordinal(), view);
    }

    /**
     * Finds views.
     *
     * @param keys
     * @return array of views, null-element array if not found
     */
    public View[] findViews(Enum<?>... keys) {
        View[] result = new View[keys.length];
        for (int i = 0; i < keys.length; i++) {
            result[i] = (views.get(keys[i].ordinal()));
        }
        return result;
    }

    /**
     * Returns true in case view with given key has been already stored.
     *
     * @param key the view key
     * @return true of false
     */
    public boolean hasView(int key) {
        // True only when key is less than the number of stored views and a view is stored under
        // it. ItemPresenter.show uses key 0 to check that the tree is loaded.
        return (views.size() >= key + 1 && views.get(key) != null);
    }

    public void unbind() {
        this.activity = null;
        this.view = null;

        //clean out previous known views
        views.clear();
    }

    public void attach() {
        AppComponents.getInstance().getPresenterRegistry().showPresenters(this);
        // Set after presenters are shown, so updateVisiblePresenters skips this controller while
        // showPresenters runs.
        attached = true;
    }

    public void detach() {
        AppComponents.getInstance().getPresenterRegistry().hidePresenters(this);
        attached = false;
    }

    public FragmentHost getHostActivity() {
        // The bound activity comes first, then the view's context. Returns null when neither is
        // bound. The cast throws if the object is not a FragmentHost.
        FragmentHost hostActivity = (FragmentHost) this.activity;
        if(hostActivity == null) {
            if(this.view != null) {
                hostActivity = (FragmentHost) this.view.getContext();
            }
        }
        return hostActivity;
    }

	public int getContainerId() {
		return containerId;
	}

}
