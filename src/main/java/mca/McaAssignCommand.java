/*
 * Sends a channel's MCA assignment by writing to that channel's "/mcaass" path, applying settings,
 * flushing listeners and raising an event on the host.
 */
package mca;

import app.assignments.McaManager;
import app.binding.RangePatternMatcher;
import app.binding.SourcedBinding;
import app.mixer.Parameter;
import app.pager.FragmentHost;
import appcore.AppComponents;

public class McaAssignCommand extends SourcedBinding {

	// services
	private final AppComponents app = AppComponents.getInstance();
	/**
	 * Fields initialise in declaration order; target calls buildAssignPath, which needs backend,
	 * so backend must stay above it.
	 */
	private final RangePatternMatcher backend = app.getBackend();
	private final McaManager mcaManager = app.getEventBus().findModule(McaManager.class);

	// parameters
	private final Parameter target = backend.match(buildAssignPath(0), false).getFormat();

	// constructors

	public McaAssignCommand(FragmentHost source) {
		super(source);
	}
	

	// builders
	private String buildAssignPath(int index) {
		return backend.indexPrefix(index) + "/mcaass";
	}
	

	// commands
	public void sendAssignment(int index, boolean isSelected) {
		// A selected channel gets the current MCA's ordinal, otherwise 0. For example, ordinal 2
		// on channel 4 writes 2 to indexPrefix(4) + "/mcaass".
		setValue(isSelected ? mcaManager.getCurrentMca().ordinal() : 0, target, buildAssignPath(index));
		applySettings(true);
		flushListeners();
		source.sendEvent();
	}

}
