/*
 * Hosts the app settings screen. onCreate loads the preference XML, then finds and wires the
 * orientation lock, screen lock, auto-save, preset list, four MCA name editors and About rows.
 * From onStart to onStop the activity is registered on the event bus for events 0, 1, 2, 4 and 5,
 * passes Wi-Fi changes to the preset list, and holds a HeadphoneControl subscriber with
 * ControlManager; below Honeycomb the subscriber is held only between onResume and onPause. Bus
 * events arrive in onEvent, which refreshes rows or forwards them to the preset list. Work that
 * must run on the UI thread goes through UiThreadRunner to onRun.
 */
package com.velrario.android.control.preferences.ui.appsettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import app.subscription.Subscriber;

import app.mixer.control.HeadphoneControl;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;

import java.util.List;

import appcore.AppComponents;
import appcore.RuntimeConfig;

import app.alert.ConnectionAlert;

import app.notification.AppNotificationManager;

import app.alert.AlertNotifier;

import app.assignments.AssignmentList;

import app.assignments.McaManager;

import app.control.ControlEventListener;

import app.control.ControlManager;

import app.alberix.AlbeRixState;

import app.network2.NetworkChangeType;

import app.pager.BaseSwipeActivity;

import app.pager.FragmentHost;

import app.wifi.control.WifiMonitor;

import choice.WidgetController;

import dialogs.UiAction;

import dialogs.UiThreadRunner;

import device.BusSelection;

import events.EventBus;

import events.EventListener;

import textfilter.CharInputFilter;

import wifi.ConnectivityTracker;

