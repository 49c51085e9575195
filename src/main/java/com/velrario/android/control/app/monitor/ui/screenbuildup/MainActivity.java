/*
 * Hosts the main control screen. onCreate sends the app back to the startup activity if the
 * application is not initialized. Otherwise it gathers shared singletons, measures the display to
 * choose portrait or landscape, and builds a ViewPager with the matching pages and swipe dots. One
 * shared preferences file drives connection settings, orientation lock, bus selection, presets and
 * demo mode. Wi-Fi and demo-mode changes arrive in onWifiStateChanged and event-bus events in
 * onEvent; both post numbered targets through the delegate's runOnUi back into onRun, which raises
 * or clears alerts. Services start in onStart or onResume, depending on SDK level, stop in the
 * mirrored callback, and onDestroy saves state and tears down the Wi-Fi monitor.
 */
package com.velrario.android.control.app.monitor.ui.screenbuildup;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;
import com.velrario.android.control.launch.StartupActivity;
import com.velrario.android.control.preferences.ui.appsettings.ActivityPreferenceAppSettings;

import app.alert.AlertNotifier;
import app.alert.ConnectionAlert;
import analyzer.AnalyzerActivity;
import appcore.AppComponents;
import appcore.RuntimeConfig;
import app.assignments.AssignmentList;
import app.assignments.GlobalPreferences;
import app.assignments.PresetStore;
import app.binding.RangePatternMatcher;
import app.binding.SourcedBinding;
import app.network2.DeviceConnection;
import app.network2.NetworkChangeType;
import models.ConsoleModel;
import app.control.ControlEventListener;
import app.control.ControlManager;
import app.control.EventDispatcher;
import app.mixer.control.AlbeRixSelectionControl;
import app.mixer.control.MonitorSendsControl;
import app.osc.ChannelSetup;
import app.osc.MeterPoller;
import device.BusSelection;
import dialogs.DialogHelper;
import dialogs.UiAction;
import events.EventBus;
import events.EventListener;
import ui.fader.fragment.JalraTorFragment;
import ui.fader.fragment.McaFaderFragment;
import ui.fader.fragment.AlbeRixMasterFragment;
import app.alberix.AlbeRixState;
import app.mixer.Parameter;
import choice.WidgetController;
import app.network.WifiInfoReader;
import app.notification.AppNotificationManager;
import app.pager.BaseSwipeActivity;
import app.pager.LazyFragment;
import app.pager.PageAlphaListener;
import app.pager.PageSwipeController;
import app.pager.SwipePagerAdapter;
import app.screen.OrientationController;
import app.jalrator.StatusBarFragment;
import app.subscription.Subscriber;
import ui.touch.HoldTouchListener;
import app.util.IpAddresses;
import wifi.ConnectivityTracker;
import app.wifi.control.WifiMonitor;
import app.wifi.control.WifiWatchdog;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level activity of the control application. Builds the layout with the
 * swipe pagers, initializes the backend and contains the options menu.
 */
public class MainActivity extends BaseSwipeActivity implements EventListener, PageAlphaListener
{
    /**
     * Flag indicating if the screen is currently in portrait or landscape
     * orientation.
     */
    private static boolean portrait = true;

    /**
     * Set in onCreate and cleared in onDestroy and exitApp; the static methods exitApp and
     * showDisconnectedDialog reach the running activity only through this field.
     */
    private static MainActivity instance;

    /**
     * Flag indicating if activity restarts (i.e. on screen rotations) should
     * make use of onSaveInstanceState.
     */
    private static boolean restoreState;

    /** Saved activity state for restoration. */
    private static Bundle portraitState, landscapeState;

    /** Counter for the number of creations of the main activity. */
    private static int createCount;

    /**
     * Last known console connection flag. It is loaded from preferences in buildLayout, changed by
     * onRun target 1 and written back in onDestroy. Only a change from false to true shows the
     * connection toast.
     */
    private boolean connected = true;

    /**
     * Created in buildLayout, started by controlManager in registerListeners, and sent an interim
     * event on page deselection and in sendEvent.
     */
    private Subscriber statusBarControl;

    /**
     * Assigned only when buildLayout runs in landscape; in portrait it is left unassigned.
     */
    private Subscriber jalraTorControl;

    /**
     * Saved page index for page restoration.
     */
    private int portraitPageIndex, landscapePageIndex;

    /**
     * After buildLayout only the controller for the current orientation is set; the other is
     * cleared together with its listeners.
     */
    private PageSwipeController landscapeSwipe, portraitSwipe;

    /**
     * Looked up from the layout for the current orientation; the other pager is set to null.
     */
    private ViewPager landscapePager, portraitPager;

    /**
     * An adapter is reused when this activity instance already has one, so its fragments survive a
     * second layout build.
     */
    private SwipePagerAdapter landscapeAdapter, portraitAdapter;

    /**
     * Portrait pages, created once per activity instance and reused by buildPortraitFragments.
     */
    private AlbeRixMasterFragment albeRixMaster;

    private McaFaderFragment mcaFader;
    /**
     * The single preferences file every read and write in this class goes through. It is opened in
     * buildLayout, so the lifecycle callbacks that read it must run after onCreate.
     */
    private SharedPreferences preferences;

    /**
     * The three landscape pages, given groupOf6Index 0, 1 and 2 in page order.
     */
    private JalraTorFragment jalraTorGroup1, jalraTorGroup2, jalraTorGroup3;

    /** Binding from the backend to the segments in the layout. */
    private SourcedBinding binding;

    /**
     * Taken from AppComponents in onCreate. This activity registers with (2, 6) for its whole life
     * and with (0, 1) only between startServices and stopServices.
     */
    private EventBus eventBus;

