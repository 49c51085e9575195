/*
 * Measures the root view in portrait and then in landscape, forcing each orientation in turn, and
 * saves both sets of screen metrics before returning RESULT_OK to StartupActivity.
 * applyOrientation runs on every global layout and configuration change until both are done.
 * Clearing rootView then makes further calls return early.
 */
package com.velrario.android.control.launch;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.velrario.android.control.app.xairq.R;

import appcore.RuntimeConfig;

public class StartupPlumbActivity extends Activity {
    private View rootView = null;
	private boolean portraitDone = false, landscapeDone = false;
	
	private void applyOrientation() {
		if (rootView == null) {
			return;
		}
		final boolean portrait = rootView.getWidth() < rootView.getHeight();
		// The size is taken when an orientation is seen for the first time, or when RuntimeConfig
		// still holds a zero width for it.
		if ((portrait && !portraitDone) || (!portrait && !landscapeDone) || RuntimeConfig.getWidthDp(portrait) == 0 || RuntimeConfig.getWidthDp(portrait) == 0) {
			RuntimeConfig.updateScreenSize(getResources(), getWindowManager(), rootView.getWidth(), rootView.getHeight(), portrait);
		}
		if (portrait) {
			portraitDone = true;
		} else {
			landscapeDone = true;
		}
		// Portrait is forced first, then landscape, so both are measured however the device is held.
		if (!portraitDone) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (!landscapeDone) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			// Uses the same preference file as StartupActivity, which reads the metrics back on
			// later starts.
			SharedPreferences preferences = this.getSharedPreferences("mgeu_android_control_app_phone_xair_global_preferences", Context.MODE_PRIVATE);
			RuntimeConfig.saveMetrics(preferences);
            rootView = null;
			setResult(Activity.RESULT_OK);
			finish();
            finishActivity(RESULT_OK);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    applyOrientation();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_plumb);
        rootView = findViewById(R.id.activity_area);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				applyOrientation();
			}
		});
    }

    @Override
    protected void onDestroy() {
        rootView = null;
        super.onDestroy();
    }
}
