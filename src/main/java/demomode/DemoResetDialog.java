/*
 * Three-button dialog that resets demo mode through the shared ConnectivityTracker and stores the
 * outcome. The positive and neutral buttons call updateEnabled with the same first two arguments
 * and differ only in the third. Both then run saveDemoMode, which writes the tracker's isAvailable
 * value as "demo_mode" into a private preferences file. The negative button changes nothing.
 */
package demomode;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.velrario.android.control.app.xairq.R;

import dialogs.UiAction;

import appcore.AppComponents;
import appcore.RuntimeConfig;

import wifi.ConnectivityTracker;

public class DemoResetDialog implements UiAction {
	
	/**
	 * Process-wide instance, shared by the static saveDemoMode and both click handlers.
	 */
	private final static ConnectivityTracker demoSettings = ConnectivityTracker.getInstance();
	
	public static void saveDemoMode(Context context) {
		// commit writes synchronously on the calling thread, unlike apply.
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE).edit();
		// The value is read at save time, so a call made after updateEnabled stores the updated
		// availability.
		prefs.putBoolean("demo_mode", demoSettings.isAvailable());
		prefs.commit();
	}
	
	@Override
	public void onRun(final Context context, int which, Object... parameters) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Resources resources = context.getResources();

		// configure dialog
		builder.setIcon(R.drawable.od_jd_dia_question);
		builder.setTitle(resources.getString(R.string.preference_demo_mode_reset_dialog_title));
		builder.setMessage(resources.getString(R.string.preference_demo_mode_reset_dialog_message));

		// configure positive button
		builder.setPositiveButton(
			resources.getString(R.string.preference_demo_mode_reset_dialog_positive_button_label), 
			new DialogInterface.OnClickListener() {	
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	// perform reset
	            	demoSettings.updateEnabled(true, true, true);
	            	
	            	// Saved after updateEnabled so that the stored flag reflects the reset.
	            	DemoResetDialog.saveDemoMode(context);
	            	
	            	// debug
	            	if (AppComponents.verboseMode) 
	        			Log.d("DemoResetDialog", "demo mode reset");
	            	}
	            });

		// configure neutral button
		builder.setNeutralButton(
			resources.getString(R.string.preference_demo_mode_reset_dialog_neutral_button_label), 
			new DialogInterface.OnClickListener() {	
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	// perform reset
	            	demoSettings.updateEnabled(true, true, false);
	            	
	            	DemoResetDialog.saveDemoMode(context);
	            	}
	            });

		// configure negative button
		builder.setNegativeButton(
			resources.getString(R.string.preference_demo_mode_reset_dialog_negative_button_label), 
				new DialogInterface.OnClickListener() {		
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	// do nothing
	            	}
	            }
	        );

		AlertDialog dialog = builder.create();
		dialog.show();	 
		// The width is adjusted only after show().
		RuntimeConfig.applyCompatibilityWidth(dialog);
	}

}
