/*
 * Shows the assignment presets as a single-choice dialog, relabels and enables the dialog buttons
 * for the highlighted row, and keeps the preference summary matching the selected preset. Rows
 * come from AssignmentList through refreshList into presetAdapter; bus events enter through
 * dispatchAction, and Wi-Fi changes through onWifiStateChanged, and both are posted through
 * uiRunner and handler so the work runs in onRun or a small UiAction. selectedPosition is shared
 * by the row clicks, long clicks, init, showDialog and the positive button. init(Activity) must
 * run before the dialog opens, and button updates need the dialog that showDialog stores.
 */
package com.velrario.android.control.preferences.ui.appsettings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.velrario.android.control.app.xairq.R;

import app.assignments.AssignmentList;
import app.assignments.McaManager;
import app.assignments.PresetStore;
import app.network2.NetworkChangeType;
import app.wifi.control.WifiStateListener;
import appcore.AppComponents;
import appcore.RuntimeConfig;
import dialogs.UiAction;
import dialogs.UiThreadRunner;
import events.EventBus;
import wifi.ConnectivityTracker;

public final class McaPresetsListPreference extends ListPreference implements UiAction, WifiStateListener {

	EventBus eventBus;

	/**
	 * Dialog row index the buttons and positive action work on; -1 until init or showDialog reads
	 * it from AssignmentList, and row 0 is handled as the no-preset row.
	 */
	private int selectedPosition;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that builds this
	 * preference; every uiRunner.runOnUi call gets it.
	 */
	private final Handler handler = new Handler();

	private final UiThreadRunner uiRunner = new UiThreadRunner();
	private final AssignmentList assignments = AssignmentList.getInstance();
	private final PresetStore presetStore = PresetStore.getInstance();
	/**
	 * Feeds both the builder's single-choice list and the dialog's ListView; it stays empty until
	 * refreshList fills it.
	 */
	private final ArrayAdapter<String> presetAdapter;
	
	/**
	 * Stays -1 until a LIST_CHANGED action carries an Integer as its first argument.
	 */
	private int lastListVersion = -1;

    /**
     * Null until showDialog stores the shown dialog; applyButtons throws while it is null.
     */
    private AlertDialog dialog;

	McaManager mcaManager;
	private Activity activity;
	/**
	 * When AssignmentList's selected key equals this value, updateSummary shows a no-preset
	 * summary instead of a preset name.
	 */
	private final String assignmentsKey = "mgeu_android_control_app_phone_assignments";


	/**
	 * ENABLED shows a clickable button, DISABLED shows it greyed out, INVISIBLE hides it and
	 * disables it; applyButtons maps each to visibility and enabled state.
	 */
	public static enum ButtonState {
		ENABLED, DISABLED, INVISIBLE
	};

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	public McaPresetsListPreference(Context context, AttributeSet attributes) {

		super(context, attributes);

        selectedPosition = -1;


		eventBus = AppComponents.getInstance().getEventBus();
		// Used only for needsSave, which marks unsaved changes in the summary and button state.
		mcaManager = AppComponents.getInstance().getEventBus().findModule(McaManager.class);

		// The row layout is mca_preset_list_item; rows only appear once refreshList has run.
		presetAdapter = new ArrayAdapter<String>(this.getContext(), R.layout.mca_preset_list_item) {
		};
	}

	/**
	 * Rebuilds the rows from the values of getEntries in iteration order, so a row index lines up
	 * with the index that keyAt and select take; the summary is refreshed afterwards.
	 */
	public void refreshList() {
		presetAdapter.clear();

		for (String key : assignments.getEntries().values())
			presetAdapter.add(key);
		presetAdapter.notifyDataSetChanged();
		updateSummary();
	}





	private void onNeutralClick() {
	}

	/**
	 * updateSummary is posted through uiRunner instead of being called here; the inner action
	 * ignores the action id, so DIALOGS_ACTION_NO_ACTION has no effect.
	 */
	@Override
	public void onWifiStateChanged(NetworkChangeType type) {
		uiRunner.runOnUi(new UiAction() {
			@Override
			public void onRun(Context context, int action, Object... args) {
				updateSummary();
			}
		}, null, handler, getContext(), DIALOGS_ACTION_NO_ACTION);
	}

	/**
	 * Ids that dispatchAction passes to uiRunner and that come back into onRun; -1 does nothing.
	 */
	private static final int DIALOGS_ACTION_ITEM_REMOVE = 0;
	private static final int DIALOGS_ACTION_SELECTION_CHANGED = 1;
	private static final int DIALOGS_ACTION_LIST_CHANGED = 2;
	private static final int DIALOGS_ACTION_NO_ACTION = -1;

