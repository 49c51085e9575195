/*
 * Keeps a toggle controller in step with its button's checked state: checking activates an off
 * target, unchecking unlatches an on one, and the target refreshes after every change.
 */
package ui.touch;

import android.widget.CompoundButton;

import choice.CheckableBinding;
import choice.ToggleController;

public class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

	final private ToggleController target;

	public CheckedChangeListener(ToggleController target) {
		super();
		this.target = target;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			if (!target.isOn()) {
				target.activate();
			}
		} else {
			if (target.isOn()) {
				target.unlatch();
			}
		}
		((CheckableBinding) target).refresh(); // here just to update the target's state whatever it is
	}

}
