/*
 * Keeps process-wide screen metrics and named bucket layouts as static state and persists both to
 * SharedPreferences. updateScreenSize records the raw pixel size for one orientation, measuring
 * the default display when no size is given, and derives the dp figures read by the getters,
 * getSizeKey and dpToPx. The portrait flag picks which orientation the getCurrent getters use.
 * loadMetrics and saveMetrics move the current figures and density to and from preferences, while
 * registerLayout, saveLayouts and loadLayouts store six ints per layout under keys built from the
 * layout id. No method here takes a lock.
 */
package appcore;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import layout.BucketContainer;

public class RuntimeConfig {

    /**
     * Sorted by id, so saving, loading and describeLayouts visit the layouts in key order.
     */
    public static TreeMap<String, BucketContainer> layouts = new TreeMap<>();
    private static boolean portrait;
    /**
     * Becomes true after the first saveLayouts; from then on registerLayout computes buckets at
     * once.
     */
    private static boolean saved = false;
    /**
     * Gates applyCompatibilityWidth; updateScreenSize clears it.
     */
    private static boolean compatibilityMode = false;
    /**
     * The screen fields hold the measured or reported size for each orientation. The current
     * fields below are derived from them, and they are what the getters and saveMetrics use.
     */
    private static int screenPortraitWidthDp = 0;
    private static int screenPortraitHeightDp = 0;
    private static int screenLandscapeWidthDp = 0;
    private static int screenLandscapeHeightDp = 0;
    /**
     * Pixels per dp. It stays 0 until measureScreen or loadMetrics sets it, and every dp figure
     * divides by it.
     */
    private static float density = 0.0f;
    private static int screenPortraitWidthPx = 0;
    private static int screenPortraitHeightPx = 0;
    private static int screenLandscapeWidthPx = 0;
    private static int screenLandscapeHeightPx = 0;
    private static int currentPortraitWidthPx = 0;
    private static int currentPortraitHeightPx = 0;
    private static int currentLandscapeWidthPx = 0;
    private static int currentLandscapeHeightPx = 0;
    private static int currentPortraitWidthDp = 0;
    private static int currentPortraitHeightDp = 0;
    private static int currentLandscapeWidthDp = 0;
    private static int currentLandscapeHeightDp = 0;

