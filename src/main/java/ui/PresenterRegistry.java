package ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * UiItemPresenters may control different items on different screens -> this is put to code by leveraging on Java interfaces to narrow down capabilities of project modules depending on context needs
 */
public abstract class PresenterRegistry {

    /**
     * Holds relation between view containers and list of their respective controllers.
     */
    private final Map<ViewController, List<ItemPresenter>> presenters = new HashMap<ViewController, List<ItemPresenter>>();

    /**
     * Registers presenter into this registry
     */
    public abstract void setup();

    /**
     * Hook called from ViewController.bind after initViews.
     */
    public void onControllerAdded(ViewController controller) {
        //DO NOTHING BY DEFAULT
    }

    /**
     * Returns view controller by class
     *
     * @param cls class of searched for controller
     * @return instance in case such controller has been registered, null otherwise
     */
    public final ViewController findViewController(Class<? extends ViewController> cls) {
        // -1 matches any container id, so this returns the first controller of that exact class in
        // HashMap iteration order.
        return findViewControllerById(cls, -1);
    }

    /**
     * Returns view controller by class and id (saving - works only in case 1:n)
     *
     * @param cls class of searched for controller
     * @param id  id
     * @return instance in case such controller has been registered, null otherwise
     */
    public final ViewController findViewControllerById(Class<? extends ViewController> cls, int id) {
        for (ViewController viewController : presenters.keySet()) {
            // The class must match exactly; a subclass instance does not match cls.
            if (viewController.getClass().equals(cls)
                    && (id < 0 || id == viewController.getContainerId())

                    ) {
                return viewController;
            }
        }
        return null;
    }

    protected final boolean hasControllers() {
        return presenters.size() > 0;
    }

    /**
     * Pushes items that its containers currently has visible on UI
     *
     * @param indices
     */
    public void updateVisiblePresenters(int... indices) {
        Iterator<Entry<ViewController, List<ItemPresenter>>> iterator = presenters.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<ViewController, List<ItemPresenter>> e = iterator.next();
            // Only attached controllers and presenters that are visible receive updates.
            if (e.getKey().attached) {
                for (ItemPresenter i : e.getValue()) {
                    if (i.isVisible()) {
                        i.updateItems(indices);
                    }
                }
            }
        }
    }


    public final void register(ViewController viewController, ItemPresenter... presenters) {
        List<ItemPresenter> presenterList = new ArrayList<ItemPresenter>();
        for (ItemPresenter uiItemPresenter : presenters) {

            // initItems runs only for presenters without bindings, so a presenter registered again
            // keeps its first bindings.
            if (!uiItemPresenter.hasBindings()) {
                uiItemPresenter.initItems();
            }

            presenterList.add(uiItemPresenter);
        }

        // Registering the same controller again replaces its whole presenter list.
        this.presenters.put(viewController, presenterList);

    }

    public void flushPresenters() {
        Iterator<Entry<ViewController, List<ItemPresenter>>> iterator = presenters.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<ViewController, List<ItemPresenter>> e = iterator.next();
            if (e.getKey().attached) {
                for (ItemPresenter i : e.getValue()) {
                    if (i.isVisible()) {
                        i.flushItems();
                    }
                }
            }
        }
    }

    public void showPresenters(ViewController viewController) {
        List<ItemPresenter> presenterList = presenters.get(viewController);
        if (presenterList != null) {
            for (ItemPresenter p : presenterList) {
                // Set before show, which throws without a view controller.
                p.setViewController(viewController);
                p.show();
            }
        }
    }

    public void hidePresenters(ViewController viewController) {
        List<ItemPresenter> presenterList = presenters.get(viewController);
        if (presenterList != null) {
            for (ItemPresenter p : presenterList) {
                // Cleared before hideItems, which does not use the view controller.
                p.setViewController(null);
                p.hideItems();
            }
        }
    }
}
