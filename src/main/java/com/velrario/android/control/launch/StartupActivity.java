/*
 * Decides at launch between a first-run configuration pass and a direct start of MainActivity.
 * onCreate reads the screen shape and the saved configuration flag and may lock the orientation.
 * It then either loads stored metrics or starts StartupPlumbActivity to measure them, and that
 * activity's result sets metricsReady. onResume waits for metricsReady, then either runs a timed
 * progress thread that saves the completed flag or waits 300 ms; both threads end in launchMain.
 * The static fields outlive a single instance, so a recreated activity skips steps already done in
 * the process.
 */
package com.velrario.android.control.launch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.monitor.ui.screenbuildup.MainActivity;
import com.velrario.android.control.app.xairq.R;

import app.pager.BaseSwipeActivity;

import app.assignments.McaManager;

import appcore.AppComponents;
import appcore.AppBootstrap;
import appcore.RuntimeConfig;

import app.osc.OscPathRegistry;
import registry.ResponderRegistry;
import app.mixer.sync.MuteLinkProvider;
import app.mixer.sync.ChannelProvider;
import app.alberix.BusLinkListener;
import connection.ConnectionStateProvider;
import app.screen.OrientationController;
import app.network2.NetworkChangeType;
import config.LimitProvider;

/**
 * Startup activity which configures the screen metrics if needed and then opens the main activity.
 */
public class StartupActivity extends BaseSwipeActivity {
	/**
	 * Static state kept across activity instances. -2 in the orientation fields means no
	 * orientation has been locked yet.
	 */
	private static boolean isPortrait = true;
	public static int versionCode;
	public static String versionName;
	private static boolean metricsReady;
	private static int requestedOrientation = -2;
 	private static int oppositeOrientation = -2;

	private TextView actionText;
    private TextView iconText;
    private TextView configText;

  	private final AppComponents serviceRegistry =
		AppComponents.create(OscPathRegistry.class, ResponderRegistry.class,
                MuteLinkProvider.class, ChannelProvider.class,
                McaManager.class, BusLinkListener.class, ConnectionStateProvider.class,
                OrientationController.class);

    private ProgressBar progressBar;
    private SharedPreferences preferences;

	private int progress = 0;
	private boolean configComplete = false;

	@Override
	public void onWifiStateChanged(NetworkChangeType change) {
	}
	
