/*
 * Per-group MCA button that mirrors one group's state and sends table-state and reset messages
 * through McaResetCommand. refresh takes the group state from the third parameter, latches or
 * unlatches to follow McaManager's current MCA, and then redraws. Icon levels, label and text
 * colour depend on inputMode and on whether the touch listener is latched. A tap latches the
 * button and shows the reset label; finishHold clears the latch and sends a reset. For a group
 * with a single input, createChangeList rebinds the name and colour entries to that input's config
 * paths.
 */
package app.bus;

import android.util.Pair;
import android.widget.CompoundButton;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;

import app.assignments.McaManager;
import app.assignments.McaManager.GroupState;
import app.assignments.McaManager.McaId;
import app.mixer.ChannelColor;
import app.mixer.MixerChannel;
import app.mixer.Parameter;
import appcore.AppComponents;
import mca.McaResetCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class McaGroupButton extends LevelIconButton {
	
	// local members
	protected final int groupSize = 2;

	// references
	private final McaResetCommand mcaTarget;
	private final McaManager mcaManager = AppComponents.getInstance().getEventBus().findModule(McaManager.class);
	
	// view properties
	protected final String labelPrefix, resetLabel;
	
	// model properties
	protected GroupState inputMode;
	protected final int channel;

	/**
	 * channel is a zero-based group index; McaId.values()[channel + 1] and the shown number
	 * channel + 1 refer to the same group.
	 */
	public McaGroupButton(	McaResetCommand mcaController, CompoundButton button, int channel, 
			String scenePattern, Parameter sceneParam) {

		super(null, null, null, null, null, null, button, null, SelectionState.UNSELECTED, -1, 
				mcaController);

		// cached labels
		labelPrefix = ControlApplication.getAppContext()
				.getString(R.string.preference_mca_label_prefix);
		resetLabel = ControlApplication.getAppContext()
				.getString(R.string.preference_mca_label_reset_mode);
		
		// listen to the scene parameter
		addEntry(scenePattern, sceneParam, false);
		
		// cached view and controller reference
		this.channel = channel;
		this.inputMode = GroupState.OFF;
		this.mcaTarget = mcaController;
		checkInRadioGroup();
		// refresh runs only when a button exists, because LevelIconButton.refresh writes straight
		// to it.
		if (button != null) refresh();
	}	
	
	@Override
	protected final void updateDrawables() {
		// Latched means reset mode: scstLevel is 1 and assignLevel is 0. Otherwise assignLevel is
		// the group number; for example, group index 2 not in OFF mode gives sceneLevel 3, passed
		// on as innerLevelB. The state ordinal fills setIconLevels' scene slot and the colour
		// ordinal fills its assign slot.
		final int scstLevel = getTouchListener().isLatched() ? 1 : 0;
		final int sceneLevel = getChannelNumber();
		final int assignLevel = getTouchListener().isLatched() ? 0 : sceneLevel;
		super.setIconLevels(scstLevel, getStateOrdinal(), getColorOrdinal(), getOffLevel(), getSelectedIndex(), 
				getMcaLevel(), assignLevel, 0, 0, 0);
	}
	
	@Override
	protected List<Pair<String, Boolean>> createChangeList(boolean editing, boolean propagate) {
		List<Pair<String, Boolean>> changes = null;
		
		// refresh on editing
		final TreeSet<String> paths = mcaManager.getInputs(channel);
		// Only a group with exactly one input is rebound; in every other case null is returned.
		if (paths.size() == 1) {
			String channelPath = paths.first();
			// If entry 0 already sits under the input's path, the entries are already bound, so an
			// empty list is returned.
			if (!entries.get(0).first.startsWith(channelPath)) {
				// acquire old changes
				changes = mergeChanges((!editing && !propagate) ? 
						null : new ArrayList<Pair<String, Boolean>>(), false);
				
				// add changes for name and color
				setEntry(0, channelPath + "/config/name", null, true);
				setEntry(1, channelPath + "/config/color", null, true);
				
				// update view
				changes = mergeChanges(changes, true);
				
				// Subscriptions are pushed to the data model only when the button is shown and
				// propagation was asked for; the merged list is returned either way.
				if(shown && propagate) {
					AppComponents.getInstance().getDataModel().updateSubscriptions(this, changes);
				}
			} else {
				// prevent changes being added twice
				changes = new ArrayList<Pair<String, Boolean>>();
			}
		}
		return changes;
	}
	
	@Override
	public void activate() {
		// The table state is sent before the selection changes; group index 0 sends
		// McaId.values()[1].
		mcaTarget.sendTableState(McaId.values()[channel + 1]);
		super.activate();
	}		
	
	@Override public void refresh(Object... parameters) {
		setInputMode((GroupState) parameters[2]);
		// Keeps the check state in step with McaManager: a current MCA ordinal minus one equal to
		// channel makes this group current, so ordinal 3 activates group index 2. Any other
		// checked group is unlatched. activate also sends the table state.
		if (mcaManager.getCurrentMca().ordinal() - 1 == channel && !button.isChecked()) {
			activate();
		} else if (mcaManager.getCurrentMca().ordinal() - 1 != channel && button.isChecked()) {
			unlatch();
		}
		// An unnamed single-input group takes the short label of MixerChannel at the index of its
		// input.
		if (mcaManager.getInputs(channel).size() == 1 && ((String) parameters[0]).equals("")) {
			int inputIndex = AppComponents.getInstance().getBackend()
					.parseIndex(mcaManager.getInputs(channel).first());
			parameters[0] = MixerChannel.values()[inputIndex].getShortLabel();
		}
		super.refresh(parameters);
	}
	
	@Override
	protected void setupListeners() {
		super.setupListeners();
		// Guarded like the parent, because without a view no touch listener was attached.
		if (view != null) getTouchListener().setDelay(-1L);
	}
	
	@Override
	public void hide() { shown = false; }
	
	@Override
	public void show() { shown = true; }
	
	// queries
	private int getDisplayMode() {
		// Returns 0 when latched and selected, 1 for a single input and 2 otherwise. This value
		// drives the text colour and the colour ordinal.
		if (getTouchListener().isLatched() && displayState == SelectionState.SELECTED) return 0;
		else if (inputMode == GroupState.SINGLE_INPUT) return 1;
		else return 2;
	}
	
	@Override
	protected final String getLabel() {
		String label = "";
		
		switch (inputMode) {
			case OFF: label = ""; break;
			case SINGLE_INPUT: label = this.label; break;
			default:
		
				// attempt to acquire assigned name
				String name = AppComponents.getInstance().getEventBus().findModule(McaManager.class)
						.getGroupName(channel);
				// A group with no stored name falls back to the prefix plus its one-based number;
				// for example, group index 0 gives labelPrefix + "1".
				label = (name == null || name.equals("")) ? labelPrefix + (channel + 1) : name;
		}
		return label;
	}
	
	@Override
	protected final int getTextColor() {
		// Only single-input mode shows the input's colour; latched-and-selected mode and group
		// mode use BK's foreground.
		int textColor = ChannelColor.BK.getForeground();
		switch (getDisplayMode()) {
			case 1: textColor = color.getForeground();
		}
		return textColor;
	}
	
	@Override
	protected final int getColorOrdinal() {
		int ordinal = ChannelColor.BK.ordinal();
		switch (getDisplayMode()) {
			// Latched and selected uses ChannelColor.lastIndex() + 1, one level past every channel
			// colour.
			case 0: ordinal = ChannelColor.lastIndex() + 1; break;
			case 1: ordinal = color.ordinal();
		}
		return ordinal;
	}
	
	@Override
	protected int getSelectedIndex() {
		// Only a single-input group shows the selected cap index; every other mode gives 0.
		int index = 0;
		switch (inputMode) {
		case SINGLE_INPUT: index = selectedIndex; break;
		default:
	}
		return index;
	}
	
	/**
	 * getOffLevel, getChannelNumber and getMcaLevel turn inputMode into icon levels. The off level
	 * is 1 only for OFF, the group number is channel + 1 for every mode except OFF, and the MCA
	 * level is 1 only for MCA_GROUP.
	 */
	protected final int getOffLevel() {
		int offLevel = 0;
		switch (inputMode) {
		case OFF: offLevel = 1; break;
		}
		return offLevel;
	}
	
	protected final int getChannelNumber() {
		int channel = 0;
		switch (inputMode) {
		case OFF: channel = 0; break;
		default: channel = this.channel + 1; break;
		}
		return channel;
	}
	
	protected final int getMcaLevel() {
		int mcaLevel = 0;
		switch (inputMode) {
		case MCA_GROUP: mcaLevel = 1; break;
		}
		return mcaLevel;
	}	
	
	// selection state handler
	@Override
	protected final int getStateOrdinal() { return displayState.ordinal(); }
	
	protected final int getGroupLevel() { 
		return getTouchListener().isLatched() ? 1 : 0; 
	}
	
	// passive state handlers
	public void setInputMode(GroupState inputMode) { 
		
		// handle mode changed
		GroupState oldValue = this.inputMode;
		this.inputMode = inputMode;
		// An MCA_GROUP always draws in BK, whatever colour was set before.
		if (inputMode == GroupState.MCA_GROUP) {
			color = ChannelColor.BK;
		}
		// A mode change while latched leaves reset mode: onDeselected clears the latch and
		// redraws, and then clearIfCurrent runs.
		if (getTouchListener().isLatched() && this.inputMode != oldValue) {
			onDeselected();
			clearIfCurrent();
		}
	}	
	
	// MCA group state handlers	
	@Override public void finishHold() {
		// The latch is cleared before the reset is sent; the reset targets the /mca path numbered
		// channel + 1.
		getTouchListener().setLatched(false);
		clearIfCurrent();
		mcaTarget.sendReset(channel);
	}
	
	@Override
	public void onTapped() {
		// An OFF group ignores taps. Latching before refresh makes refresh show the reset label.
		if (inputMode != GroupState.OFF) {
			getTouchListener().setLatched(true);
			refresh();
			mcaTarget.sendTableState(McaId.values()[channel + 1]);
		}
	}
	
	@Override
	public void unlatch() {
		// onDeselected clears the latch and redraws before the parent sets the state to
		// UNSELECTED.
		onDeselected();
		super.unlatch();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		// When latched, this replaces the text and colour the parent refresh just set.
		if (getTouchListener().isLatched()) {
			button.setTextColor(ChannelColor.BK.getForeground());
			button.setText(resetLabel);
		}
	}
	
	@Override
	public void onDeselected() {
		// The null check is needed because the touch listener is set only once a view is bound.
		if (getTouchListener() != null) getTouchListener().setLatched(false);
		super.onDeselected();
	}
	
	// controller message handlers	
	@Override
	protected void onClearCheck() {
		// NO_MCA is sent before the parent clears the check.
		mcaTarget.sendTableState(McaId.NO_MCA);
		super.onClearCheck();
	}
	
}
