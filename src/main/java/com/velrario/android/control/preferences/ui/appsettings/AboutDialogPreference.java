/*
 * Shows a settings row that opens an About dialog with the app version, the supported console
 * models, the latest console version and two compact diagnostic lines built from device, layout,
 * orientation and connection state. The row's texts and click handler are set each time its view
 * is created. On click, the handler inflates the dialog layout through the host activity, fills
 * the text views and shows the dialog. setActivity must be called before the row is clicked, since
 * the handler uses that activity for inflation, shared preferences and the content resolver.
 */
package com.velrario.android.control.preferences.ui.appsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.Preference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrario.android.control.app.xairq.R;
import com.velrario.android.control.launch.StartupActivity;

import appcore.AppComponents;
import appcore.RuntimeConfig;

import layout.DensityBucket;

import models.ConsoleModel;

import app.screen.OrientationController;

import wifi.ConnectivityTracker;

public class AboutDialogPreference extends Preference {

	/**
	 * Field initialisers run after the Preference constructor, so getContext() already returns the
	 * context passed in. The orientation controller is looked up once per instance from the event
	 * bus.
	 */
	private final Resources resources = getContext().getResources();
	private final OrientationController orientationController = AppComponents
			.getInstance().getEventBus()
			.findModule(OrientationController.class);

	public AboutDialogPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * Host activity, set by ActivityPreferenceAppSettings.findAboutDialog in its onCreate; it
	 * stays null until then.
	 */
	ActivityPreferenceAppSettings activity;

