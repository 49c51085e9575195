/*
 * Opens the settings screens and a selection dialog from a fragment host, ignoring clicks that
 * come too soon after the last accepted one. Each opener must pass allowClick and have a non-null
 * source before it starts an activity or shows the dialog. The dialog is created once and reused,
 * and dismissSelectionDialog closes it and detaches the selection fragment found in the presenter
 * registry.
 */
package ui.settings;

import android.app.Activity;
import android.content.Intent;

import com.velrario.android.control.preferences.ui.appsettings.ActivityPreferenceAppSettings;
import com.velrario.android.control.preferences.ui.connectionsettings.ActivityPreferenceConnection;

import app.binding.SourcedBinding;
import app.dialogs.AlbeRixSelectionDialog;
import app.jalrator.AlbeRixSelectionFragment;
import app.pager.FragmentHost;
import appcore.AppComponents;
import dialogs.UiThreadRunner;

public class SettingsLauncher extends SourcedBinding {
	// minimum interval between accepted clicks
	public static long minIntervalMillis=1000;
	/**
	 * The timer starts at construction, so clicks in the first interval after creation are
	 * refused.
	 */
	private long lastClickTime=System.currentTimeMillis();
	private AlbeRixSelectionDialog selectionDialog = null;
	
	
	private boolean allowClick() {
		long t=System.currentTimeMillis();
		// The test is strictly greater: with the default 1000 ms, a click exactly 1000 ms after
		// the last accepted one is refused, and a refused click leaves the timer unchanged.
		if (t-lastClickTime>minIntervalMillis) {
			lastClickTime=t;
			return true;
		}else{
			return false;
		}
	}
	
	public SettingsLauncher(FragmentHost source) {
		super(source);
	}
	
	public void dismissSelectionDialog(){
		if (selectionDialog!=null) {
			selectionDialog.dismiss();
		}

		// hide the alberix fragment
		((AlbeRixSelectionFragment) AppComponents.getInstance().getPresenterRegistry().findViewController(AlbeRixSelectionFragment.class)).detach();

	}
	
	public void openAppSettings(){
		// allowClick runs first, so an accepted click resets the timer even when source is null.
		if (allowClick() && source!=null) {
			Intent s=new Intent(source.getActivity(), ActivityPreferenceAppSettings.class);
			source.getActivity().startActivity(s);
		}
	}

	public void openConnectionSettings(){
		if (allowClick() && source!=null) {
			Intent c=new Intent(source.getActivity(), ActivityPreferenceConnection.class);
			source.getActivity().startActivity(c);
		}		
	}

	
	public void showSelectionDialog(Object... extras) {
		if (allowClick() && source!=null) {
			if (selectionDialog==null) {
				selectionDialog=new AlbeRixSelectionDialog();
			}
			new UiThreadRunner().runOnUi(selectionDialog, (Activity)source, null, null, 0, extras);
		}
	}
}
