/*
 * Abstract base for per-channel buttons that draw a stereo-link side and an MCA index as icon
 * levels. refresh reads the link state from the third parameter and fills an empty name from
 * MixerChannel. It then hands over to LevelIconButton.refresh, which applies the label and colour
 * and redraws through the subclass's updateDrawables.
 */
package app.bus;

import android.widget.CompoundButton;

import app.assignments.McaManager.McaId;
import app.binding.SourcedBinding;
import app.mixer.MixerChannel;
import app.mixer.OnOff;
import app.mixer.Parameter;

abstract public class LinkedChannelButton extends LevelIconButton {
	
	// constant choices
	protected static enum LinkState { OFF, IS_LEFT_LINKED_CHANNEL, IS_RIGHT_LINKED_CHANNEL }
	
	// local members
	protected final int groupSize = 2;
	
	// view state
	protected final int channel;
	protected LinkState linkState;
	
	protected int mcaIndex;	

	protected LinkedChannelButton(String nameFormat, Parameter nameParam, 
			String colorFormat, Parameter colorParam, String levelFormat, Parameter levelParam, 
			String linkFormat, Parameter linkParam, CompoundButton button, int channel, 
			SourcedBinding source) {

		// Index -2, a null layout id and UNSELECTED as the starting state are passed through; the
		// link entry is added after the parent's own entries.
		super(	nameFormat, nameParam, colorFormat, colorParam, levelFormat, levelParam, button, 
				null, LevelIconButton.SelectionState.UNSELECTED, -2, source);
		
		// add linking parameter
		addEntry(linkFormat, linkParam, false);
		this.channel = channel;
        
		linkState = LinkState.OFF;
		mcaIndex = 0;
	}

	@Override public void refresh(Object... parameters) {
		// The link state is set first so that the redraw at the end of super.refresh already sees
		// it.
		setLinkState((OnOff) parameters[2]);		
		// Only an empty name is replaced; a null name is left as it is.
		if (parameters[0] != null && ((String) parameters[0]).equals("")) 
			parameters[0] = MixerChannel.values()[channel].toString();
		super.refresh(parameters);
	}
	
	@Override public void finishHold() { }
	
	@Override public void onTapped() { }

	// linking state handler
	public void setLinkState(OnOff chState) {
		if (chState == OnOff.OFF) linkState = LinkState.OFF;
		else {
			// Channels pair up by groupSize: even channels are the left side and odd ones the
			// right. For example, channel 5 gives 5 % 2 = 1, the right side, which is icon level
			// 2.
			if ((channel % groupSize) == 0) linkState = LinkState.IS_LEFT_LINKED_CHANNEL;
			else linkState = LinkState.IS_RIGHT_LINKED_CHANNEL;
		}
	}
	
	public int getLinkedChannelIndex() {
		
		// link side as icon level
		switch (linkState) {
			case IS_LEFT_LINKED_CHANNEL: return 1;
			case IS_RIGHT_LINKED_CHANNEL: return 2;
			default: return 0;
		}
	}
	
	// MCA handlers
	public void setMca(McaId mca) {
		this.mcaIndex = mca.ordinal();
	}
	
	public int getMcaIndex() {
		return mcaIndex;
	}	
	
}
