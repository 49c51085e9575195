/*
 * Moves the group assignments and group nicknames held by McaManager to and from a shared
 * preferences file, choosing the file from the demo state, AssignmentList's enabled flag and its
 * selected key. Loading applies four nicknames, then up to assignmentSlotCount inputs per group,
 * then syncs the manager's saved names and dispatches event 2. Saving clears the chosen file and
 * rewrites it when the manager needs saving or the caller forces it. The McaManager is looked up
 * in getInstance, and setContext must be called before loading or saving.
 */
package app.assignments;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import appcore.AppComponents;
import events.EventBus;
import wifi.ConnectivityTracker;

import java.util.Map;
import java.util.TreeSet;

public class PresetStore {

    private static McaManager mcaManager;

    /**
     * Computed once at class load from the backend's ALL_INPUTS index range; for example first 8
     * and last 23 give 16 slots per group.
     */
    private static final int assignmentSlotCount =
            AppComponents.getInstance().getBackend().lastIndexOf("ALL_INPUTS") + 1 -
                    AppComponents.getInstance().getBackend().firstIndexOf("ALL_INPUTS");

    /* Singleton Instance. */
    private static PresetStore instance = new PresetStore();

    private ContextWrapper context;
    private final EventBus eventBus = AppComponents.getInstance().getEventBus();
    private final ConnectivityTracker connection = ConnectivityTracker.getInstance();
    private final AssignmentList assignmentList = AssignmentList
            .getInstance();


    private PresetStore() {

    }

    private SharedPreferences getPreferences(Boolean demoMode, boolean useDefault) {
        String name = null;
        // && binds tighter than ||: an explicit true always picks the demo file, null picks it
        // only while the connection tracker is available, and false never does.
        if (demoMode != null && demoMode || connection.isAvailable() && demoMode == null) {
            name = "mgeu_android_control_app_phone_assignments_demo_mode";
        } else if (!useDefault && !assignmentList
                .isEnabled()) {
            // Outside demo, useDefault false with the list disabled selects the base file instead
            // of the selected one.
            name = "mgeu_android_control_app_phone_assignments";
        } else {
            name = assignmentList.getSelectedKey();
        }

        if (name == null) {
            throw new IllegalStateException("Properties file where to persist to is not known");
        }
        if (context == null) {
            throw new IllegalStateException("Context must be set before methods of this class can be used");
        }

        return context.getSharedPreferences(name,
                0);
    }

    /**
     * Returns the PresetStore singleton.
     *
     * @return The PresetStore singleton.
     */
    public static PresetStore getInstance() {
        synchronized (PresetStore.class) {
            // Fills the static manager on first call; the instance is reachable only through here,
            // so every load or save runs after this lookup.
            if (mcaManager == null) {
                mcaManager = AppComponents.getInstance()
                        .getEventBus()
                        .findModule(McaManager.class);
            }
        }
        return instance;
    }

    private boolean readPreferences(SharedPreferences sharedPreferences) {
        Map<String, String> map = (Map<String, String>) sharedPreferences
                .getAll();
        applyNicknames(map);
        applyAssignments(map);
        mcaManager.syncSavedNames();
        eventBus.dispatch(2);
        // True when the file held any entries, so a missing or empty file reports false even
        // though all groups were reset.
        return map.size() > 0;
    }

    private void applyAssignments(Map<String, String> map) {
        for (int i = 0; i < 4; i++) {
            mcaManager.resetGroup(i);
            /**
             * i is the group index and j the input slot index within that group,
             * which explains the two loops
             */
            if (map != null) {
                // Stops at the first missing or empty slot, so with keys 0_0, 0_1 and 0_3 only two
                // inputs are added to group 0.
                for (int j = 0; j < assignmentSlotCount; j++) {
                    String input = "mca_assignment_" + i + "_" + j;
                    input = map.get(input);
                    if (input != null && input.length() != 0) {
                        mcaManager.addInput(i, input);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    private void applyNicknames(Map<String, String> map) {
        String name = null;
        for (int i = 0; i < 4; i++) {
            if (map != null) {
                name = "mca_nickname_" + i;
                name = map.get(name);
            }
            if (map == null || name == null) {
                name = "";
            }
            mcaManager.setGroupName(i, name, true);
        }
    }

    private void writeAssignments(SharedPreferences.Editor editor) {
        String name = null;
        for (int i = 0; i < 4; i++) {
            name = "mca_nickname_" + i;
            editor.putString(name, mcaManager.getGroupName(i));
            TreeSet<String> inputs = mcaManager.getInputs(i);
            if (inputs != null) {
                int j = 0;
                // Inputs are written in the TreeSet's sorted order with j counting from 0 without
                // gaps, matching the reader's stop at the first missing slot.
                for (String input : inputs) {
                    name = "mca_assignment_" + i + "_" + j;
                    editor.putString(name, input);
                    j++;
                }
            }
        }
    }

    public boolean loadPreferences(Boolean demoMode, boolean useDefault) {
        if (context == null) {
            throw new IllegalStateException("Context must be set before methods of this class can be used");
        }
        return readPreferences(getPreferences(demoMode, useDefault));
    }

    public boolean loadCurrentPreferences(boolean useDefault) {
        return loadPreferences(null, useDefault);
    }

    public void savePreferences(boolean forceSave, Boolean demoMode, boolean useDefault) {
        if (mcaManager.needsSave() || forceSave) {
            SharedPreferences.Editor editor = getPreferences(demoMode, useDefault).edit();
            // Clearing first removes slots left from a longer earlier list that the rewrite would
            // not overwrite.
            editor.clear();
            writeAssignments(editor);
            if (editor.commit()) {
                mcaManager.syncSavedNames();
            } else {
                onSaveFailed();
            }
        }
    }


    private void onSaveFailed() {

    }

    public void setContext(ContextWrapper context) {
        this.context = context;
    }


}
