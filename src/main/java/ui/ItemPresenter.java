package ui;

import android.content.Context;
import android.util.Pair;

import app.pager.FragmentHost;
import appcore.AppComponents;
import choice.WidgetController;
import dialogs.UiAction;
import dialogs.UiThreadRunner;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Helps managing a set of UI items on a UI item container. For example helps handling
 * 6 input channels that are controlled with 6 mixer strips, where each strip is composed from a name pad and two buttons.
 * Heavily relies on ViewController, since binds Enums defined is container to actual
 * widget instances. 1 ViewController may be referenced by 1..n ItemPresenters. 
 *
 */
public abstract class ItemPresenter implements UiAction {

    protected UiThreadRunner dispatcher = new UiThreadRunner();
    private ViewController viewController;
    protected AppComponents app = AppComponents.getInstance();
    /**
     * Each widget controller maps to its ordered view keys. Binding the same controller again
     * replaces its keys.
     */
    private final Map<WidgetController, Enum<?>[]> bindings = new HashMap<WidgetController, Enum<?>[]>();
    private boolean visible = false;
	protected final int containerId;


    protected ItemPresenter() {
        this.containerId = -1;
    }

    protected ItemPresenter(int containerId) {
        this.containerId = containerId;
    }

    public synchronized void show() {
        // Needs a view controller with a view stored under key 0, which
        // PresenterRegistry.showPresenters sets just before calling this.
        if (viewController == null
                || !viewController.hasView(0)
                ) {
            throw new IllegalStateException("ContextViewTree is not loaded, while referencing UiItemContainer is requested to become visible. First load view tree, then make container visible");
        }

        Map<WidgetController, Object[]> statesMap = new HashMap<WidgetController, Object[]>();
        //bind new widgets and subscribe them in the data model
        for (Map.Entry<WidgetController, Enum<?>[]> e : bindings.entrySet()) {
            WidgetController w = e.getKey();
            // Per widget the order is: bind views, compute changes, subscribe to the data model,
            // show, then snapshot values. The snapshots go to onRun on the UI thread.
            w.bindViews(viewController.findViews(e.getValue()));
            w.getChangeList(false, false);
            app.getDataModel().subscribe(w, w.getNames());
            w.show();
            statesMap.put(w, w.getValues());
        }

        //kick off refresh on UI thread
        //UI actions will now receive values on update.
        dispatcher.runOnUi(this, getHostActivity().getActivity(), null, null, -1, statesMap);
    }

    /**
     * Use this sparingly, in case you know this is the first time this presenter is set up
     */
    public void setViewController(ViewController viewController) {
        this.viewController = viewController;
        onViewControllerSet(viewController);
    }

    protected void onViewControllerSet(ViewController viewController){
        //Hook method
    }

    public boolean hasBindings() {
        return bindings.size() > 0;
    }

    /**
     * viewEnum always comes first. For example, bind(A, w, B, C) stores [A, B, C], and findViews
     * returns the views in that order.
     */
    protected void bind(Enum<?> viewEnum, WidgetController controller, Enum<?>... additionalViewEnums) {
        Enum<?>[] allViewEnums;
        if (additionalViewEnums != null && additionalViewEnums.length > 0){
            allViewEnums = new Enum<?>[1 + additionalViewEnums.length];
            allViewEnums[0] = viewEnum;
            for (int i = 0; i < additionalViewEnums.length; i++) {
                allViewEnums[i + 1] = additionalViewEnums[i];
            }
        } else {
            allViewEnums = new Enum<?> [] { viewEnum };
        }
        bindings.put(controller, allViewEnums);
    }

    public void hideItems() {
        // Cleared first so the registry stops pushing updates to these widgets while they are
        // released.
        visible = false;
        for (Map.Entry<WidgetController, Enum<?>[]> e : bindings.entrySet()) {
            WidgetController w = e.getKey();
            app.getDataModel().unsubscribe(w, w.getNames());
            w.hide();
            // Bindings are kept after release, so a later show rebinds the same controllers.
            w.release();
        }
    }

    public void flushItems() {
        for (Iterator<WidgetController> it = bindings.keySet().iterator(); it.hasNext(); ) {
            WidgetController w = it.next();
            List<Pair<String, Boolean>> pairs = w.getChangeList(true, true);
            // postRefresh runs only for widgets whose getChangeList returns a non-empty list.
            if (pairs != null && pairs.size() > 0) {
                w.postRefresh();
            }
        }
    }

    public void updateItems(int... indices) {
        final Iterator<WidgetController> iterator = bindings.keySet().iterator();
        while (iterator.hasNext()) {
            WidgetController w = iterator.next();
            List<Pair<String, Boolean>> pairs = w.getChangeList(true, true);
            // When indices is null or empty every widget is updated. Otherwise only widgets with a
            // non-empty pairs list are updated.
            if ((pairs != null && pairs.size() > 0) || (indices == null || indices.length == 0))
                w.postRefresh(indices);
        }
    }

    @Override
    public synchronized void onRun(Context context, int action, Object... params) {
        // Only a Map in params[0] is used. visible is set true even when no map was passed.
        if (params != null && params[0] instanceof Map) {
            Set<Entry<WidgetController, Object[]>> elements = ((Map<WidgetController, Object[]>) params[0]).entrySet();
            for (Entry<WidgetController, Object[]> e : elements) {
                e.getKey().refresh(e.getValue());
            }
        }
        visible = true;
    }

    public abstract void initItems();

    public boolean isVisible() {
        return visible;
    }

    protected FragmentHost getHostActivity() {
        if(viewController == null){
            return null;
        }
        return viewController.getHostActivity();

    }
}
