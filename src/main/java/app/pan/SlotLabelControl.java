/*
 * Shows the label for one channel slot. In single-input mode it shows the channel name, in
 * mca-group mode the mca label prefix plus the 1-based mca number, and otherwise it hides the
 * label. The only subscribed entry is the mca mode, which subscribeMode sets. refresh(Object...)
 * stores the delivered mode, and refresh() resolves slot-based items again before each redraw.
 */
package app.pan;

import android.view.View;
import android.widget.TextView;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;

import app.mixer.MixerChannel;
import app.util.Texts;
import appcore.AppComponents;
import app.assignments.McaManager;
import app.mixer.Parameter;
import choice.CheckableBinding;

import java.util.Iterator;
import java.util.TreeSet;

public class SlotLabelControl extends CheckableBinding {

	/**
	 * The slot of the mca mode, used for both the entry list and the value array.
	 */
	protected final int indexMcaMode = 0;

	/**
	 * reference to the app core for backend access
	 */
	final AppComponents app = AppComponents.getInstance();

	/**
	 * the internal mca index
	 */
	private int mcaIndex;
	
	private final boolean slotBased;

	private int slotIndex;

	/**
	 * the mca assignment state
	 */
	private final McaManager mcaManager = AppComponents.getInstance().getEventBus().findModule(McaManager.class);

	/**
	 * the input mode, e.g. single input or mca group
	 */
	protected McaManager.GroupState inputMode;
	
	/**
	 * Read once from string resources in the constructor.
	 */
	protected final String labelPrefix;
	
	private int slotOffset = 0;
	

	
	public SlotLabelControl(int index, boolean slotBased) {
		super(null, null, null, null, 0, null);
		this.slotBased = slotBased;
		if(slotBased) {
			this.slotIndex = index;
			this.mcaIndex = resolveMcaIndex(index);
		}
		else {
		this.mcaIndex = index;
		}
		view = null;
		inputMode = McaManager.GroupState.SINGLE_INPUT;
		
		labelPrefix = ControlApplication.getAppResources().getString(R.string.preference_mca_label_prefix);

	}

	/**
	 * The mode address uses mcaIndex + 1 as two digits, so index 2 gives "/mca/03/mode".
	 */
	public void subscribeMode() {
		final Parameter mode = app.getBackend().getFormat("/mca/[01..04]/mode");
		setEntry(indexMcaMode, "/mca/" + Texts.padNumber(mcaIndex + 1, 2)
				+ "/mode", mode, false);
	}
	
	/*
	 * sets a slot indirection index offset; only allowed for slot-based items.
	 */
	public void setSlotOffset(int offset) {
		if(!slotBased) {
			throw new IllegalStateException("A non-slot-based ui item cannot be configured to have a slot indirection index offset! index="+mcaIndex + ", slotIndex=" + slotIndex);		
		}
		slotOffset = offset;
	}
	
	protected int getInputModeOrdinal() {
		return inputMode.ordinal();
	}

	/**
	 * Without an initial mca the result is slotOffset + i. Otherwise it is the channel of the i-th
	 * smallest input of that mca, or -1 when i lies outside the set.
	 */
	protected int resolveMcaIndex(int i) {
		final McaManager.McaId initialMca = mcaManager.getInitialMca();
		if(initialMca == McaManager.McaId.NO_MCA) {
			return slotOffset+i;
		}
		final TreeSet<String> inputs = mcaManager.getInputs(initialMca.ordinal()-1);
		if(i < inputs.size()-1) {
			int j = 0;
			final Iterator<String> ii = inputs.iterator();
			while (ii.hasNext()) {
				if(j==i) {
					return app.getBackend().parseIndex(ii.next());
				}
				ii.next();
				j++;
			}
		}
		else if(i == inputs.size()-1) {
			return app.getBackend().parseIndex(inputs.last());
		}
		return -1;
	}

	public void setInputMode(McaManager.GroupState mode) {
		inputMode = mode;
	}

	@Override
	public void refresh(Object... os) {
		// A missing mode counts as single input.
		if (os[indexMcaMode] == null)
			os[indexMcaMode] = McaManager.GroupState.SINGLE_INPUT;
		setInputMode((McaManager.GroupState) os[indexMcaMode]);
		refresh();
	}

	@Override
	public void hide() {
		shown = false;
	}

	@Override
	public void show() {
		shown = true;
	}

	@Override
	public void refresh() {
		
		// Slot-based items resolve on every redraw, so changes to slotOffset or to the mca inputs
		// show without a new change list.
		if(slotBased)
			this.mcaIndex = resolveMcaIndex(slotIndex);
		
		
		final TextView tv = (TextView) view;

		if (tv != null) {
			// A slot that resolves to no channel (-1) hides the label in single-input mode.
			if (mcaIndex != -1 && getInputModeOrdinal() == McaManager.GroupState.SINGLE_INPUT.ordinal()) {
				// With the mode subscribed and the mca holding inputs, the smallest input string
				// names the channel; otherwise mcaIndex itself indexes MixerChannel. Example:
				// index 0 with no mode entry shows MixerChannel.values()[0].
				int channel = mcaIndex;
				if(entries.get(indexMcaMode) != null && 
						entries.get(indexMcaMode).first != null &&
						!(mcaManager.getInputs(mcaIndex).isEmpty())) {
					final String firstItem = (String) mcaManager.getInputs(mcaIndex).first();
					channel = app.getBackend().parseIndex(firstItem);
				}
				tv.setText(MixerChannel.values()[channel].toString());

				view.setVisibility(visibilityOf(true));
			}
			else if(getInputModeOrdinal() == McaManager.GroupState.MCA_GROUP.ordinal()) {
				// Example: mcaIndex 2 shows the prefix followed by "3".
				tv.setText(labelPrefix + (mcaIndex+1));
				view.setVisibility(visibilityOf(true));
			}
			else {
				// INVISIBLE rather than GONE, so the label keeps its layout space.
				view.setVisibility(visibilityOf(false));
			}
		}
	}	

	protected int visibilityOf(boolean b) {
		if (b) {
			return View.VISIBLE;
		}
		else {
			return View.INVISIBLE;
		}
	}
}
