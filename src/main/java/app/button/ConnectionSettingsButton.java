/*
 * Same shape as the app settings button: the constructor only forwards its three arguments to
 * StateButton, and activate is its single override.
 */
package app.button;

import app.mixer.Parameter;
import ui.settings.SettingsLauncher;

public class ConnectionSettingsButton extends StateButton {

	/**
	 * Activation opens the connection settings through the owning launcher.
	 */
	public ConnectionSettingsButton(String address, Parameter range, SettingsLauncher opener) {
		super(address, range, opener);
	}


	@Override
	public void activate() {
		owner.openConnectionSettings();
	}

}