    /**
     * Acts only in compatibility mode: copies the dialog window's attributes and replaces just the
     * width with the current orientation's pixel width.
     */
    public static void applyCompatibilityWidth(Dialog dialog) {
        if (compatibilityMode) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = getCurrentWidthPx();
            dialog.getWindow().setAttributes(params);
        }
    }

    public static void saveLayouts(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        Set<Map.Entry<String, BucketContainer>> entries = layouts.entrySet();
        for (Map.Entry<String, BucketContainer> entry : entries) {
            // Buckets are recomputed before they are read, so the stored values match the layout's
            // state at save time; getAllBuckets must return at least six entries.
            entry.getValue().computeBuckets();
            int[] buckets = entry.getValue().getAllBuckets();
            for (int floor = 0; floor < 6; floor++) {
                // Writes one int per index under the id plus a suffix, so a layout "main" writes
                // main_0 through main_5; loadLayouts reads the same keys.
                editor.putInt(entry.getKey() + "_" + floor, buckets[floor]);
            }
        }
        editor.commit();
        saved = true;
    }

    /**
     * Sets the stored compatibility preferences to their current values:
     *   compatibility mode, force and exceed off, width 295, height 560,
     *   force min width 240, force min height 300.
     *
     * @return whether any change was made
     */
    public static boolean migrateCompatibilityPrefs(SharedPreferences prefs) {
        // Absent keys read as on for the flags and 0 for the sizes. A store with none of these
        // keys therefore differs on every check and gets all seven values written.
        boolean compatibilityMode = prefs.getBoolean("runtimeconfiguration_compatibilitymode_on", true);
        boolean compatibilityModeForce = prefs.getBoolean("runtimeconfiguration_compatibilitymode_force", true);
        boolean compatibilityModeExceed = prefs.getBoolean("runtimeconfiguration_compatibilitymode_exceed", true);
        int compatibilityModeMinWidth = prefs.getInt("runtimeconfiguration_compatibilitymode_width", 0);
        int compatibilityModeMinHeight = prefs.getInt("runtimeconfiguration_compatibilitymode_height", 0);
        int compatibilityModeForceMinWidth = prefs.getInt("runtimeconfiguration_compatibilitymode_force_min_width", 0);
        int compatibilityModeForceMinHeight = prefs.getInt("runtimeconfiguration_compatibilitymode_force_min_height", 0);

        boolean changed = false;
        SharedPreferences.Editor editor = prefs.edit();

        if (compatibilityMode) {
            editor.putBoolean("runtimeconfiguration_compatibilitymode_on", false);
            changed = true;
        }
        if (compatibilityModeForce) {
            editor.putBoolean("runtimeconfiguration_compatibilitymode_force", false);
            changed = true;
        }
        if (compatibilityModeExceed) {
            editor.putBoolean("runtimeconfiguration_compatibilitymode_exceed", false);
            changed = true;
        }
        if (compatibilityModeMinWidth != 295) {
            editor.putInt("runtimeconfiguration_compatibilitymode_width", 295);
            changed = true;
        }
        if (compatibilityModeMinHeight != 560) {
            editor.putInt("runtimeconfiguration_compatibilitymode_height", 560);
            changed = true;
        }
        if (compatibilityModeForceMinWidth != 240) {
            editor.putInt("runtimeconfiguration_compatibilitymode_force_min_width", 240);
            changed = true;
        }
        if (compatibilityModeForceMinHeight != 300) {
            editor.putInt("runtimeconfiguration_compatibilitymode_force_min_height", 300);
            changed = true;
        }

        // Nothing is written when every stored value already matches, so a second call returns
        // false.
        if (changed) {
            editor.commit();
        }

        return changed;
    }

    /**
     * Reads the default display's metrics and stores the pixel size only for the given
     * orientation. It then recomputes all four screen dp values with the new density, and an
     * orientation never measured keeps 0 px and so 0 dp. For example, 1080 by 1920 px at density
     * 2.625 gives 411 by 731 dp, because the casts truncate.
     */
    private static void measureScreen(Resources res, WindowManager windowManager, boolean portrait) {
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if (portrait) {
            screenPortraitWidthPx = metrics.widthPixels;
            screenPortraitHeightPx = metrics.heightPixels;
        } else {
            screenLandscapeWidthPx = metrics.widthPixels;
            screenLandscapeHeightPx = metrics.heightPixels;
        }
        density = metrics.density;

        screenPortraitWidthDp = (int) (screenPortraitWidthPx / density);
        screenPortraitHeightDp = (int) (screenPortraitHeightPx / density);
        screenLandscapeWidthDp = (int) (screenLandscapeWidthPx / density);
        screenLandscapeHeightDp = (int) (screenLandscapeHeightPx / density);
    }

    /**
     * Joins each layout's formatBuckets(".") output in key order, with delim only between entries.
     * No layouts give an empty string; two layouts give the first, then delim, then the second.
     */
    public static String describeLayouts(String delim) {
        String layoutInfo = "";
        for (BucketContainer layout : layouts.values()) {
            if (layoutInfo.length() > 0) {
                layoutInfo += delim;
            }
            layoutInfo += layout.formatBuckets(".");
        }
        return layoutInfo;
    }

    public static float getDensity() {
        return density;
    }

    public static int getCurrentHeightPx() {
        if (portrait) {
            return currentPortraitHeightPx;
        } else {
            return currentLandscapeHeightPx;
        }
    }

    public static int getCurrentWidthPx() {
        if (portrait) {
            return currentPortraitWidthPx;
        } else {
            return currentLandscapeWidthPx;
        }
    }

    /**
     * Takes the orientation as an argument instead of reading the stored flag, so the current dp
     * height of either orientation can be asked for.
     */
    public static int getHeightDp(boolean portrait) {
        if (portrait) {
            return currentPortraitHeightDp;
        } else {
            return currentLandscapeHeightDp;
        }
    }

    public static int getWidthDp(boolean portrait) {
        if (portrait) {
            return currentPortraitWidthDp;
        } else {
            return currentLandscapeWidthDp;
        }
    }

    /**
     * Rounds to the nearest pixel, so 48 dp at density 2.625 gives 126. While density is still 0,
     * every result is 0.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    public static BucketContainer getLayout(String id) {
        if (layouts == null) {
            return null;
        }
        return layouts.get(id);
    }

    /**
     * Builds width, an orientation letter and height from the current figures, such as 411P731 for
     * portrait dp or 1920L1080 for landscape px; the letter keeps the keys of the two orientations
     * distinct.
     */
    public static String getSizeKey(boolean dp, boolean portrait) {
        if (dp) {
            if (portrait) {
                return currentPortraitWidthDp + "P" + currentPortraitHeightDp;
            } else {
                return currentLandscapeWidthDp + "L" + currentLandscapeHeightDp;
            }
        } else {
            if (portrait) {
                return currentPortraitWidthPx + "P" + currentPortraitHeightPx;
            } else {
                return currentLandscapeWidthPx + "L" + currentLandscapeHeightPx;
            }
        }
    }

    /**
     * Records a size for one orientation and rebuilds the current figures. A width or height below
     * 1 means no size was reported: the display is measured if that orientation's screen dp is
     * still 0, and otherwise its dp is recomputed from the stored pixels. A real size replaces the
     * stored pixels directly. Density must be set first, since each dp value divides by it.
     */
    public static void updateScreenSize(Resources res, WindowManager windowManager, int width, int height, boolean portrait) {
        RuntimeConfig.portrait = portrait;

        if (width < 1 || height < 1) {
            if (portrait && (screenPortraitHeightDp == 0 || screenPortraitWidthDp == 0)) {
                measureScreen(res, windowManager, portrait);
            } else if (!portrait && (screenLandscapeHeightDp == 0 || screenLandscapeWidthDp == 0)) {
                measureScreen(res, windowManager, portrait);
            } else if (portrait) {
                screenPortraitWidthDp = (int) (screenPortraitWidthPx / density);
                screenPortraitHeightDp = (int) (screenPortraitHeightPx / density);
            } else {
                screenLandscapeWidthDp = (int) (screenLandscapeWidthPx / density);
                screenLandscapeHeightDp = (int) (screenLandscapeHeightPx / density);
            }
        } else {
            if (portrait) {
                screenPortraitWidthPx = width;
                screenPortraitHeightPx = height;
                screenPortraitWidthDp = (int) (width / density);
                screenPortraitHeightDp = (int) (height / density);
            } else {
                screenLandscapeWidthPx = width;
                screenLandscapeHeightPx = height;
                screenLandscapeWidthDp = (int) (width / density);
                screenLandscapeHeightDp = (int) (height / density);
            }
        }
        int basisWidth;
        int basisHeight;
        if (portrait) {
            basisWidth = screenPortraitWidthPx;
            basisHeight = screenPortraitHeightPx;
        } else {
            basisWidth = screenLandscapeWidthPx;
            basisHeight = screenLandscapeHeightPx;
        }

        // Compatibility mode is switched off
        compatibilityMode = false;

        // Only the given orientation's current pixels change, and the other keeps its earlier
        // value, yet all four current dp values are recomputed from the current density.
        if (portrait) {
            currentPortraitWidthPx = basisWidth;
            currentPortraitHeightPx = basisHeight;
        } else {
            currentLandscapeWidthPx = basisWidth;
            currentLandscapeHeightPx = basisHeight;
        }

        currentPortraitWidthDp = (int) (currentPortraitWidthPx / density);
        currentPortraitHeightDp = (int) (currentPortraitHeightPx / density);
        currentLandscapeWidthDp = (int) (currentLandscapeWidthPx / density);
        currentLandscapeHeightDp = (int) (currentLandscapeHeightPx / density);
}

    public static boolean isPortrait() {
        return portrait;
    }

    public static boolean isCompatibilityMode() {
        return compatibilityMode;
    }

    /**
     * Stores only the current figures and the density, not the screen figures or the portrait
     * flag; loadMetrics reads the same eight keys plus density.
     */
    public static void saveMetrics(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("runtimeconfiguration_pwpx", currentPortraitWidthPx);
        editor.putInt("runtimeconfiguration_pwdp", currentPortraitWidthDp);
        editor.putInt("runtimeconfiguration_phpx", currentPortraitHeightPx);
        editor.putInt("runtimeconfiguration_phdp", currentPortraitHeightDp);
        editor.putInt("runtimeconfiguration_lwpx", currentLandscapeWidthPx);
        editor.putInt("runtimeconfiguration_lwdp", currentLandscapeWidthDp);
        editor.putInt("runtimeconfiguration_lhpx", currentLandscapeHeightPx);
        editor.putInt("runtimeconfiguration_lhdp", currentLandscapeHeightDp);
        editor.putFloat("runtimeconfiguration_density", density);
        editor.commit();
    }

    /**
     * Replaces any layout with the same id. Before the first save, buckets are not computed here.
     */
    public static void registerLayout(String id, BucketContainer layout) {
        layouts.put(id, layout);
        if (saved) {
            layout.computeBuckets();
        }
    }

    /**
     * Missing keys give 0 for sizes and 1.0 for density, so dpToPx returns the dp value unchanged
     * until real metrics have been saved.
     */
    public static void loadMetrics(SharedPreferences prefs) {
        currentPortraitWidthPx = prefs.getInt("runtimeconfiguration_pwpx", 0);
        currentPortraitWidthDp = prefs.getInt("runtimeconfiguration_pwdp", 0);
        currentPortraitHeightPx = prefs.getInt("runtimeconfiguration_phpx", 0);
        currentPortraitHeightDp = prefs.getInt("runtimeconfiguration_phdp", 0);
        currentLandscapeWidthPx = prefs.getInt("runtimeconfiguration_lwpx", 0);
        currentLandscapeWidthDp = prefs.getInt("runtimeconfiguration_lwdp", 0);
        currentLandscapeHeightPx = prefs.getInt("runtimeconfiguration_lhpx", 0);
        currentLandscapeHeightDp = prefs.getInt("runtimeconfiguration_lhdp", 0);
        density = prefs.getFloat("runtimeconfiguration_density", 1.0f);
    }

    /**
     * Restores only layouts that are already registered, so registerLayout must run first for each
     * id. A missing key gives 0 for that bucket, and each layout gets a fresh six-int array.
     */
    public static void loadLayouts(SharedPreferences prefs) {
        Set<Map.Entry<String, BucketContainer>> entries = layouts.entrySet();
        for (Map.Entry<String, BucketContainer> entry : entries) {
            int[] buckets = new int[6];
            for (int floor = 0; floor < 6; floor++) {
                buckets[floor] = prefs.getInt(entry.getKey() + "_" + floor, 0);
            }
            entry.getValue().restoreBuckets(buckets);
        }
    }

    /**
     * Only flips the flag; no figures are recomputed.
     */
    public static void setPortrait(boolean portrait) {
        RuntimeConfig.portrait = portrait;
    }
}
