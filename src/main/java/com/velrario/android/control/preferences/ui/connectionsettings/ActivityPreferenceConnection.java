/*
 * Hosts the connection settings screen: it inflates the connection preference XML, looks up six
 * preferences that react to wifi changes, and restores their summaries from a private
 * SharedPreferences file. While the activity is started, those preferences listen to WifiMonitor,
 * the activity listens on the EventBus for event types 0, 1, 2, 4 and 5, and a HeadphoneControl
 * subscriber is started on the ControlManager. Before Honeycomb that subscriber lives from
 * onResume to onPause instead. Event 0 stores the mixer's selected bus and then runs action 2 on
 * the UI thread, where onRun shows or cancels a connection alert. Every window focus change pushes
 * a state refresh into each preference and writes the console IP and summaries back, so the next
 * onCreate can show them.
 */
package com.velrario.android.control.preferences.ui.connectionsettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;

import app.subscription.Subscriber;

import app.mixer.control.HeadphoneControl;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;
import com.velrario.android.control.preferences.ui.appsettings.McaPresetsListPreference;

import java.net.InetAddress;
import java.util.List;

import events.EventListener;
import events.EventBus;

import dialogs.UiAction;
import dialogs.UiThreadRunner;

import app.pager.FragmentHost;
import app.pager.BaseSwipeActivity;

import app.control.ControlEventListener;
import app.control.ControlManager;

import app.wifi.control.WifiStateListener;
import app.wifi.control.WifiWatchdog;
import app.wifi.control.WifiMonitor;

import app.notification.AppNotificationManager;

import app.alert.AlertNotifier;
import app.alert.ConnectionAlert;

import app.alberix.AlbeRixState;

import app.network2.DeviceConnection;
import app.network2.NetworkChangeType;

import device.BusSelection;

import wifi.ConnectivityTracker;

import appcore.AppComponents;

import preference.DemoModeCheckBoxPreference;

import choice.WidgetController;

/**
 * Activity to control connection related preferences
 *
 */
public class ActivityPreferenceConnection extends PreferenceActivity implements FragmentHost, EventListener, UiAction {
    private final ConnectivityTracker       connectivity = ConnectivityTracker.getInstance();
    private final EventBus broadcaster = AppComponents.getInstance().getEventBus();
    /**
     * Used in onEvent and onRun to check for a selected bus and read its number.
     */
    private final BusSelection mixerState        = AlbeRixState.getInstance();
    private final UiThreadRunner uiRunner = new UiThreadRunner();
    private final ControlEventListener controlListener = ControlManager.getInstance();

    public InputMethodManager    inputMethodManager;

    private WifiPreference       wifiPreference;

    private ConsoleIpEditTextPreference consoleIpPreference;

    private DeviceAddressesPreference    deviceAddressesPreference;

    private LockWifiCheckBoxPreference    lockWifiPreference;

    private WifiKeepActiveCheckBoxPreference wifiKeepActivePreference;

    /**
     * Typed as WifiStateListener so that both the checkbox form used before Ice Cream Sandwich and
     * the switch form can be stored in it.
     */
    private WifiStateListener demoModePreference;

    private WifiManager             wifiManager;

    private ConnectivityManager connectivityManager;

    private SharedPreferences          preferences;

    /**
     * Assigned in onCreate from AppNotificationManager.getInstance(); onStart casts it back to
     * that class to give it this activity as context.
     */
    private AlertNotifier alertNotifier;

    /**
     * Creates a new subscriber on every call, so each call must be paired with unregisterPrefs in
     * the matching lifecycle callback, or the earlier holder stays started.
     */
    private void registerPrefs() {
        prefsHolder = new HeadphoneControl("Prefs", this);
        controlListener.start(prefsHolder);
    }

    private void unregisterPrefs() {
        controlListener.stop(prefsHolder);
        // prefsHolder is null after this, so getPrefsHolder and sendEvent see null until the next
        // registerPrefs.
        prefsHolder.detachUi();
        prefsHolder = null;
    }

    private void saveSettings() {
        // Collects the console IP and summaries into one editor so that a single commit writes
        // them together.
        SharedPreferences.Editor editor = preferences.edit();

        saveConsoleIp(editor);
        saveSummaries(editor);

        // commit writes synchronously on the calling thread, here the UI thread during a focus
        // change; its boolean result is not checked.
        editor.commit();
    }

    private void saveConsoleIp(SharedPreferences.Editor editor) {
        // With no device connection the stored IP is cleared to an empty string; with a connection
        // but no IP address, the key keeps whatever value it already had.
        DeviceConnection info = connectivity.getDeviceConnection();

        if (info != null) {
            InetAddress detectedIp = info.getIpAddress();

            if (detectedIp != null) {
                editor.putString("connection_console_ip", detectedIp.getHostAddress());
            }
        }
        else {
            editor.putString("connection_console_ip", "");
        }
    }

