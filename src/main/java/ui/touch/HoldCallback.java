/*
 * Runs on the UI thread when a hold timer expires: a plain tap if no release is under way,
 * otherwise it clears latch and pending release, re-registers the view as pressed and refreshes.
 */
package ui.touch;

import android.content.Context;

import java.util.Map;

import choice.CheckableBinding;
import dialogs.UiAction;

class HoldCallback implements UiAction {

	final HoldRunnable runnable;
	
	HoldCallback(HoldRunnable h) {
		super();
		runnable=h;
	}
	
	@Override
	public void onRun(Context context, int mode, Object... params) {
		// do the regular click and update the state
		if(runnable.owner.target == null) {
			return;
		}
		
		if(!HoldTouchListener.releasing){
			runnable.owner.target.onTapped();
		}else{
			runnable.owner.latched=false;
			runnable.owner.pendingRelease=false;
			HoldTouchListener.pressedViews.put(runnable.view, runnable.owner.target);
			((CheckableBinding) runnable.owner.target).refresh();
		}
	
	}

}
