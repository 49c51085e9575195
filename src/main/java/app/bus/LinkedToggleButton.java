/*
 * Channel button that shows which MCA the channel belongs to and its link side; binding disables
 * the first view when it is a ToggleButton. Before each refresh it looks up the channel's MCA
 * through McaManager, and updateDrawables passes levels to LevelIconButton.setIconLevels with the
 * scene and pressed-state slots at 0.
 */
package app.bus;

import android.view.View;
import android.widget.ToggleButton;

import app.assignments.McaManager;
import app.mixer.Parameter;
import appcore.AppComponents;
import mca.McaAssignCommand;

public class LinkedToggleButton extends LinkedChannelButton {
	
	// services
	private final McaManager mcaManager = AppComponents.getInstance().getEventBus()
			.findModule(McaManager.class);	
	
	// local members
	protected final int groupId = 3;
	
	// view state
	protected boolean pending;
	protected boolean enabled2;
	
	// constructors
	public LinkedToggleButton(McaAssignCommand source, int channel, 
			String nameFormat, Parameter nameParam, String colorFormat, Parameter colorParam, 
			String levelFormat, Parameter levelParam, String sceneFormat, Parameter sceneParam, 
			String linkFormat, Parameter linkParam) {
		
		// The scene format and parameter fill the parent's link-entry slot, and no button is
		// passed; the link pair is added as a further entry below.
		super(nameFormat, nameParam, colorFormat, colorParam, levelFormat, levelParam, sceneFormat, 
				sceneParam, null, channel, source);
		
		// add link parameter
		addEntry(linkFormat, linkParam, false);		
		
		// configure state
		enabled2 = true;
		pending = false;
	}

	@Override
	public void bindViews(View... views) {
		super.bindViews(views);
		
		// disable main button
		if (views[0] instanceof ToggleButton) {
			((ToggleButton) views[0]).setEnabled(false);
		}
	} 
	
	@Override
	protected void updateDrawables() {
		// The MCA index goes to innerLevelB and the link side to outerLevelC of the interior
		// layers.
		super.setIconLevels(0, 0, getColorOrdinal(), 0, getSelectedIndex(), 0, getMcaIndex(), 
				getLinkedChannelIndex(), 0, 0);
	}
	
	@Override public void refresh(Object... parameters) {
		// The MCA is resolved before super.refresh because that call ends in updateDrawables,
		// which reads getMcaIndex.
		setMca(mcaManager.findMca(AppComponents.getInstance().getBackend()
				.indexPrefix(channel)));
		super.refresh(parameters);
	}

	@Override
	public int getLinkedChannelIndex() {
		
		// link side as icon level
		if (!enabled2 && pending) return 0;
		switch (linkState) {
			case IS_LEFT_LINKED_CHANNEL: return 1;
			case IS_RIGHT_LINKED_CHANNEL: return 2;
			default: return 0;
		}
	}	
	
	@Override
	public void hide() { shown = false; }
	
	@Override
	public void show() { shown = true; }


}