    /**
     * Singleton. Its isAvailable() result picks which selection key, demo-mode branch and preset
     * save path this class takes.
     */
    private ConnectivityTracker connectivity;

    /**
     * Bus selection singleton, also cast to AlbeRixState in applyBusLinks to record link flags.
     */
    private BusSelection albeRix;

    private AssignmentList assignmentList;

    private PresetStore presetStore;

    private GlobalPreferences globalPreferences;

    /**
     * Obtained from AppNotificationManager and cast back to it so the activity context can be
     * attached in startServices and removed in onDestroy.
     */
    private AlertNotifier alertNotifier;

    /**
     * Found in the presenter registry and bound to statusBarView; attached while started and
     * unbound on destroy.
     */
    private StatusBarFragment statusBar;

    private View statusBarView;

    /**
     * Before any new poller starts, the previous one is stopped. startServices starts one only
     * when the last demo-mode reset flag is true.
     */
    private MeterPoller meterPoller;

    /**
     * Looked up in loadInstanceState; buildLayout re-applies its lock and mode after
     * applyOrientationLock has updated them.
     */
    OrientationController orientation;

    private final AppComponents components = AppComponents.getInstance();

    /**
     * Created in initWifiMonitor, acquires or releases the Wi-Fi lock on keep-active events, and
     * is fully released in onDestroy.
     */
    private WifiMonitor wifiMonitor;

    boolean resumed = false;

    /**
     * Shared control manager that starts, stops and forwards interim events to the status bar and
     * landscape controls.
     */
    private ControlEventListener controlManager;

    /**
     * While false, onCreateOptionsMenu returns false so no menu shows, and onOptionsItemSelected
     * consumes every item without acting.
     */
    private static boolean optionsMenuEnabled = false;

    /**
     * Picks the page indices and the orientation before the layout is built. The bundle comes from
     * the saved state, or an empty one so getInt falls back to 0, unless restoreState swaps in the
     * static bundle for the previous orientation.
     */
    private void loadInstanceState(Bundle savedInstanceState) {
        Bundle incomingState = (savedInstanceState == null) ? new Bundle() : savedInstanceState;
        if (restoreState == true) {
            // portrait still holds the value from the previous activity instance here, because the
            // display is measured only at the end of this method.
            if (portrait == true && portraitState != null) {
                incomingState = portraitState;
            } else if (portrait == false && landscapeState != null) {
                incomingState = landscapeState;
            }
        }
        orientation = components.getEventBus().findModule(OrientationController.class);
        // The portrait index is read only while the field is still 0, whereas the landscape index
        // is always read from the bundle.
        if (portraitPageIndex == 0) {
            portraitPageIndex = incomingState.getInt("portraitPagerPageIndex", 0);
        }
        landscapePageIndex = incomingState.getInt("landscapePagerPageIndex", 0);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // A square display counts as landscape. For example, 1080 by 1920 pixels gives 1080 <
        // 1920, so portrait is true.
        portrait = metrics.widthPixels < metrics.heightPixels;
        RuntimeConfig.setPortrait(portrait);
    }