public class ActivityPreferenceAppSettings extends PreferenceActivity implements
		FragmentHost, EventListener, UiAction {

	private AboutDialogPreference aboutDialog;
	private McaPresetsListPreference presetsList;
	private McaPresetAutoSaveCheckBoxPreference autoSavePreference;
	/**
	 * Index i edits MCA i+1 and matches McaManager group index i; the array is filled by
	 * initMcaPreferences.
	 */
	private EditTextPreference[] mcaNameEditors;
	private OrientationLockPreference orientationLock;
	private ScreenLockPreference screenLock;
	private final EventBus eventBus = AppComponents.getInstance()
			.getEventBus();

	private final BusSelection mixerState = AlbeRixState.getInstance();
	private final AssignmentList assignmentList = AssignmentList.getInstance();
	private AlertNotifier alertNotifier;
	private final UiThreadRunner uiRunner = new UiThreadRunner();
	private final ControlEventListener controlListener = ControlManager
			.getInstance();
	/**
	 * Non-null only between startPrefsTask and stopPrefsTask; sendEvent and onEvent case 0 pass it
	 * to ControlManager.
	 */
	private Subscriber subscriber;
	private SharedPreferences sharedPrefs;
	public InputMethodManager imm;

	/**
	 * MCA name filter: letters, digits and the listed punctuation pass. A rejected char shows a
	 * toast only when repeated is false.
	 */
	private InputFilter createFilter() {
		return new CharInputFilter(true) {

			@Override
			protected void onCharRejected(char ch, boolean repeated) {
				if (!repeated) {
					showFilterToast(ch);
				}
			}

			@Override
			protected boolean isAccepted(char value) {
				// contains takes a CharSequence, so the char is wrapped in a one-char string and
				// checked against the allowed punctuation.
				String character = String.valueOf(value);
				return Character.isLetterOrDigit(value)
						|| " -_/\\:;.,?!\u00df$%&()[]{}+*~#'<>|@".contains(character);
			}
		};
	}


	private void startPrefsTask() {
		// A new subscriber is created on each start, and stopPrefsTask detaches and drops it, so
		// the two calls must alternate. The lifecycle methods pair them per Android version.
		subscriber = new HeadphoneControl("Prefs", this);
		controlListener.start(subscriber);
	}

	private void stopPrefsTask() {
		controlListener.stop(subscriber);
		subscriber.detachUi();
		subscriber = null;
	}


	/**
	 * Always stores the selected bus under "alberix_selection". The second key is written only
	 * while the tracker reports not available. commit() writes synchronously.
	 */
	private void saveAlberixSelection() {
		SharedPreferences.Editor edit = sharedPrefs.edit();
		edit.putInt("alberix_selection", mixerState.getSelectedBus());
		if(!ConnectivityTracker.getInstance().isAvailable()) {
			edit.putInt("alberix_selection_connected", mixerState.getSelectedBus());
		}
		edit.commit();
	}

	private void findAboutDialog() {
		// The cast and setActivity need an AboutDialogPreference under "about_dialog" in the
		// loaded XML.
		aboutDialog = (AboutDialogPreference) findPreference("about_dialog");
		aboutDialog.setActivity(this);
	}

	@SuppressWarnings("deprecation")
	private void initMcaPreferences() {
		McaManager mcaManager = AppComponents.getInstance().getEventBus()
				.findModule(McaManager.class);

		// Keys run from mca1_name_editor to mca4_name_editor. One filter array is shared by all
		// four editors: it first caps the text at 12 characters, then rejects characters outside
		// the allowed set.
		mcaNameEditors = new EditTextPreference[4];
		InputFilter[] filters = new InputFilter[] {
				new InputFilter.LengthFilter(12), createFilter() };

		for (int i = 0; i < mcaNameEditors.length; i++) {
			int mca = i + 1;

			mcaNameEditors[i] = (EditTextPreference) findPreference("mca" + mca
					+ "_name_editor");

			// A missing editor stops creation; for example, no "mca3_name_editor" gives a message
			// naming MCA '3'.
			if (mcaNameEditors[i] == null) {
				throw new IllegalStateException(
						"Mca '"
								+ mca
								+ "' does not have a corresponding entry in preferences.xml file",
						new IllegalStateException());
			}

			mcaNameEditors[i].getEditText().setFilters(filters);
			mcaNameEditors[i].getEditText().setHint(
					getResources().getString(R.string.preference_mca_label_prefix)
							+ mca);
			mcaNameEditors[i].getEditText().setInputType(
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			// Final copy of i for the focus listener.
			final int key = i;

			mcaNameEditors[i].getEditText().setOnFocusChangeListener(
					new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View view, boolean hasFocus) {
							if (hasFocus) {
								// On focus the cursor goes to the offset equal to the stored
								// text's length, e.g. offset 5 for "Drums". The compatibility
								// width is then applied to the editor's dialog.
								Selection.setSelection(
										mcaNameEditors[key].getEditText()
												.getText(),
										mcaNameEditors[key].getText().length());
								RuntimeConfig
										.applyCompatibilityWidth(mcaNameEditors[key]
												.getDialog());
							}
						}
					});

			mcaNameEditors[i]
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference preference,
								Object newValue) {

							McaManager mcaManager = AppComponents
									.getInstance()
									.getEventBus()
									.findModule(McaManager.class);
							// Finds the changed editor's 0-based index, the same index
							// getGroupName uses. Returning true lets the preference also store the
							// new text.
							for (int i = 0; i < mcaNameEditors.length; i++) {
								if (mcaNameEditors[i].equals(preference)) {
									mcaManager.setGroupName(i,
											newValue.toString(), false);
									preference
											.setSummary(newValue.toString());
								}
							}

							return true;
						}
					});

			// Editors start with the current group names as both text and summary.
			String name = mcaManager.getGroupName(i);
			mcaNameEditors[i].setText(name);
			mcaNameEditors[i].setSummary(name);
		}
	}

	private void findAutoSavePreference() {
		autoSavePreference = (McaPresetAutoSaveCheckBoxPreference) findPreference("mca_preset_auto_save_state");
	}

	@SuppressWarnings("deprecation")
	private void initPresets() {
		presetsList = (McaPresetsListPreference) findPreference("mca_preset_selection");
		// init must run before refreshList. The context menu is registered on the whole list, and
		// the long-click listener in onCreate limits which rows open it.
		presetsList.init(this);
		registerForContextMenu(getListView());
		presetsList.refreshList();

		PreferenceScreen prefsRoot = (PreferenceScreen) findPreference("settings_preference_screen");
		PreferenceCategory presetsCategory = (PreferenceCategory) findPreference("presets_category");
		// The presets category is detached from the root screen, so it isn't shown. presetsList
		// keeps its reference and still gets events and Wi-Fi callbacks.
		prefsRoot.removePreference(presetsCategory);
	}

	private void findOrientationLock() {
		orientationLock = (OrientationLockPreference) findPreference("orientation_lock_state");
	}

	private void findScreenLock() {
		screenLock = (ScreenLockPreference) findPreference("screen_lock_state");
	}

	private void showFilterToast(char value) {
		// Whitespace gets its own message; any other rejected char is passed as the format
		// argument of the symbol message.
		Toast toast = Toast.makeText(
				this,
				Character.isWhitespace(value) ? getResources().getString(
						R.string.preference_mca_name_filter_toast_unallowed_whitespace)
						: String.format(
								getResources().getString(
										R.string.preference_mca_name_filter_toast_unallowed_symbol),
								value), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private void refreshMcaPreferences() {
		McaManager mcaManager = AppComponents.getInstance().getEventBus()
				.findModule(McaManager.class);

		// Tolerates a missing array or slot. A name is rewritten only when it differs from the
		// summary; String.equals is false for a summary that isn't a String, so such a summary is
		// always rewritten.
		if (mcaNameEditors != null) {
			for (int i = 0; i < mcaNameEditors.length; i++) {
				if (mcaNameEditors[i] == null) {
					continue;
				}

				String mcaName = mcaManager.getGroupName(i);
				if (!mcaName.equals(mcaNameEditors[i].getSummary())) {
					mcaNameEditors[i].setText(mcaName);
					mcaNameEditors[i].setSummary(mcaName);
				}
			}
		}
	}

	private void refreshAutoSavePreference() {
		// The checked state mirrors AssignmentList's enabled flag; the row can be toggled only
		// while the selected preset is savable.
		autoSavePreference.setChecked(assignmentList.isEnabled());
		autoSavePreference.setEnabled(assignmentList.isSelectedPresetSavable());
	}

	private void refreshAll() {
		// Refreshes in order: action 3 on the preset list, then onEvent(4) for the auto-save row
		// plus action 4 on the list, then the MCA names.
		presetsList.dispatchAction(3);
		onEvent(4);
		refreshMcaPreferences();
	}

	@Override
	public void refreshWidgets(List<WidgetController> widgets) {
		// Posts event 0 to the UI thread, where onRun hands the widgets to BaseSwipeActivity.
		uiRunner.runOnUi(this, this, null, null,
				0, widgets);
	}

	@Override
	public void onRun(Context activity, int event, Object... params) {
		// Runs on the UI thread. Event 0 goes to BaseSwipeActivity. Event 2 clears alert category
		// 0 while a bus is selected and otherwise shows the invalid-selection alert. Other events
		// are ignored.
		switch (event) {
		case 0:
			BaseSwipeActivity.dispatchEvent(this, activity, event, params);
			break;
		case 2:
			if (mixerState.hasSelectedBus()) {
				alertNotifier.cancelCategory(0);
			} else {
				alertNotifier
						.showAlert(ConnectionAlert.ALBERIX_SELECTION_BECAME_INVALID);
			}
			break;
		}
	}

	@Override
	public void onEvent(int event, Object... params) {
		// Event 0 reports an interim event for the subscriber and queues event 2 for onRun. Event
		// 1 is registered but has no case, so it does nothing. Event 4 also refreshes the
		// auto-save row before forwarding to the list.
		switch (event) {
		case 0:
			controlListener.interimEvent(subscriber);
			new UiThreadRunner().runOnUi(this, this, null, null,
					2);
			break;
		case 2:
			refreshMcaPreferences();
			break;
		case 3:
		case 5:
			presetsList.dispatchAction(event, params);
			break;
		case 4:
			refreshAutoSavePreference();
			presetsList.dispatchAction(event, params);
		}
	}

	@Override
	public void sendEvent(Object... interimValues) {
		// Forwards the values for the current subscriber, which is null outside the start/stop
		// window.
		controlListener.interimEvent(subscriber, interimValues);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an initialised application no setup runs. Calling finish() from onCreate makes
		// Android skip onStart and onResume, which rely on the fields set below.
		if (!ControlApplication.isInitialized()) {
			Log.e("ActPrefAppSettings", "restart at some point");
			finish();
			return;
		}

		// Same preferences file the About dialog and auto-save row use; onResume and
		// onWindowFocusChanged read "screen_lock" from it.
		sharedPrefs = getSharedPreferences(
				"mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE);

		// Must precede every findPreference call below.
		addPreferencesFromResource(R.xml.preferences_app);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		ListView list = getListView(); // get a handle to the listview
		// A transparent list, cache hint and parent let the window background show through.
		list.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		list.setCacheColorHint(android.graphics.Color.TRANSPARENT);

		ViewParent parent = list.getParent();
		if (parent instanceof View) {
			((View) parent).setBackgroundColor(android.graphics.Color.TRANSPARENT);
		}

		// long clicks reach only the presets list and items with their own long click handling
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Returning false lets the framework go on to the context menu registered in
				// initPresets; returning true consumes the click and shows no menu.
				Object item = ((ListView) parent).getAdapter().getItem(
						position);

				if (item != null && item instanceof McaPresetsListPreference) {
					return false;
				} else if (item != null && item instanceof View.OnLongClickListener) {
					return ((View.OnLongClickListener) item).onLongClick(view);
				}

				return true;
			}
		});

		// Set before the rows are wired; onStart casts it to AppNotificationManager and onRun uses
		// it for alerts.
		alertNotifier = AppNotificationManager.getInstance();
		findOrientationLock();
		findScreenLock();
		findAutoSavePreference();
		initPresets();
		initMcaPreferences();
		
		findAboutDialog();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		if (v.equals(getListView())) {
			presetsList.getSelectedPosition();
		} else {
			assignmentList.getSelectedIndex();
		}

		assignmentList.getSelectedIndex();
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Below Honeycomb the subscriber lives from onResume to onPause; from Honeycomb on, it
		// lives from onStart to onStop, so each path starts and stops it once.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			stopPrefsTask();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			startPrefsTask();
		}
		
		// Keeps the screen on while "screen_lock" is true and clears the flag otherwise.
		if(sharedPrefs.getBoolean("screen_lock", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onStart() {
		super.onStart();

		// Until onStop, Wi-Fi callbacks go to the preset list, and the notifier gets this activity
		// as its context.
		WifiMonitor.addListener(presetsList);
		((AppNotificationManager) alertNotifier).setContext(this);
		// Uses the same event ids that onStop unregisters.
		eventBus.register(this, 0, 1, 2, 4, 5);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			startPrefsTask();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onStop() {
		WifiMonitor.removeListener(presetsList);
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			stopPrefsTask();
		}
		
		// Unregisters exactly the ids registered in onStart.
		eventBus.unregister(this, 0, 1, 2, 4, 5);
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus, e.g. after a dialog closes, refreshes all rows and saves the alberix
		// selection.
		if (hasFocus) {
			refreshAll();
			saveAlberixSelection();
		}
		
		// Re-read on each focus change, so a changed "screen_lock" value takes effect without
		// waiting for onResume.
		if(sharedPrefs.getBoolean("screen_lock", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Wi-Fi changes need no action here; the preset list gets them through WifiMonitor.
	 */
	@Override
	public void onWifiStateChanged(NetworkChangeType type) {
	}

	@Override
	public Activity getActivity() {
		return this;
	}
}
