/*
 * Abstract toggle button whose ImageButton background is a StateListDrawable holding
 * LevelListDrawables. refresh(Object...) turns an enum's ordinal into the level, and refresh()
 * applies it to the current state and assigns the background again. bindViews must run first,
 * because refresh needs button and stateDrawable.
 */
package app.button;

import android.annotation.SuppressLint;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageButton;

import app.mixer.Parameter;
import choice.CheckableBinding;
import choice.ToggleController;
import ui.settings.SettingsLauncher;
import ui.touch.HoldTouchListener;

public abstract class StateButton extends CheckableBinding implements ToggleController {

	protected final SettingsLauncher owner;
	protected int level;
	protected ImageButton button;
	protected StateListDrawable stateDrawable;
	
	public StateButton(String address, Parameter range, SettingsLauncher owner) {
		super(address, range, null, null, 0, owner);
		level = 0;
		this.owner = owner;
		button = null;
		stateDrawable = null;
	}
	
	private void setLevel(int arg) {
		level = arg;
	}

	/**
	 * Only the current state's drawable gets the level, so that drawable must be a
	 * LevelListDrawable.
	 */
	protected final void setDrawableLevel(int param) {
		((LevelListDrawable) stateDrawable.getCurrent()).setLevel(param);
	}

	protected void bindButton() {
		if(view!=null)
		{
			setTouchListener(new HoldTouchListener(this, button));
		}
	}
	
	@Override
	public void bindViews(View... views) {
		// The button and drawable are captured before super.bindViews, so bindButton can hand the
		// button to the HoldTouchListener.
		if(views!=null&&views.length>0)
		{
			button = (ImageButton) views[0];
			if(button!=null)
			{
				stateDrawable = (StateListDrawable) button.getBackground();
			}
		}
		super.bindViews(views);
		bindButton();
	}

	@Override
	public void refresh(Object... param) {
		// An enum constant with ordinal 2 sets level 2; a null or empty array keeps the last
		// level.
		if(param!=null&& param.length>0) setLevel(((Enum<?>)param[0]).ordinal());
		refresh();
	}

	@Override
	public void release() {
		button = null;
		stateDrawable = null;
		super.release();
	}

	@Override
	public void hide() {
		shown = false;
	}

	@Override
	public void show() {
		shown = true;
	}

	@Override @SuppressLint("NewApi")
	public void refresh() {
		setDrawableLevel(level);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			button.setBackgroundDrawable(stateDrawable);
		else
			button.setBackground(stateDrawable);
	}

	@Override
	public void finishHold() {
		
	}

	@Override
	public void onTapped() {
		
	}
}