    /**
     * These summaries are read back by the init methods during onCreate. String concatenation
     * turns a null summary into the text "null" rather than skipping the key.
     */
    private void saveSummaries(SharedPreferences.Editor editor) {
        if (consoleIpPreference != null) {
            editor.putString("connection_console_summary", "" + consoleIpPreference.getSummary());
        }
        if (wifiPreference != null) {
            editor.putString("connection_wifi_summary", "" + wifiPreference.getSummary());
        }
        if (deviceAddressesPreference != null) {
            editor.putString("connection_this_device_summary", "" + deviceAddressesPreference.getSummary());
        }
    }

    private void initConsoleIpPreference() {
        // Guarded so the lookup and setActivity run once per activity instance; the other init
        // methods look up their preference again on every call.
        if (consoleIpPreference == null) {
            consoleIpPreference = (ConsoleIpEditTextPreference) findPreference("console_ip");
            consoleIpPreference.setActivity(this);
            consoleIpPreference.setSummary(preferences.getString("connection_console_summary", ""));
        }
    }

    private void initDemoModePreference() {
        if (demoModePreference == null) {
            // The cast must match the class declared for "demo_mode" in the preference XML on each
            // platform level, or a ClassCastException is thrown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                demoModePreference = (DemoModeCheckBoxPreference) findPreference("demo_mode");
            }
            else {
                demoModePreference = (DemoModeSwitchPreference) findPreference("demo_mode");
            }
        }
    }

    private void initDeviceAddressesPreference() {
        deviceAddressesPreference = (DeviceAddressesPreference) findPreference("device_addresses");
        deviceAddressesPreference.setWifiManager(wifiManager);
        deviceAddressesPreference.setConnectivityManager(connectivityManager);
        deviceAddressesPreference.setSummary(preferences.getString("connection_this_device_summary", ""));
    }

    private void initWifiKeepActivePreference() {
        wifiKeepActivePreference = (WifiKeepActiveCheckBoxPreference) findPreference("wifi_keep_active_state");
    }

    private void initLockWifiPreference() {
        lockWifiPreference = (LockWifiCheckBoxPreference) findPreference("wifi_lock_state");
        // Asks the WifiWatchdog to check the connection as soon as the lock preference is bound.
        WifiWatchdog.checkConnection();
    }

    private void initWifiPreference() {
        wifiPreference = (WifiPreference) findPreference("wifi_selection");
        wifiPreference.setSummary(preferences.getString("connection_wifi_summary", ""));
    }

    /**
     * Depends on all six fields set in onCreate. Each preference receives the argument it expects
     * for a first refresh: a marker event for the wifi and console IP preferences, and null for
     * the others.
     */
    private void applyPreferenceStates() {
        wifiPreference.onWifiStateChanged(WifiPreference.initialEvent);
        deviceAddressesPreference.onWifiStateChanged(null);
        demoModePreference.onWifiStateChanged(null);
        consoleIpPreference.onWifiStateChanged(ConsoleIpEditTextPreference.unsetChange);
        lockWifiPreference.onWifiStateChanged(null);
        wifiKeepActivePreference.onWifiStateChanged(null);
    }

    @Override
    public void refreshWidgets(List<WidgetController> widgets) {
        // Passes action id 0 with the widget list; onRun's case 0 forwards those params to
        // BaseSwipeActivity.dispatchEvent.
        uiRunner.runOnUi(this, this, null, null, 0, widgets);
    }

    protected Subscriber getPrefsHolder() {
        return prefsHolder;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // nothing is saved
    }

    @Override
    public void onRun(android.content.Context context, int actId, Object... params) {
        switch (actId) {
            case 0: {
                // Hands this activity, the context, the id and the widget params to the shared
                // swipe activity dispatcher.
                BaseSwipeActivity.dispatchEvent(this, context, actId, params);
                break;
            }
            case 2: {
                // A ready mixer cancels the category 0 alert. Otherwise the user is told that the
                // selection became invalid.
                if (mixerState.hasSelectedBus()) {
                    alertNotifier.cancelCategory(0);
                }
                else {
                    alertNotifier.showAlert(ConnectionAlert.ALBERIX_SELECTION_BECAME_INVALID);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Only event type 0 is acted on; the other registered types (1, 2, 4 and 5) fall through to
     * the default branch.
     */
    @Override
    public void onEvent(int eventType, Object ... params) {
        switch (eventType) {
            case 0: {
                // Called before the selection is read, passing the current subscriber, which may
                // be null before registerPrefs has run.
                controlListener.interimEvent(prefsHolder);

                if (mixerState.hasSelectedBus()) {
                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                    // Example: with bus 3 selected and connectivity available, only
                    // alberix_selection becomes 3; when connectivity is unavailable both keys
                    // become 3.
                    preferencesEditor.putInt("alberix_selection", mixerState.getSelectedBus());

                    // The connected selection is written only while connectivity reports
                    // itself unavailable. The plain selection is written whenever the mixer is
                    // ready.
                    if (!connectivity.isAvailable())
                        preferencesEditor.putInt("alberix_selection_connected", mixerState.getSelectedBus());

                    preferencesEditor.commit();
                }

                // Runs action 2 on the UI thread even when no bus is selected, so onRun can show
                // the invalid-selection alert in that case.
                new UiThreadRunner().runOnUi(this, this, null, null, 2);
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void sendEvent(Object ... params) {
        // Forwards outgoing params through the same ControlManager call used for event 0, on
        // behalf of the current subscriber.
        controlListener.interimEvent(prefsHolder, params);
    }

    private Subscriber prefsHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the application has not finished initializing, the activity closes before any field
        // is set, and the later lifecycle setup does not run.
        if (!ControlApplication.isInitialized()) {
            Log.e("ActPrefConSettings", "restart at some point");
            finish();
            return;
        }

        // The same file is read for screen_lock in onResume and written by saveSettings and
        // onEvent.
        preferences = getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", MODE_PRIVATE);

        addPreferencesFromResource(R.xml.preferences_connection);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        ListView listView = getListView();
        // The list and its parent are made transparent so that the window background shows
        // through; the cache colour hint is cleared as well, so scrolling does not draw an opaque
        // fill.
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setCacheColorHint(Color.TRANSPARENT);
        android.view.ViewParent parentView = listView.getParent();
        if (parentView instanceof View) {
            ((View) parentView).setBackgroundColor(Color.TRANSPARENT);
        }
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter items of a PreferenceActivity list are the Preference objects
                // themselves, which is why they can be tested against listener types.
                Object preference = (((ListView) parent)).getAdapter().getItem(position);

                if (preference != null) {
                    if (preference instanceof McaPresetsListPreference) {
                        // long clicks on the mca preset preference are left unhandled here
                        return false;
                    }
                    else if (preference instanceof View.OnLongClickListener) {
                        // Preferences that implement OnLongClickListener decide for themselves
                        // whether the long click is consumed.
                        return ((View.OnLongClickListener) preference).onLongClick(view);
                    }
                }
                // Items that match neither case, including a null item, still report the long
                // click as consumed.
                return true;
            }
        });

        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        alertNotifier = AppNotificationManager.getInstance();
        initConsoleIpPreference();
        initDemoModePreference();
        initWifiPreference();
        initLockWifiPreference();
        initWifiKeepActivePreference();
        // Every init call runs after preferences and the system services are assigned, because
        // they read stored summaries and need the managers.
        initDeviceAddressesPreference();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Before Honeycomb the subscriber is tied to pause and resume; from Honeycomb on it is
        // tied to stop and start, so exactly one pair is active at each platform level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            unregisterPrefs();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            registerPrefs();
        }

        // Keeps the screen on while this screen is visible only when the screen_lock setting is
        // true; otherwise any earlier flag is cleared.
        if (preferences.getBoolean("screen_lock", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Each listener added here must be removed in onStop, or WifiMonitor keeps holding
        // preferences of a stopped activity.
        WifiMonitor.addListener(consoleIpPreference);
        WifiMonitor.addListener(demoModePreference);
        WifiMonitor.addListener(wifiPreference);
        WifiMonitor.addListener(lockWifiPreference);
        WifiMonitor.addListener(wifiKeepActivePreference);
        WifiMonitor.addListener(deviceAddressesPreference);

        ((AppNotificationManager) alertNotifier).setContext(this);

        // The type list must stay identical to the one passed to unregister in onStop.
        broadcaster.register(this, 0, 1, 2, 4, 5);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            registerPrefs();
        }
    }

    @Override
    protected void onStop() {
        WifiMonitor.removeListener(wifiPreference);
        WifiMonitor.removeListener(lockWifiPreference);
        WifiMonitor.removeListener(wifiKeepActivePreference);
        WifiMonitor.removeListener(deviceAddressesPreference);
        WifiMonitor.removeListener(consoleIpPreference);
        WifiMonitor.removeListener(demoModePreference);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            unregisterPrefs();
        }
        // Unregistering after the subscriber is stopped means an event arriving in between still
        // reaches onEvent, and its interimEvent call then receives a null subscriber.
        broadcaster.unregister(this, 0, 1, 2, 4, 5);
        super.onStop();
    }

    @Override
    public void onWifiStateChanged(NetworkChangeType changedState) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, so the refresh and the save also happen when a
        // dialog opens over this screen.
        applyPreferenceStates();
        saveSettings();
    }

    @Override
    public Activity getActivity() {
        // Satisfies FragmentHost by returning this activity instance.
        return ActivityPreferenceConnection.this;
    }
}