    /**
     * Inflates the top-level layout, builds the pager for the current orientation, and loads
     * connection, orientation, selection, presets and assignments in a fixed order. It then
     * creates the status bar control and, in landscape, the landscape control.
     */
    @SuppressLint("NewApi")
    private void buildLayout(Bundle restoredState) {

        // Static, so it counts builds across activity instances in the process. loadAssignments
        // and loadPresets do their one-time loading only while it is below 2, that is, on the
        // first build.
        createCount++;
        // Build various top-level activity items.

        setContentView(R.layout.toplevel);

        // In compatibility mode the content area is forced to RuntimeConfig's pixel size. The
        // params are reassigned only when width or height differ, so an unchanged size triggers no
        // new layout request.
        if (RuntimeConfig.isCompatibilityMode()) {
            LinearLayout contentArea = findViewById(R.id.content_area);
            ViewGroup.LayoutParams params = contentArea.getLayoutParams();

            int width = RuntimeConfig.getCurrentWidthPx();
            int height = RuntimeConfig.getCurrentHeightPx();

            if (width != params.width || height != params.height) {
                params.height = height;
                params.width = width;
                contentArea.setLayoutParams(params);
            }
        }

        // Looked up once per instance; the same view is bound to the status bar later in this
        // method.
        if (statusBarView == null) {
            statusBarView = findViewById(R.id.status_bar_in_top_level);
        }

        // Build the swipe fragments

        if ((portrait && findViewById(R.id.viewpager_portrait) == null)
                || (!portrait && findViewById(R.id.viewpager_landscape) == null)) {
            // The layout has no pager for the detected orientation, so the
            // orientation is swapped.
            portrait = !portrait;
            RuntimeConfig.setPortrait(portrait);
        }

        // Setup portrait viewpager
        if (portrait) {
            if (portraitAdapter == null) {
                portraitAdapter = new SwipePagerAdapter(getSupportFragmentManager(), buildPortraitFragments());
            }
            portraitPager = findViewById(R.id.viewpager_portrait);
            portraitPager.setAdapter(portraitAdapter);
            // Portrait has two pages, so a limit of 1 keeps both pages alive whichever one is
            // shown.
            portraitPager.setAlwaysDrawnWithCacheEnabled(false);
            portraitPager.setOffscreenPageLimit(1);

            View currentDot = findViewById(R.id.swipedot_1), nextDot = findViewById(R.id.swipedot_2);

            // One dot view is passed per page: two here, three in landscape.
            portraitSwipe = new PageSwipeController(portraitAdapter.getCount(), 0,
                    0.2F, 0.8F,
                    0.005F, currentDot, nextDot);

            // Registers the activity as PageAlphaListener, so its onPageSelected and
            // onPageDeselected receive the controller's callbacks.
            portraitSwipe.addFadeListener(this);
            portraitPager.setCurrentItem(portraitPageIndex);
            portraitPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                    portraitSwipe.invalidateAll();

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Each scroll step first releases all held touch listeners, then tells the
                    // swipe controller the current page and fractional offset.
                    HoldTouchListener.releaseAll();
                    portraitSwipe.selectPage(position);
                    portraitSwipe.onPageScrolled(positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    // Do nothing

                }
            });
        } else {
            // Dropping the portrait references means dispatchToPages and onStart skip the portrait
            // pager while in landscape.
            portraitAdapter = null;
            portraitPager = null;

            if (portraitSwipe != null) {
                portraitSwipe.clearListeners();
                portraitSwipe = null;
            }
        }

        // Setup landscape viewpager
        if (!portrait) {
            if (landscapeAdapter == null) {
                landscapeAdapter = new SwipePagerAdapter(getSupportFragmentManager(), buildLandscapeFragments());
            }
            landscapePager = findViewById(R.id.viewpager_landscape);
            landscapePager.setAdapter(landscapeAdapter);
            landscapePager.setAlwaysDrawnWithCacheEnabled(false);
            // With three landscape pages, a limit of 2 keeps all of them alive even from the first
            // or last page.
            landscapePager.setOffscreenPageLimit(2);

            View currentDot = findViewById(R.id.swipedot_1), nextDot = findViewById(R.id.swipedot_2), nextDot2 = findViewById(R.id.swipedot_3);

            landscapeSwipe = new PageSwipeController(landscapeAdapter.getCount(), 0,
                    0.2F, 0.8F,
                    0.005F, currentDot, nextDot, nextDot2);

            landscapeSwipe.addFadeListener(this);
            // The saved index may come from another layout, so it is clamped to the last page. For
            // example, 5 with 3 pages becomes min(5, 2) = 2. The portrait index is not clamped.
            landscapePageIndex = Math.min(landscapePageIndex, landscapeAdapter.getCount() - 1);
            landscapePager.setCurrentItem(landscapePageIndex);
            landscapePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                    landscapeSwipe.invalidateAll();

                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    HoldTouchListener.releaseAll();
                    landscapeSwipe.selectPage(position);
                    landscapeSwipe.onPageScrolled(positionOffset);
                }

                @Override
                public void onPageSelected(int position) {
                    // Do nothing

                }
            });

        } else {
            landscapeAdapter = null;
            landscapePager = null;

            if (landscapeSwipe != null) {
                landscapeSwipe.clearListeners();
                landscapeSwipe = null;
            }
        }

        preferences = getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", MODE_PRIVATE);

        // Defaults to true, so a first start assumes a connection and shows no connection toast
        // until a loss has been seen.
        connected = preferences.getBoolean("last_communicated_console_connection_state", true);

        eventBus.register(this, 2, 6);

        // Must run before initWifiMonitor, because that method reads the legacy mode set here.
        loadConnectionSettings();

        refreshWifiInfo();

        // Initialize the alert notifier.

        alertNotifier = AppNotificationManager.getInstance().withContext(
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE), this);

        initWifiMonitor();
        applyOrientationLock();
        // Reapplies the requested orientation from the controller, which applyOrientationLock has
        // just filled from the same preferences.
        setOrientation(orientation.isLocked(), orientation.getOrientationMode());

        if (!connectivity.isAvailable()) {
            // When connectivity is unavailable, the stored bus selection is applied now; otherwise
            // applyDemoMode may select a bus later in this method.
            applyAlbeRixSelection();
        }

        // The binding must exist before checkDemoMode, because applyDemoMode writes every default
        // value into it.
        binding = new SourcedBinding(this);

        // Null values with these keys, followed by a flush, make the connection and
        // orientation-lock listeners refresh from current state.
        binding.setValue(null, null, "/app/connection");
        binding.setValue(null, null, "/app/orientationlock");

        binding.flushListeners();

        preferences = getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", MODE_PRIVATE);
        // Presets are loaded before assignments; both do their work only on the first build.
        loadPresets();
        loadAssignments();
        // Check demo mode values and whether values for the demo mode should be
        // loaded.
        if (connectivity.isAvailable()) {
            // Demo-mode defaults are applied only when the backend cache is still empty.
            checkDemoMode();
        }

        statusBarControl = new AlbeRixSelectionControl("StBar", this);
        // The status bar view controller comes from the shared presenter registry, so it is bound
        // here to this activity's view.
        statusBar = (StatusBarFragment) AppComponents.getInstance().getPresenterRegistry()
                .findViewController(StatusBarFragment.class);
        statusBar.bind(this, statusBarView);

        if (!portrait) {
            jalraTorControl = new MonitorSendsControl("InpFd", this);
        }
        // A poller left over from an earlier build is stopped here; startServices decides whether
        // a new one runs.
        if (meterPoller != null) {
            meterPoller.stop();
            meterPoller = null;
        }

    }
    /**
     * Resumes the services
     */
    private void startServices() {
        ((AppNotificationManager) alertNotifier).setContext(this);
        // Subscribes to Wi-Fi changes and to bus channels (0, 1), then attaches the status bar.
        // stopServices undoes these steps in reverse order.
        WifiMonitor.addListener(this);
        eventBus.register(this, 0, 1);
        statusBar.attach();
        if (portrait) {
            // Resets the swipe dots to the page index that was saved or restored.
            portraitSwipe.resetAndSelect(portraitPageIndex);
        } else {
            landscapeSwipe.resetAndSelect(landscapePageIndex);
        }
        if (meterPoller != null) {
            meterPoller.stop();
            meterPoller = null;
        }

        // Defaults to true, so the meter poller runs unless the last demo-mode reset stored false.
        if (preferences.getBoolean("last_triggered_demo_mode_reset", true)) {
            meterPoller = new MeterPoller();
            meterPoller.start();
        }
    }

    /**
     * Runs on every onResume. It gives the controls this activity as UI context and starts them in
     * the control manager; the landscape control is started only in landscape.
     */
    private void registerListeners() {
        statusBarControl.setUiContext(this);
        controlManager.start(statusBarControl);
        if (!portrait) {
            jalraTorControl.setUiContext(this);
            controlManager.start(jalraTorControl);
        }

    }

    /**
     * Stops the poller first, then the controls, status bar, bus channels (0, 1) and Wi-Fi
     * listener.
     */
    private void stopServices() {
        if (meterPoller != null) {
            meterPoller.stop();
            meterPoller = null;
        }
        controlManager.stop(statusBarControl);
        controlManager.stop(jalraTorControl);
        statusBar.detach();
        eventBus.unregister(this, 0, 1);
        WifiMonitor.removeListener(this);
    }

    private void refreshWifiInfo() {
        new WifiInfoReader(null).updateWifiInfo();
    }

    /**
     * Builds the three landscape pages. Fragments already created by this instance are kept and
     * only re-added, so their arguments are set once.
     */
    private List<LazyFragment> buildLandscapeFragments() {

        List<LazyFragment> fragments = new ArrayList<LazyFragment>();

        if (jalraTorGroup1 == null) {
            jalraTorGroup1 = new JalraTorFragment();
            Bundle args = new Bundle();
            args.putInt("groupOf6Index", 0);
            jalraTorGroup1.setArguments(args);
        }

        if (jalraTorGroup2 == null) {
            jalraTorGroup2 = new JalraTorFragment();
            Bundle args = new Bundle();
            args.putInt("groupOf6Index", 1);
            jalraTorGroup2.setArguments(args);
        }

        if (jalraTorGroup3 == null) {
            jalraTorGroup3 = new JalraTorFragment();
            Bundle args = new Bundle();
            args.putInt("groupOf6Index", 2);
            jalraTorGroup3.setArguments(args);
        }

        fragments.add(jalraTorGroup1);
        fragments.add(jalraTorGroup2);
        fragments.add(jalraTorGroup3);

        return fragments;
    }

    /**
     * Builds the two portrait pages in order: fader first, master second. Existing instances are
     * reused.
     */
    private List<LazyFragment> buildPortraitFragments() {

        List<LazyFragment> fragments = new ArrayList<LazyFragment>();

        if (mcaFader == null) {
            mcaFader = new McaFaderFragment();
        }

        if (albeRixMaster == null) {
            albeRixMaster = new AlbeRixMasterFragment();
        }

        fragments.add(mcaFader);
        fragments.add(albeRixMaster);

        return fragments;
    }

    /**
     * Flag indicating if the screen is currently in portrait or landscape
     * orientation.
     *
     * @return true if the screen orientation is portrait, false otherwise.
     */
    public static boolean isPortrait() {
        return portrait;
    }

    /**
     * Applies demo defaults only when connectivity is available and the backend cache is empty.
     * The argument is true when the last stored reset flag, default true, is true.
     */
    private void checkDemoMode() {

        // In demo mode, when no other value of the backend has been set up
        // before, the demo mode startup is simulated.

        if (connectivity.isAvailable()) {
            boolean lastResetWasDemoModeReset = preferences.getBoolean(
                    "last_triggered_demo_mode_reset", true);
            if (components.getCache().size() < 1) {
                applyDemoMode(connectivity.isAvailable() && lastResetWasDemoModeReset);
            }
        }
    }

    /**
     * Resets every parameter to its default. It switches the parameter list, clears the cache,
     * writes each resolved default into the binding, refreshes bus links, selects a bus and
     * finally refreshes the widgets whose listeners the binding collected.
     */
    private void applyDemoMode(boolean usingDemoParamsDefList) {

        Parameter.setAlternate(usingDemoParamsDefList);
        AppComponents.getInstance().clearCache();

        RangePatternMatcher backend = AppComponents.getInstance().getBackend();

        for (String key : components.getDataModel().copyKeys()) {
            if (key != null) {
                // Null keys are skipped, and so are meter keys: they have no default value to resolve.
                RangePatternMatcher.MatchOutcome matchOutcome = backend.match(key, true);
                if (matchOutcome.getFormat().getPrimitiveType() != Parameter.PrimitiveType.SHORT_INTEGER) {
                    // The match score is turned into the unscaled default value that the binding
                    // stores under the same key.
                    Object unscaledValue = matchOutcome.getFormat().resolveValue(matchOutcome.getScore());
                    binding.setValue(unscaledValue, matchOutcome.getFormat(), key);
                }
            }
        }

        applyBusLinks();

        // Bus choice: with connectivity available, 4 for the demo list and 1 for the default list;
        // otherwise the stored connected selection, default 1.
        if (connectivity.isAvailable()) {
            if (usingDemoParamsDefList) {
                albeRix.selectBus(4);
            } else {
                albeRix.selectBus(1);
            }
        } else {
            albeRix.selectBus(preferences.getInt("alberix_selection_connected", 1));
        }

        // takeListeners hands over the listeners gathered by the setValue calls above, so all
        // affected widgets refresh in one pass.
        refreshWidgets(binding.takeListeners());
    }

    /**
     * Reads the lock flag (default false) and mode (default portrait) from preferences, stores
     * them in the orientation controller and applies them.
     */
    private void applyOrientationLock() {

        OrientationController orientationController = components.getEventBus().findModule(OrientationController.class);
        boolean locked = preferences.getBoolean("orientation_lock", false);
        orientationController.setLocked(locked);
        orientationController.setOrientationMode(preferences.getInt("orientation_value", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));

        setOrientation(locked, preferences.getInt("orientation_value",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
    }

    /**
     * Reads the stored bus selection, defaulting to -2 when none is saved. The key read depends on
     * connectivity and matches the keys onEvent writes for event 0.
     */
    private void applyAlbeRixSelection() {
        int selection = -2;

        if (!connectivity.isAvailable()) {
            selection = preferences.getInt("alberix_selection_connected", -2);
        } else {
            selection = preferences.getInt("alberix_selection", -2);
        }
        albeRix.selectBus(selection);
    }

    /**
     * Copies stored connection settings into the tracker: demo flag (default true), Wi-Fi lock,
     * locked SSID, keep-active legacy mode, and the console IP parsed from its string or a
     * built-in default.
     */
    private void loadConnectionSettings() {

        connectivity.updateEnabled(
                preferences.getBoolean("demo_mode", true), false, false);
        connectivity.setWifiLocked(preferences.getBoolean("wifi_lock_state", false));

        connectivity.setSsid(preferences.getString("wifi_name_to_lock", null));
        connectivity.setLegacyMode(preferences.getBoolean("wifi_keep_active_state", false));

        String ip = preferences.getString("connection_console_ip",
                "192.168.1.1");

        connectivity.getDeviceConnection().setIpAddress(IpAddresses
                .parse(ip));
    }

    /**
     * Runs only on the first build. It selects the stored assignment file or the default name,
     * loads current presets, and saves the backend state when nothing could be restored with
     * connectivity available.
     */
    private void loadAssignments() {

        presetStore.setContext((ContextWrapper) ControlApplication.getAppContext());

        if (createCount < 2) {

            // Checked before select so that a first start, with no stored key, writes the selected
            // key back and later starts find it.
            boolean assignmentsAreActive = preferences.contains("assignment_file");
            assignmentList.select(preferences.getString("assignment_file",
                    "mgeu_android_control_app_phone_assignments"), -1);
            boolean hasRestoredPreferences = presetStore.loadCurrentPreferences(true);

            if (!assignmentsAreActive) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("assignment_file", assignmentList.getSelectedKey());
                editor.commit();
            }

            // If the preferences couldn't be loaded in demo mode,
            // take the current state of the backend and save it.
            if (hasRestoredPreferences == false && connectivity.isAvailable()) {
                ChannelSetup.setupChannels(true);
                presetStore.savePreferences(false, Boolean.TRUE, false);
            }

            // Auto-save state remains on only if a specific preset is loaded
            boolean enableAutoSave = false;
            // Auto-save stays off for the default selection; otherwise the stored flag decides,
            // default true.
            if (assignmentList.isNonDefaultSelection()) {
                enableAutoSave = preferences.getBoolean("mca_preset_auto_save", true);
            }

            assignmentList.setEnabled(enableAutoSave);
        }
    }

    private void loadPresets() {

        globalPreferences.setContext(this);
        if (createCount < 2) {
            globalPreferences.loadPresetList();
        }
    }

    /**
     * Fixes the requested orientation only when locked; unlocked passes
     * SCREEN_ORIENTATION_UNSPECIFIED so the system may rotate freely.
     */
    private void setOrientation(boolean locked, int orientation) {

        if (locked == true) {
            setRequestedOrientation(orientation);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Switches to demo mode with the default list (false) or the demo list (true). It notifies the
     * control manager, stores the flag, resets all defaults, saves presets around the channel
     * setup, and restarts the meter poller only when enabled.
     */
    private void enableDemoMode(boolean isEnabled) {

        controlManager.demoModeStateChanged();

        saveDemoModeReset(isEnabled);

        applyDemoMode(isEnabled);

        if (assignmentList.isEnabled()) {
            presetStore.savePreferences(false, Boolean.FALSE, true);
        } else {
            // Posts target 5, which onRun handles as a no-op, so it does not reach the base class.
            delegate.runOnUi(this, this, null, null, 5);
        }
        presetStore.savePreferences(false, Boolean.FALSE, false);
        ChannelSetup.setupChannels(isEnabled);
        presetStore.savePreferences(true, Boolean.TRUE, false);

        if (meterPoller != null) {
            meterPoller.stop();
        }

        if (isEnabled == true) {
            meterPoller = new MeterPoller();
            meterPoller.start();
        }
    }

    /**
     * The stored flag is read by checkDemoMode and startServices to choose demo defaults and
     * whether the meter poller runs.
     */
    private void saveDemoModeReset(boolean isEnabled) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("last_triggered_demo_mode_reset", isEnabled);
        editor.commit();
    }

    /**
     * Feeds the legacy mode loaded from preferences through handleStateEvent, which arrives at
     * onWifiStateChanged and acquires or releases the Wi-Fi lock.
     */
    private void initWifiMonitor() {
        wifiMonitor = new WifiMonitor(this);
        if (connectivity.isLegacyMode()) {
            WifiMonitor.handleStateEvent(NetworkChangeType.WIFI_KEEP_ACTIVE_STATE_BECAME_ENABLED);
        } else {
            WifiMonitor.handleStateEvent(NetworkChangeType.WIFI_KEEP_ACTIVE_STATE_BECAME_DISABLED);
        }
    }

    private void applyBusLinks() {

        // Bus links are traversed in ascending order of their odd bus index.
        RangePatternMatcher backend = AppComponents.getInstance().getBackend();

        // Number of BUS entries in the backend. For example, first index 10 and last index 15 give
        // count 6.
        int count = components.getBackend().lastIndexOf("BUS")
                - components.getBackend().firstIndexOf("BUS") + 1;
        // With count 6, index runs 1 to 5 and only 1, 3 and 5 pass. That gives keys 1-2, 3-4 and
        // 5-6, resolved with index / 2 = 0, 1 and 2.
        for (int index = 1; index < count; ++index) {
            if (index % 2 == 0) {
                continue;
            }

            String key = "/config/buslink/" + index + "-" + (index + 1);
            boolean isLinked = Parameter.toBoolean((Integer) backend.getFormat(key).resolveValue(index / 2));

            ((AlbeRixState) albeRix).setLinked(index, isLinked);

        }
    }

    /**
     * Finishes the current activity if there is one, then ends the whole process with
     * System.exit(0), so no further lifecycle work is guaranteed to run.
     */
    public static void exitApp() {
        if (instance != null) {
            instance.finish();
        }

        MainActivity.instance = null;
        System.exit(0);
    }

    private void showConnectionToast() {

        // The toast names the connected console model and appears only while the device connection
        // reports CONNECTED.
        if (connectivity.getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED) {
            Toast toast = Toast.makeText(
                    this,
                    String.format(
                            ControlApplication.getAppResources().getString(
                                    R.string.global_connection_toast_connection_established), connectivity
                                    .getDeviceConnection().getModel().getDisplayName()), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Posts a toast to the UI thread through the current activity's delegate. A known console
     * model gets the firmware message, an unknown or missing one the console message; both are
     * formatted with the latest version.
     */
    public static void showDisconnectedDialog() {

        if (instance.delegate != null) {
            instance.delegate.runOnUi(new UiAction() {

                @Override
                public void onRun(Context context, int what, Object... extra) {

                    DeviceConnection info = ConnectivityTracker.getInstance().getDeviceConnection();

                    String toastText = "";

                    if ((info != null) && (info.getModel() != null) && (info.getModel() != ConsoleModel.UNKNOWN)) {
                        toastText = String.format(ControlApplication.getAppResources().getString(
                                R.string.preference_ip_address_console_title_disconnected_timeout_incompatible_firmware_message), ConsoleModel
                                .getLatestVersion());
                    } else {
                        toastText = String.format(ControlApplication.getAppResources().getString(
                                R.string.preference_ip_address_console_title_disconnected_timeout_incompatible_console_message), ConsoleModel
                                .getLatestVersion());
                    }

                    Toast toast = Toast.makeText(ControlApplication.getAppContext(), toastText, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }, instance, null, null, -1);
        }
    }

    /**
     * In portrait the parameters are broadcast to the pager's fragments. In landscape they go to
     * the landscape control through the control manager, and the adapter is only checked for null.
     */
    private void dispatchToPages(Object... parameters) {
        if (portrait) {
            if (portraitAdapter != null) {
                portraitAdapter.broadcastEvent(parameters);
            }
        } else {
            if (landscapeAdapter != null) {
                controlManager.interimEvent(jalraTorControl, parameters);
            }
        }
    }
    /**
     * Returns the swipe controller on the requested pager.
     *
     * @param portraitPager
     *            flag indicating which pager the controller is requested for.
     */
    public PageSwipeController getSwipeController(boolean portraitPager) {
        // Only the controller for the current orientation is set, so the other flag returns null.
        return portraitPager ? portraitSwipe : landscapeSwipe;
    }

    @Override
    public void refreshWidgets(List<WidgetController> widgets) {
            super.refreshWidgets(widgets);
    }


    @Override
    public void onPageSelected(int page) {
    }

    /**
     * Each page deselection sends the status bar control an interim event with no parameters.
     */
    @Override
    public void onPageDeselected(int page) {
        controlManager.interimEvent(statusBarControl);
    }

    /**
     * Maps each network or demo-mode change to control, preset and demo-default actions. Except
     * for RSSI changes, it then refreshes the connection binding and posts target 1 to onRun for
     * alert handling.
     */
    @Override
    public void onWifiStateChanged(NetworkChangeType state) {

        if (state == NetworkChangeType.NETWORK_STATUS_BECAME_CONNECTED
                || state == NetworkChangeType.NETWORK_STATUS_BECAME_NOT_CONNECTED) {

            controlManager.networkStateChanged();

        } else if (state == NetworkChangeType.DEMO_MODE_BECAME_DISABLED) {

            controlManager.demoModeStateChanged();

            // Saves the current presets before the defaults overwrite the backend, then reloads
            // the stored presets on top of those defaults.
            presetStore.savePreferences(false, Boolean.TRUE, false);

            applyDemoMode(false);

            presetStore.loadCurrentPreferences(true);
        } else if (state == NetworkChangeType.DEMO_MODE_BECAME_ENABLED) {
            controlManager.demoModeStateChanged();

            // Saves presets twice with different flags, then dispatches bus event 2, which posts
            // the no-op target 4.
            presetStore.savePreferences(false, Boolean.FALSE, true);
            presetStore.savePreferences(true, Boolean.TRUE, false);
            eventBus.dispatch(2);
        } else if (state == NetworkChangeType.DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST) {
            enableDemoMode(false);
        } else if (state == NetworkChangeType.DEMO_MODE_JUST_BECAME_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST) {
            enableDemoMode(true);
        } else if (state == NetworkChangeType.DEMO_MODE_IS_ENABLED_LOAD_DEFAULT_PARAMS_DEF_LIST) {

            // These cases store the flag and reset defaults and channels, but neither notify the
            // control manager nor touch the meter poller.
            saveDemoModeReset(false);
            applyDemoMode(false);

            ChannelSetup.setupChannels(false);
            presetStore.savePreferences(false, Boolean.TRUE, false);
        } else if (state == NetworkChangeType.DEMO_MODE_IS_ENABLED_LOAD_DEMO_PARAMS_DEF_LIST) {
            saveDemoModeReset(true);
            applyDemoMode(true);

            ChannelSetup.setupChannels(true);
            presetStore.savePreferences(false, Boolean.TRUE, false);
        } else if (state == NetworkChangeType.WIFI_KEEP_ACTIVE_STATE_BECAME_ENABLED) {
            if (wifiMonitor != null) {
                wifiMonitor.acquireWifiLock();
            }
        } else if (state == NetworkChangeType.WIFI_KEEP_ACTIVE_STATE_BECAME_DISABLED) {
            if (wifiMonitor != null) {
                wifiMonitor.releaseWifiLock();
            }
        }

        // RSSI updates are excluded here and below, so signal strength changes refresh neither the
        // connection binding nor the alerts.
        if (binding != null && (state != NetworkChangeType.RSSI_VALUE_CHANGED)) {
            binding.setValue(null, null, "/app/connection");

            binding.flushListeners();
        }

        if (state != NetworkChangeType.RSSI_VALUE_CHANGED) {
            delegate.runOnUi(this, this, null, null, 1,
                    state);
        }
    }

    /**
     * Runs on the UI thread for targets posted by this class: 1 from onWifiStateChanged, 2 and 3
     * from onEvent, 4 from event 2, and 5 from enableDemoMode. Any other target goes to the base
     * class.
     */
    @Override
    public void onRun(Context context, int target, Object... parameters) {

        switch (target) {

        case 1: {

            NetworkChangeType state = (NetworkChangeType) parameters[0];

            if (state == NetworkChangeType.DEVICE_CONNECTION_STATUS_BECAME_ESTABLISHED) {
                // Category 1 alerts are cleared on each established connection. The toast and the
                // hiding of the lost-console alert happen only on a change from disconnected.
                alertNotifier.cancelCategory(1);
                if (connected == false) {
                    connected = true;
                    showConnectionToast();
                    alertNotifier.hideAlert(ConnectionAlert.CONSOLE_CONNECTION_IS_LOST);
                }
            } else if (state == NetworkChangeType.DEVICE_CONNECTION_STATUS_BECAME_LOST) {
                // A loss is reported only when connectivity is unavailable. The alert names Wi-Fi
                // unless the tracker still reports the network connected.
                if (connectivity.isAvailable() == false) {
                    if (connectivity.getConnectionState() != ConnectivityTracker.ConnectionState.CONNECTED) {
                        alertNotifier.showAlert(ConnectionAlert.WIFI_CONNECTION_BECAME_LOST);
                    } else {
                        alertNotifier.showAlert(ConnectionAlert.CONSOLE_CONNECTION_IS_LOST);
                    }
                    connected = false;
                }
            } else if (state == NetworkChangeType.NETWORK_STATUS_BECAME_NOT_CONNECTED) {
                alertNotifier.showAlert(ConnectionAlert.WIFI_CONNECTION_BECAME_LOST);
                connected = false;
            } else if (state == NetworkChangeType.NETWORK_STATUS_BECAME_CONNECTED) {

                // Runs off the UI thread. After 2000 ms it clears the whole Wi-Fi-lost category if
                // the console is connected again, otherwise it only hides the Wi-Fi-lost alert.
                if (connected == false) {

                    // Re-check the device connection after a short delay
                    // before updating the connection alert.

                    Thread t = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000L);
                            } catch (InterruptedException e) {
                                // Thread has been aborted
                            }

                            if (connectivity.getDeviceConnection().getStatus() == DeviceConnection.ConnectionStatus.CONNECTED) {
                                alertNotifier.cancelCategory(ConnectionAlert.WIFI_CONNECTION_BECAME_LOST.getCategory());
                            } else {
                                alertNotifier.hideAlert(ConnectionAlert.WIFI_CONNECTION_BECAME_LOST);
                            }
                        }
                    });
                    t.start();
                }
            }
            // Runs for every network target, including states none of the branches above handle.
            components.getPresenterRegistry().updateVisiblePresenters();
            break;
        }
        case 2:
        case 3: {
            // A valid bus selection clears category 0 alerts; no selection raises the
            // invalid-selection alert.
            if (albeRix.hasSelectedBus()) {
                alertNotifier.cancelCategory(0);
            } else {
                alertNotifier.showAlert(ConnectionAlert.ALBERIX_SELECTION_BECAME_INVALID);
            }
            break;
        }
        case 4:
        case 5: {
            break;
        }
        default: {
            super.onRun(context, target, parameters);
        }
        }
    }

    /**
     * Each event code is checked separately: 0 and 1 refresh the pages and presenters and post
     * targets 2 and 3, 2 posts target 4, and 6 reapplies the orientation.
     */
    @Override
    public void onEvent(int event, Object... parameters) {

        if (event == 0) {
            sendEvent();
            components.getPresenterRegistry().flushPresenters();
            components.getPresenterRegistry().updateVisiblePresenters();
            // Posts target 2 so the bus-selection alert is re-checked on the UI thread after the
            // presenters have updated.
            delegate.runOnUi(this, this, null, null, 2);

            if (albeRix.hasSelectedBus()) {
                SharedPreferences.Editor editor = preferences.edit();
                // The selected mix bus is stored as the selection. The "connected" key is written
                // only when connectivity is not available, matching the key applyAlbeRixSelection
                // reads in that case.
                editor.putInt("alberix_selection", albeRix.getSelectedBus());
                if (!connectivity.isAvailable()) {

                    editor.putInt("alberix_selection_connected", albeRix.getSelectedBus());
                }
                editor.commit();
            }
        }
        if (event == 1) {
            controlManager.interimEvent(statusBarControl);
            dispatchToPages();
            components.getPresenterRegistry().flushPresenters();
            components.getPresenterRegistry().updateVisiblePresenters();
            delegate.runOnUi(this, this, null, null, 3);
        }
        if (event == 2) {
            delegate.runOnUi(this, this, null, null, 4);
        }
        if (event == 6) {
            // parameters[0] must be an Integer orientation mode; the current lock flag decides
            // whether it is applied or the orientation stays unspecified.
            setOrientation(components.getEventBus()
                            .findModule(OrientationController.class).isLocked(),
                    (Integer) parameters[0]);
        }
    }

    /**
     * Forwards the parameters to the pages first, then to the status bar control.
     */
    @Override
    public void sendEvent(Object... params) {
        dispatchToPages(params);
        controlManager.interimEvent(statusBarControl, params);
    }

    /**
     * Rebuilds state before calling the base class: singletons, instance, orientation and indices,
     * then the layout. loadInstanceState must come first because buildLayout relies on the
     * orientation it determines.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (!ControlApplication.isInitialized()) {
            Log.e("MainActivity", "restart at some point");

            Intent reintent = new Intent(this, StartupActivity.class);
            reintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The base onCreate must still run before finishing, since Android throws when an
            // activity's onCreate skips super.
            super.onCreate(savedInstanceState);
            startActivity(reintent);
            finish();
            return;
        }

        eventBus = components.getEventBus();

        connectivity = ConnectivityTracker.getInstance();
        albeRix = AlbeRixState.getInstance();
        assignmentList = AssignmentList.getInstance();
        presetStore = PresetStore.getInstance();
        globalPreferences = GlobalPreferences.getInstance();
        controlManager = ControlManager.getInstance();
        instance = this;
        loadInstanceState(savedInstanceState);
        buildLayout(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (optionsMenuEnabled) {
            getMenuInflater().inflate(R.menu.optionsmenu_home, menu);
            return super.onCreateOptionsMenu(menu);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Blocks the UI thread in 100 ms sleeps until EventDispatcher reports it has stopped.
        // Teardown below therefore never overlaps a running worker.
        while (EventDispatcher.isRunning()){
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The controls and pagers exist only if the application was initialized, because onCreate
        // returns early otherwise.
        if (ControlApplication.isInitialized()) {
            if (portrait) {
                portraitPager = null;
            } else {
                landscapePager = null;
                if (jalraTorControl!=null){
                    jalraTorControl.detachUi();
                }
            }
            statusBarControl.stop();
            statusBarControl.detachUi();
        }
        WifiWatchdog.stopWatchdog();
        if (ControlApplication.isInitialized()) {
            // Presets, the preset list, the connection flag and whether the activity is finishing,
            // as opposed to being recreated, are persisted before the status bar and notifier
            // release this activity.
            presetStore.savePreferences(false, null, false);

            globalPreferences.savePresetList();

            eventBus.unregister(this, 2, 6);

            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("last_communicated_console_connection_state", connected);
            editor.putBoolean("app_shut_down_intended", isFinishing());
            editor.commit();

            statusBar.unbind();
            ((AppNotificationManager) alertNotifier).setContext(null);
        }
        DialogHelper.clearCurrent();

        // The Wi-Fi monitor is unregistered, its lock released and its references dropped before
        // the instance is cleared.
        if (wifiMonitor != null) {
            wifiMonitor.unregisterListener();
            wifiMonitor.unregisterReceivers();
            wifiMonitor.releaseWifiLock();
            wifiMonitor.clearWifiManager();
            wifiMonitor = null;
        }
        instance = null;
        super.onDestroy();

    }

    /**
     * With the menu enabled, settings and analyzer open their activities and other items go to the
     * base class. Every other path returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (optionsMenuEnabled) {
            switch (item.getItemId()) {
            case R.id.menu_settings:
                startActivity(new Intent(this, ActivityPreferenceAppSettings.class));
                return true;
            case R.id.menu_analyzer:
                startActivity(new Intent(this, AnalyzerActivity.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Before Honeycomb, services follow pause and resume; from Honeycomb on they follow
        // onStart and onStop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            stopServices();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            startServices();
        }
        // Listeners are registered on each resume regardless of SDK level. The stored screen_lock
        // flag, default false, keeps the screen on.
        registerListeners();
        if (preferences.getBoolean("screen_lock", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The target page of the active swipe controller is stored for both orientations. In
        // portrait the other pages are reset first, and the bundle is also kept in a static field
        // when restoreState is set.
        super.onSaveInstanceState(outState);
        if (portrait) {
            portraitPageIndex = portraitSwipe.getTargetPage();
            portraitAdapter.resetOtherPages(portraitPageIndex);
        } else {
            landscapePageIndex = landscapeSwipe.getTargetPage();
        }
        outState.putInt("portraitPagerPageIndex", portraitPageIndex);
        outState.putInt("landscapePagerPageIndex", landscapePageIndex);
        if (restoreState == true) {
            if (portrait) {
                portraitState = outState;
            } else {
                landscapeState = outState;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the adapter for the current orientation is non-null, so only its fragments are
        // refreshed, with the matching pager ID and swipe controller.
        if (portraitAdapter != null){
            portraitAdapter.refreshFragments(R.id.viewpager_portrait, portraitSwipe);
        }
        if (landscapeAdapter != null){
            landscapeAdapter.refreshFragments(R.id.viewpager_landscape, landscapeSwipe);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            startServices();
        }
    }

    @Override
    protected void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            stopServices();
        }
        super.onStop();
    }
}
