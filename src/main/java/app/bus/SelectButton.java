/*
 * Channel button that, through McaAssignCommand, assigns its channel to the current MCA when
 * activated and removes it on unlatch. refresh recomputes the channel's MCA and selects or
 * deselects the button through selectInternal and deselectInternal. Those two call the parent
 * methods directly, so they change the display without sending an assignment.
 */
package app.bus;

import app.assignments.McaManager;
import app.mixer.Parameter;
import appcore.AppComponents;
import mca.McaAssignCommand;
import ui.touch.HoldTouchListener;

public class SelectButton extends LinkedChannelButton {
	
	// services
	private final McaManager mcaManager = AppComponents.getInstance().getEventBus()
			.findModule(McaManager.class);

	// references
	private final McaAssignCommand mcaController;
	
	// local members
	protected final int firstIndex = 3;
	protected final int secondIndex = 4;

	public SelectButton(	McaAssignCommand chController, int channel, 
							String nameFormat, Parameter nameParam, String colorFormat, 
							Parameter colorParam, String levelFormat, Parameter levelParam, 
							String sceneFormat, Parameter sceneParam, String linkFormat, 
							Parameter linkParam) {

		// As in LinkedToggleButton, the scene pair fills the parent's link slot and no button is
		// passed.
		super(nameFormat, nameParam, colorFormat, colorParam, levelFormat, levelParam, sceneFormat, 
				sceneParam, null, channel, chController);
		
		// configure references
		this.mcaController = chController;	
		
		// add link parameter
		addEntry(linkFormat, linkParam, false);
	}

	@Override
	protected void updateDrawables() {
		// Unlike LinkedToggleButton, this passes the selection state ordinal in the scene slot.
		super.setIconLevels(0, getStateOrdinal(), getColorOrdinal(), 0, getSelectedIndex(), 0, getMcaIndex(), 
				getLinkedChannelIndex(), 0, 0);
	}
	
	@Override
	public void activate() {
		super.activate();
		// The assignment is sent after the state becomes SELECTED and carries the current MCA's
		// ordinal.
		mcaController.sendAssignment(channel, true);
	}
		
	@Override public void refresh(Object... parameters) {
		// The MCA is resolved first, so the check below and the redraw inside super.refresh both
		// use it.
		setMca(mcaManager.findMca(AppComponents.getInstance().getBackend()
				.indexPrefix(channel)));
		// The button shows as selected only when the channel has an MCA and it is the current one;
		// mcaIndex 0 means none.
		if (mcaIndex != 0 && mcaIndex == mcaManager.getCurrentMca().ordinal()) {
			selectInternal();	// only select if set by current MCA
		} else deselectInternal();
		super.refresh(parameters);
	}
	
	@Override
	protected void setupListeners() {
		// Replaces the parent's setup: only a HoldTouchListener with flags (true, false) is
		// attached, and no checked-change listener.
		if (view != null) {
			HoldTouchListener holdListener = new HoldTouchListener(this, button);
			holdListener.setFlags(true, false);

			setTouchListener(holdListener);
		}
	}	

	@Override
	public void hide() { shown = false; }
	
	@Override
	public void show() { shown = true; }
	
	// selection handler
	public void selectInternal() { super.activate(); }
	
	/**
	 * super here is the parent's unlatch, so no unassignment is sent; selectInternal bypasses this
	 * class's activate in the same way.
	 */
	public void deselectInternal() { super.unlatch(); }
	
	// selection override
	@Override
	public void unlatch() { 
		super.unlatch(); 
		// Unlatching writes 0 as the channel's assignment.
		mcaController.sendAssignment(channel, false);
	}
	
	@Override
	public void refresh() { super.refresh(); }
	
}
