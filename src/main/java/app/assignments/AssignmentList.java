/*
 * Holds the preset list as a key-to-name map, plus the selected key and index, an enabled flag and
 * a version counter, in one shared instance. Changes made through setEntries, setEnabled and
 * select are announced on the event bus. Index lookups walk the map's key iteration order, so
 * positions only match what a caller sees if the map keeps a stable order.
 */
package app.assignments;

import appcore.AppComponents;
import events.EventBus;
import wifi.ConnectivityTracker;

import java.util.Map;
import java.util.Set;

public class AssignmentList {


    /* Singleton Instance. */
    private static AssignmentList instance = new AssignmentList();

    EventBus eventBus = AppComponents.getInstance().getEventBus();
    private Map<String, String> entries;
    /**
     * Starts on the base preset key; isNonDefaultSelection compares against the same string.
     */
    private volatile String selectedKey = "mgeu_android_control_app_phone_assignments";
    private volatile int selectedIndex = 0;
    private boolean enabled = true;
    private int version = 0;

    private AssignmentList() {
    }

    /**
     * Returns the AssignmentList singleton.
     *
     * @return The AssignmentList singleton.
     */
    public static AssignmentList getInstance() {
        synchronized (AssignmentList.class) {
            if (instance == null) {
                instance = new AssignmentList();
            }
        }
        return instance;
    }


    /**
     * Returns the key's position in iteration order, or -1 when it is absent; select stores that
     * -1 as the index.
     */
    private int indexOf(String key) {
        int i = 0;
        Set<String> keys = entries.keySet();
        for (String candidate : keys) {
            if (candidate.equals(key)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    public int size() {
        return entries.size();
    }

    /**
     * Returns the first key whose position is at least index, so a negative index yields the first
     * key, while an index at or past size throws.
     */
    public String keyAt(int index) {
        Set<String> keys = entries.keySet();
        int i = 0;
        for (String candidate : keys) {
            if (i >= index) {
                return candidate;
            }
            i++;
        }
        throw new IllegalStateException("selected list entry does not exist in backing data");
    }

    public Map<String, String> getEntries() {
        return entries;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedKey() {
        return selectedKey;
    }

    public String getSelectedName() {
        return entries.get(selectedKey);
    }

    public int getVersion() {
        return version;
    }

    /**
     * Increments version before dispatching it, so listeners get a count that grows by one per
     * replacement, starting at 1.
     */
    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
        eventBus.dispatch(5, ++version);
    }

    /**
     * Savable only for a non-default selection while the tracker reports not available, the state
     * PresetStore treats as non-demo.
     */
    public boolean isSelectedPresetSavable() {
        return isNonDefaultSelection() && !ConnectivityTracker.getInstance().isAvailable();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isNonDefaultSelection() {
        return !"mgeu_android_control_app_phone_assignments".equals(selectedKey);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        eventBus.dispatch(4);
    }

    public void select(String key, int index) {
        if (index == -1) {
            selectedIndex = indexOf(key);
        }
        else{
            selectedIndex = index;
        }
        selectedKey = key;
        eventBus.dispatch(4);
    }

}