	public void setActivity(ActivityPreferenceAppSettings activity) {
		this.activity = activity;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Not persistent, so clicking stores no value. Title and summary are rebuilt whenever a
		// row view is created, giving a summary like "<version label>: <versionName>".
		setPersistent(false);
		setTitle(resources.getString(R.string.preference_about_info_label));
		setSummary(resources.getString(R.string.preference_about_info_version)
				+ ": " + StartupActivity.versionName);
		setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				View aboutDialogView = activity.getLayoutInflater().inflate(
						R.layout.about_dialog, null, false);
				TextView appVersionLabel = aboutDialogView
						.findViewById(R.id.app_version);
				TextView supportedConsoleModels = aboutDialogView
						.findViewById(R.id.supported_console_models);
				TextView requiredVersion = aboutDialogView
						.findViewById(R.id.required_console_version);
				TextView myDeviceInfo = aboutDialogView
						.findViewById(R.id.mydevice_info);
				TextView myDeviceDetails = aboutDialogView
						.findViewById(R.id.mydevice_settings);

				// The runtime info title and text are made visible only in compatibility mode;
				// otherwise they keep the visibility set in the layout.
				if (RuntimeConfig.isCompatibilityMode()) {
					TextView infoTitle = aboutDialogView
							.findViewById(R.id.runtime_info_title);
					TextView infoText = aboutDialogView
							.findViewById(R.id.runtime_info_text);
					infoTitle.setVisibility(View.VISIBLE);
					infoText.setVisibility(View.VISIBLE);
				}

				appVersionLabel.setText(StartupActivity.versionName);

				// Joins the display names of supported models in enum order with ", ". With two
				// supported models A and B the text is "A, B"; with none it stays empty.
				ConsoleModel[] data = ConsoleModel.values();
				String consoleText = "";
				for (ConsoleModel model : data) {
					if (model.isSupported()) {
						if (consoleText.length() > 0) {
							consoleText += ", ";
						}
						consoleText += model.getDisplayName();
					}
				}
				supportedConsoleModels.setText(consoleText);
				requiredVersion.setText(ConsoleModel.getLatestVersion());

				SharedPreferences sharedPrefs = activity
						.getSharedPreferences(
								"mgeu_android_control_app_phone_xair_global_preferences",
								Context.MODE_PRIVATE);

				// First diagnostic line, with sections separated by " - ": the model, "A" plus the
				// Android release, the pixel size keys with "px" between them, the density with
				// "D" then the density bucket, and the dp size keys with "dp" between them. It
				// ends with "R" followed by 1 if the stored rotation flag is set, else 0; the
				// default false gives "R0".
				String infoString = Build.MODEL + " - ";

				infoString += "A" + android.os.Build.VERSION.RELEASE + " - ";

				infoString += RuntimeConfig.getSizeKey(false, true) + "px";
				infoString += RuntimeConfig.getSizeKey(false, false) + " - ";
				infoString += RuntimeConfig.getDensity() + "D";
				infoString += DensityBucket.getDensityBucket() + " - ";
				infoString += RuntimeConfig.getSizeKey(true, true) + "dp";
				infoString += RuntimeConfig.getSizeKey(true, false) + " - ";

				infoString += "R";

				boolean rotationBehaviourUnusual = sharedPrefs.getBoolean(
						"system_rotation_behaviour_unusual", false);

				infoString += booleanToInt(rotationBehaviourUnusual);

				myDeviceInfo.setText(infoString);

				ConnectivityTracker tracker = ConnectivityTracker.getInstance();

				// The second line starts with the reentry count capped at 2, so a count of 5
				// prints "2 - ".
				infoString = Math.min(AppComponents.getReentryCount(), 2)
						+ " - ";

				// The system auto-rotate setting follows "A", or -1 when it can't be read. The
				// lock flag, orientation mode and portrait flag then run on without separators,
				// e.g. "A1" + "0" + mode + "1".
				infoString += "A"
						+ Settings.System.getInt(
								activity.getContentResolver(),
								Settings.System.ACCELEROMETER_ROTATION, -1);
				infoString += booleanToInt(orientationController.isLocked());
				infoString += orientationController.getOrientationMode();
				infoString += booleanToInt(RuntimeConfig.isPortrait()) + " - ";

				// Connection block after "C": availability; the stored demo-mode flag (default
				// true, so 1 when unset); the connection state ordinal; the device status ordinal,
				// or "x" when there is no connection or status; then the Wi-Fi lock and legacy
				// flags.
				infoString += "C";
				infoString += booleanToInt(tracker.isAvailable());
				infoString += booleanToInt(sharedPrefs.getBoolean(
						"last_triggered_demo_mode_reset", true));
				infoString += tracker.getConnectionState().ordinal();

				if (tracker.getDeviceConnection() == null
						|| tracker.getDeviceConnection().getStatus() == null) {
					infoString += "x";
				} else {
					infoString += tracker.getDeviceConnection().getStatus()
							.ordinal();
				}

				infoString += booleanToInt(tracker.isWifiLocked());
				infoString += booleanToInt(tracker.isLegacyMode()) + " - ";
				infoString += "I" + StartupActivity.versionCode + " - ";

				// The model short code is added only for a known model other than UNKNOWN. It is
				// followed directly by the device name, or by "x" when the name is missing or
				// empty.
				if (tracker.getDeviceConnection() != null
						&& tracker.getDeviceConnection().getModel() != null
						&& tracker.getDeviceConnection().getModel() != ConsoleModel.UNKNOWN) {
					infoString += tracker.getDeviceConnection()
							.getModel().getShortCode();
				}

				if (tracker.getDeviceConnection() != null
						&& tracker.getDeviceConnection().getDeviceName() != null
						&& !tracker.getDeviceConnection().getDeviceName().equals("")) {
					String connectionName = tracker.getDeviceConnection()
							.getDeviceName();
					infoString += connectionName + " - ";
				} else {
					infoString += "x" + " - ";
				}

				// Ends with the layout description from RuntimeConfig, joined with the same " - "
				// separator.
				infoString += RuntimeConfig.describeLayouts(" - ");

				myDeviceDetails.setText(infoString);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.preference_about_dialog_title);
				builder.setView(aboutDialogView);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				// Compatibility width is applied to the dialog after show(). The handler returns
				// false, reporting the click as not handled.
				RuntimeConfig.applyCompatibilityWidth(alertDialog);
				return false;
			}
		});

		return super.onCreateView(parent);
	}

	private static int booleanToInt(boolean value) {
		return value ? 1 : 0;
	}
}
