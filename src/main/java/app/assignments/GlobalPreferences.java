/*
 * Loads and saves the list of stored presets kept in the app's global shared preferences and hands
 * it to AssignmentList. loadPresetList reads the stored id list, keeps each id whose own
 * preferences file has a nonempty preset_name, adds the no-preset entry, remembers the last kept
 * id and replaces AssignmentList's entries. savePresetList writes the current entry keys back only
 * while the dirty flag is set. setContext must be called first; both methods throw
 * IllegalStateException otherwise.
 */
package app.assignments;

import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.velrario.android.control.app.xairq.R;

import app.util.Texts;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class GlobalPreferences {

    /* Singleton Instance. */
    private static GlobalPreferences instance = new GlobalPreferences();
    private final AssignmentList assignmentList = AssignmentList
            .getInstance();
    private ContextWrapper context;
    private boolean dirty = false;

    /**
     * Static and reset to -1 whenever an instance is constructed; loadPresetList overwrites it
     * with the last named id, or 0.
     */
    private static int lastPresetId = -1;

    private GlobalPreferences() {
        lastPresetId = -1;
    }

    /**
     * Returns the GlobalPreferences singleton.
     *
     * @return The GlobalPreferences singleton.
     */
    public static GlobalPreferences getInstance() {
        synchronized (GlobalPreferences.class) {
            if (instance == null) {
                instance = new GlobalPreferences();
            }
        }
        return instance;
    }

    public void loadPresetList() {
        String lastId = "0";
        if (context == null) {
            throw new IllegalStateException("Context must be set before methods of this class can be used");
        }
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(
                        "mgeu_android_control_app_phone_xair_global_preferences",
                        0);

        // A TreeMap orders keys as strings: the no-preset key is a prefix of every preset key, so
        // it sorts first and gets index 0, and id 10 sorts before id 2.
        Map<String, String> entries = new TreeMap<String, String>();
        // insert the "none" option for no preset
        entries.put("mgeu_android_control_app_phone_assignments",
                context.getResources().getString(
                        R.string.preference_mca_preset_selection_dialog_first_list_entry_no_preset_label));
        if (sharedPreferences.contains("assignment_file_ids")) {
            // For example, ids 3 and 5 with named files leave lastId "5". If no preset has
            // a name, "" fails to parse and the index becomes 0. Without stored ids it stays "0".
            lastId = "";
            List<String> keyList = Texts.parseNumberList(sharedPreferences.getString("assignment_file_ids",
                    "[]"), 8);
            for (String elem : keyList) {
                String presetPreferencesFileName = "mgeu_android_control_app_phone_assignments_" + elem;
                String presetName = context
                        .getSharedPreferences(
                                presetPreferencesFileName,
                                0)
                        .getString("preset_name", "");
                // Ids whose file has no name, or an empty one, are left out of the list and do not
                // update lastId.
                if (presetName.length() > 0) {
                    entries.put(presetPreferencesFileName, presetName);
                    lastId = elem;
                }
            }
        }
        try {
            lastPresetId = Integer.parseInt(lastId);
        } catch (NumberFormatException nfe) {
            lastPresetId = 0;
        }
        assignmentList.setEntries(entries);
    }

    public void savePresetList() {
        String keyString;
        if (context == null) {
            throw new IllegalStateException("Context must be set before methods of this class can be used");
        }
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(
                        "mgeu_android_control_app_phone_xair_global_preferences",
                        0);
        // Skips writing unless marked dirty, and clears the flag once commit has been called.
        if (dirty) {
            keyString = Texts.joinKeys(
                    assignmentList.getEntries(), 8);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("assignment_file_ids",
                    keyString);
            editor.commit();
            dirty = false;
        }

    }

    public void setContext(ContextWrapper context) {
        this.context = context;
    }

}
