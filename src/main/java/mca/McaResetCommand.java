/*
 * Sends MCA table-state and per-group reset messages through SourcedBinding, flushing listeners
 * and raising a host event after each.
 */
package mca;

import app.assignments.McaManager.McaId;
import app.binding.SourcedBinding;
import app.mixer.Parameter;
import app.pager.FragmentHost;
import app.util.Texts;
import appcore.AppComponents;

public class McaResetCommand extends SourcedBinding {

	// parameters
	private final Parameter resetTarget = AppComponents.getInstance().getBackend()
			.match(buildResetPath(0), false).getFormat();
	/**
	 * Same Parameter object as resetTarget, so both commands use the reset path's format.
	 */
	private final Parameter defaultTarget = resetTarget;

	// constructors
	public McaResetCommand(FragmentHost source) {
		super(source);
	}

	// builders
	private String buildResetPath(int index) {
		// Group index 0 becomes number 1, passed to Texts.padNumber with width 2.
		return "/mca/" + Texts.padNumber(index + 1, 2) + "/reset";
	}

	// commands
	public void sendTableState(McaId state) {
		// Unlike sendReset, settings are not applied before flushing.
		setValue(state.ordinal(), defaultTarget, "/mca/asstablestate");
		flushListeners();
		source.sendEvent();
	}

	public void sendReset(int index) {
		// The reset carries a null value; only the path selects the group.
		setValue(null, resetTarget, buildResetPath(index));
		applySettings(true);
		flushListeners();
		source.sendEvent();
	}

}