	/**
	 * Locks the orientation the screen is in now. oppositeOrientation holds the opposite one.
	 * Reverse constants are used only from API 9.
	 */
	private void setOrientation(boolean isReverse) {
		// Maps the screen shape and reverse flag to a lock and its opposite. For example,
		// landscape held at 270 degrees gives REVERSE_LANDSCAPE with REVERSE_PORTRAIT as the
		// opposite. Below API 9 the plain constants are used.
		if (isPortrait) {
			if (isReverse && Build.VERSION.SDK_INT >= 9) {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				oppositeOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			} else {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				oppositeOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		} else {
			if (isReverse && Build.VERSION.SDK_INT >= 9) {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				oppositeOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			} else {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				oppositeOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}
	}

	/**
	 * Sleeps 40 ms and returns the progress unchanged, so each step of the configuration loop
	 * advances by one and takes about 40 ms.
	 */
	private final int throttle(final int progress){
		try {
			Thread.sleep(40);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return progress;
	}

	private void launchMain() {
		// A start-up thread of an earlier resume may already have launched main.
		if (isFinishing()) {
			return;
		}
		// Marks the application initialized before MainActivity starts. finish then removes this
		// screen from the back stack.
		ControlApplication.markInitialized();
		final Intent intent = new Intent(ControlApplication.getAppContext(), MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	/**
	 * Any result sets metricsReady, whatever the request or result code. Android delivers it
	 * before onResume, so the following onResume proceeds.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//result of plumb
		metricsReady = true;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		serviceRegistry.markDestroyed();

		AppBootstrap.loadVersionInfo();


		setContentView(R.layout.activity_startup);

    	actionText = findViewById(R.id.splash_action_text);
        iconText = findViewById(R.id.splash_icon);
        configText = findViewById(R.id.splash_config_text);
		progressBar = findViewById(R.id.splash_config_progress);

		// load current shared preferences...
		this.preferences = this.getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE);

		// determine the screen state...
		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

		// init the display metrics of this screen
		final DisplayMetrics displayMetrics = new DisplayMetrics();
    	display.getMetrics(displayMetrics);
        // The screen shape at creation decides portrait, e.g. 1080 x 1920 is portrait; a square
        // screen counts as landscape.
        isPortrait = displayMetrics.widthPixels < displayMetrics.heightPixels;
        RuntimeConfig.setPortrait(isPortrait);

        // load configuration complete ...
		this.configComplete = preferences.getBoolean("startup_app_configuration_complete", false);

		// force an update of the runtime preferences if needed...
		// else, the runtime config is already updated...
		if (!this.configComplete){
			// Before the first configuration the migration result is ignored, since the
			// configuration runs anyway.
			RuntimeConfig.migrateCompatibilityPrefs(preferences);
		}

		if (this.configComplete){
			// as a little extra, we check if the runtime config has to be updated, just in case...
			this.configComplete = !RuntimeConfig.migrateCompatibilityPrefs(preferences);
			if (this.configComplete){
				RuntimeConfig.updateScreenSize(getResources(), getWindowManager(), -1, -1, isPortrait);       
				// In compatibility mode the saved metrics are loaded and creation ends early.
				// metricsReady lets onResume launch main.
				if (RuntimeConfig.isCompatibilityMode()) {
					RuntimeConfig.loadMetrics(this.preferences);
					metricsReady = true;
					return;
				}
			}
			if (!this.configComplete) {
	       		// The splash then shows the settings-changed text, and metricsReady is cleared so
	       		// the metrics are measured again unless AppComponents reports re-entry.
	       		configText.setText(getResources().getString(R.string.startup_splash_text_settings_changed) + "\n" + 
						getResources().getString(R.string.startup_config_text));       		
	       		metricsReady = false;
			}			
		}
		
		if (!this.configComplete){
			// Only the first unconfigured start in the process locks the orientation, and
			// rotations 180 and 270 count as reverse. If requesting the lock changes the reported
			// rotation, the other reverse variant is requested instead and
			// system_rotation_behaviour_unusual is saved.
			if (requestedOrientation == -2){	
					
				boolean isReverse = display.getRotation() == Surface.ROTATION_180
											|| display.getRotation() == Surface.ROTATION_270;
				setOrientation(isReverse);
					final int screenRotation = display.getRotation();
					setRequestedOrientation(requestedOrientation);
				if (display.getRotation() != screenRotation) {
					setOrientation(!isReverse);
					setRequestedOrientation(requestedOrientation);
					final SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("system_rotation_behaviour_unusual", true);
					editor.commit();
				}
			}
		}
		// The first run measures the screen in StartupPlumbActivity. Its result sets metricsReady
		// through onActivityResult.
		if (!metricsReady) {
			// Saved metrics are reused when configuration is complete or AppComponents reports
			// re-entry; otherwise the screen is measured for the first time.
			if (configComplete || AppComponents.isReentered()) {
				RuntimeConfig.loadMetrics(this.preferences);
				metricsReady = true;
			} else {
				//very first time, need to check for density
				RuntimeConfig.updateScreenSize(getResources(), getWindowManager(), -1, -1, isPortrait);
				// Request code 1; onActivityResult then sets metricsReady for this flow.
				Intent intent = new Intent(ControlApplication.getAppContext(), StartupPlumbActivity.class);
				startActivityForResult(intent, 1);
			}
		}
	}

	@Override
	protected void onDestroy() {
			// The background runnables check progressBar for null to detect this.
			actionText = null;
			configText = null;
			progressBar = null;
	        iconText = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// onPauseHook runs in onPause before API 11 and in onStop from API 11 on.
		if (Build.VERSION.SDK_INT < 11) {
			onPauseHook();
		}
		actionText.setText(R.string.startup_splash_text_launch);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing starts until metrics are ready. After StartupPlumbActivity returns,
		// onActivityResult has set the flag before this call.
		if (!metricsReady) {
			return;
		}

		if (!this.configComplete){
			RuntimeConfig.saveLayouts(preferences);
			configText.setVisibility(View.VISIBLE);

			// initial configuration step
			iconText.setBackgroundResource(R.drawable.ic_launcher);
			this.progressBar.setVisibility(View.VISIBLE);
			actionText.setVisibility(View.VISIBLE);
			actionText.setText(R.string.startup_splash_text_config);

			// max progress of the configuration step
			final int limit = new LimitProvider().getLimit();
			this.progressBar.setMax(limit);
			
			(new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// throttle never returns more than it was given, so progress rises by exactly
					// one per step.
					for (progress = 0; progress <= limit;) {
						final int srcProgress = progress;
						final int newProgress = throttle(progress);

						if (newProgress <= srcProgress) {
							progress++;
						} else {
							progress = newProgress;
						}

						// The posted runnable reads the progress field when it runs, so it shows
						// the latest count rather than necessarily the count at posting.
						StartupActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// onDestroy has cleared the views when Back ended the activity first.
								if (progressBar != null) {
									progressBar.setProgress(progress);
								}
							}
						});
					}
					// Committing the flag makes later starts take the direct path. commit writes
					// synchronously, here on the background thread.
					configComplete = true;
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("startup_app_configuration_complete",
							true);
					editor.commit();

					StartupActivity.this.runOnUiThread(new Runnable() {

						public void run() {
							if (progressBar == null) {
								return;
							}
							progressBar.setVisibility(View.INVISIBLE);
							progressBar.setProgress(progressBar.getMax());
							configText.setVisibility(View.INVISIBLE);
							actionText.setText(R.string.startup_splash_text_config);
						};
					});
					// launchMain is called from the background thread, not the UI thread.
					launchMain();
				}
			})).start();

		}else{
			// The icon text is CM in compatibility mode and empty otherwise.
			String icon = "";
			if (RuntimeConfig.isCompatibilityMode()) {
				icon += " CM";
			}
			iconText.setText(icon.trim());
			RuntimeConfig.loadLayouts(preferences);
			(new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Each resume with ready metrics starts another such thread; the isFinishing
					// check in launchMain stops repeat launches.
					launchMain();
				}
			})).start();
		}
	}

	@Override
	protected void onStop() {
		if (Build.VERSION.SDK_INT >= 11) {
			onPauseHook();
		}
		super.onStop();
	}

	private void onPauseHook() {
	}

	@Override
	public void sendEvent(Object... args) {
	}
}