	@Override
	public void onRun(Context ctx, int actionId, Object... args) {
		switch (actionId) {
		case DIALOGS_ACTION_NO_ACTION:
			break;
		case DIALOGS_ACTION_ITEM_REMOVE:
			// Refreshes only when the list version differs from lastListVersion.
			if (assignments.getVersion() != lastListVersion) {
				refreshList();
			}

			break;
		case DIALOGS_ACTION_SELECTION_CHANGED:
			// Moves the check mark and scroll position to selectedPosition only while the dialog
			// is showing; the summary updates either way.
			if (dialog != null && dialog.isShowing()) {
				dialog.getListView().setSelection(selectedPosition);
				dialog.getListView().setItemChecked(selectedPosition, true);
				updateDialogButtons();
			}
			updateSummary();
			break;
		case DIALOGS_ACTION_LIST_CHANGED:
			refreshList();
			// Without an Integer first argument, lastListVersion keeps its previous value.
			if (args != null && args.length > 0)
				if (args[0] instanceof Integer)
					lastListVersion = (Integer)(args[0]);
			break;
		}
	}

	@Override
	protected View onCreateDialogView() {
		// Not persisted, so the ListPreference writes nothing to SharedPreferences; the choice is
		// recorded through assignments.select in the positive button.
		setPersistent(false);
		View curView = super.onCreateDialogView();
		return curView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		// Starts with no row checked, and showDialog checks the row afterwards; a click only
		// records the row and refreshes the buttons, and nothing is applied until the positive
		// button.
		builder.setSingleChoiceItems(presetAdapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedPosition = which;
				updateDialogButtons();
			}
		});

        // The label given here is replaced by updateDialogButtons once the dialog is shown.
        builder.setPositiveButton(getContext().getResources().getString(R.string.preference_mca_preset_selection_dialog_positive_button_label_valid_preset), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Commits the highlighted row: for any row but 0, every branch below ends in
				// loadPreferences(Boolean.FALSE, true), while row 0 calls savePreferences(true,
				// Boolean.FALSE, false).
				String key = assignments.keyAt(selectedPosition);
				assignments.select(key, selectedPosition);

				if (selectedPosition != 0) {
					if (ConnectivityTracker.getInstance().isAvailable()) {
						presetStore.loadPreferences(Boolean.FALSE, true);
					} else {
						if (!assignments.isEnabled()) {
							if (mcaManager.needsSave())
								presetStore.loadPreferences(Boolean.FALSE, true);
							else {
								presetStore.loadPreferences(Boolean.FALSE, true);
							}
						} else {
							presetStore.loadPreferences(Boolean.FALSE, true);
						}
					}
				} else
					presetStore.savePreferences(true, Boolean.FALSE, false);
				updateSummary();
			}
		});

        // After the dialog is shown, showDialog puts its own View click listener on this button to
        // open the context menu, so this listener does not get the click.
        builder.setNeutralButton(getContext().getResources().getString(R.string.preference_mca_preset_selection_dialog_neutral_button_label_valid_preset), new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			onNeutralClick();
    		}
    	});

        builder.setNegativeButton(getContext().getResources().getString(R.string.preference_mca_preset_selection_dialog_negative_button_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes the click to DialogPreference.onClick, which records which button closed
                // the dialog for onDialogClosed.
                McaPresetsListPreference.this.onClick(dialog, which);
            }
        });

	}


	// Forwards event ids 3, 4 and 5 to the UI thread as dialog actions
	public void dispatchAction(int actionId, Object... args) {
		// Any other id is ignored; only id 5 passes args on, and onRun reads an Integer first
		// argument as the list version.
		switch (actionId) {
		case 3:
			uiRunner.runOnUi(this, null, handler, getContext(), DIALOGS_ACTION_ITEM_REMOVE);
			break;
		case 4:
			uiRunner.runOnUi(this, null, handler, getContext(), DIALOGS_ACTION_SELECTION_CHANGED);
			break;
		case 5:
			uiRunner.runOnUi(this, null, handler, getContext(), DIALOGS_ACTION_LIST_CHANGED, args);
			break;
		}
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Must be called before the dialog can open, because showDialog needs the activity for the
	 * context menu; it also copies the current selected index.
	 */
	public void init(Activity a) {
		activity = a;
		selectedPosition = assignments.getSelectedIndex();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@SuppressWarnings("deprecation")
	@Override
	protected void showDialog(Bundle state) {

		// Runs first because getDialog and the dialog's buttons exist only once the superclass has
		// shown the dialog.
		super.showDialog(state);

		if (activity == null)
			throw new IllegalStateException("Parent activity is not set! Not called init() after class infaltion?");

		this.dialog = (AlertDialog) getDialog();

		dialog.getListView().setAdapter(presetAdapter);
		
		RuntimeConfig.applyCompatibilityWidth(dialog);

		// Re-read on every open, so a row clicked without pressing the positive button is
		// forgotten the next time.
		selectedPosition = assignments.getSelectedIndex();
		
		// With no selection recorded, row 0 is checked and treated as the highlighted row.
		if (selectedPosition == -1) {
			dialog.getListView().setItemChecked(0, true);
			selectedPosition = 0;
			updateDialogButtons();
		} else {
			dialog.getListView().setItemChecked(selectedPosition, true);
			dialog.getListView().setSelection(selectedPosition);
			updateDialogButtons();
		}

		final ListView listView = dialog.getListView();
		listView.setSelected(true);
		final Button btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// Setting a View listener directly on the shown button skips the dialog's own handler, so
		// the dialog stays open while the context menu opens for the list.
		btnNeutral.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.openContextMenu(listView);
			}
		});

		// A long press first makes the pressed row the highlighted one, so the context menu acts
		// on it; returning true consumes the press.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapter, View v, int index, long id) {
				selectedPosition = index;
				dialog.getListView().setItemChecked(selectedPosition, true);
				updateDialogButtons();
				activity.openContextMenu(listView);
				return true;
			}
		});

		// Needed for openContextMenu to work; the menu's items come from the activity.
		activity.registerForContextMenu(listView);
	}

	/**
	 * Row 0 gets the no-preset labels; other rows get the valid-preset labels, and both buttons
	 * stay enabled. If the highlighted row is the active preset and not row 0, the positive button
	 * takes the modified label and is enabled only when needsSave is true and either assignments
	 * are disabled or connectivity is available. For example, enabled assignments with no
	 * connectivity leave it disabled even when there are unsaved changes.
	 */
	private void updateDialogButtons() {
		boolean isSelectedPresetActive = (selectedPosition == assignments.getSelectedIndex());
		int presetLabelPositiveId = 0;
		int presetLabelNeutralId = 0;
		if (selectedPosition == 0) {
			presetLabelPositiveId = R.string.preference_mca_preset_selection_dialog_positive_button_label_no_preset;
			presetLabelNeutralId = R.string.preference_mca_preset_selection_dialog_neutral_button_label_no_preset;
		} else {
			presetLabelPositiveId = R.string.preference_mca_preset_selection_dialog_positive_button_label_valid_preset;
			presetLabelNeutralId = R.string.preference_mca_preset_selection_dialog_neutral_button_label_valid_preset;
		}
		ButtonState positiveVisible = ButtonState.ENABLED ;
		ButtonState neutralVisible = ButtonState.ENABLED;
		if (isSelectedPresetActive && selectedPosition != 0) {
			presetLabelPositiveId = R.string.preference_mca_preset_selection_dialog_positive_button_label_active_preset_modified;
			positiveVisible = (assignments.isEnabled() && !ConnectivityTracker.getInstance().isAvailable())
					|| assignments.isEnabled() && ConnectivityTracker.getInstance().isAvailable() && !mcaManager.needsSave() ? ButtonState.DISABLED
					: !mcaManager.needsSave() ? ButtonState.DISABLED
							: ButtonState.ENABLED;
		}
		applyButtons(presetLabelPositiveId, presetLabelNeutralId, positiveVisible, neutralVisible);
	}

	/**
	 * Throws until showDialog has stored the dialog, so updateDialogButtons is only valid while a
	 * dialog exists.
	 */
	private void applyButtons(int positiveLabel, int neutralLabel, ButtonState positiveVisible, ButtonState neutralVisible) {
		if (dialog == null)
			throw new IllegalStateException("button update failed, because dialog is not known so far");
		Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button btnNeutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		btnPositive.setText(positiveLabel);
		btnNeutral.setText(neutralLabel);

		switch (positiveVisible) {
		case ENABLED:
			btnPositive.setVisibility(View.VISIBLE);
			btnPositive.setEnabled(true);
			break;
		case DISABLED:
			btnPositive.setVisibility(View.VISIBLE);
			btnPositive.setEnabled(false);
			break;
		case INVISIBLE:
			btnPositive.setVisibility(View.INVISIBLE);
			btnPositive.setEnabled(false);
		}

		switch (neutralVisible) {
		case ENABLED:
			btnNeutral.setVisibility(View.VISIBLE);
			btnNeutral.setEnabled(true);
			break;
		case DISABLED:
			btnNeutral.setVisibility(View.VISIBLE);
			btnNeutral.setEnabled(false);
			break;
		case INVISIBLE:
			btnNeutral.setVisibility(View.INVISIBLE);
			btnNeutral.setEnabled(false);
		}
	}

	/**
	 * Uses AssignmentList's selected key, not selectedPosition, so it shows the committed choice
	 * rather than the highlighted row.
	 */
	public void updateSummary() {
		Resources resources = getContext().getResources();

		String key = assignments.getSelectedKey();
		if (key.equals(assignmentsKey)) {
			// With fewer than 2 entries the no-preset row is the only one, which gets its own
			// summary text.
			if (assignments.size() < 2) {
				setSummary(resources.getString(R.string.preference_mca_preset_selection_only_list_entry_no_preset_summary_label));
			} else {
				setSummary(resources.getString(R.string.preference_mca_preset_selection_first_list_entry_no_preset_summary_label));
			}
		} else {
			// Unsaved changes while assignments are disabled are shown by appending an asterisk to
			// the preset name.
			if (mcaManager.needsSave() && !assignments.isEnabled())
                setSummary(assignments.getSelectedName() + "*");
			else
                setSummary(assignments.getSelectedName());
		}
	}
}
