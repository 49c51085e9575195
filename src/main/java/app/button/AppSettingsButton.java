/*
 * Passes address, range and launcher unchanged to the StateButton constructor and overrides only
 * activate, so all other behavior comes from StateButton.
 */
package app.button;

import app.mixer.Parameter;
import ui.settings.SettingsLauncher;

public class AppSettingsButton extends StateButton {

	/**
	 * Activation opens the application settings through the owning launcher.
	 */
	public AppSettingsButton(String address, Parameter range, SettingsLauncher opener) {
		super(address, range, opener);
	}
	
	@Override
	public void activate() {
		owner.openAppSettings();
	}

}
