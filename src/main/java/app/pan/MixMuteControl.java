/*
 * Drives an on/off indicator for one channel and hides it unless that channel is in single-input
 * mode. The channel is either a fixed index or the one an mca slot resolves to. createChangeList
 * builds addresses from the channel prefix into fixed entry slots. The data model then delivers
 * their values in the same slot order to refresh(Object...), which folds the mute group and dca
 * states into one TriState. refresh() then sets the level of the view's LevelListDrawable from
 * that state's ordinal. Slot-based items resolve their channel again on each change list, while
 * the others keep the fixed index.
 */
package app.pan;

import android.graphics.drawable.LevelListDrawable;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import app.assignments.McaManager;
import app.alberix.AlbeRixState;
import app.mixer.OnOff;
import app.mixer.Parameter;
import app.mixer.TriState;
import app.util.Texts;
import appcore.AppComponents;
import choice.CheckableBinding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class MixMuteControl extends CheckableBinding {

	/**
	 * These slot numbers index both the entry list built in the constructor and the value array
	 * passed to refresh, so they must follow the constructor's addEntry order.
	 */
	protected final int mixOnSlot = 0;
	protected final int modeSlot = 1;
	protected final int dcaGroupSlot = 2;
	protected final int muteGroupSlot = 3;
	protected final int hardMuteSlot = 4;
	protected final int dcaMuteSlot = 5;
	protected final int muteGroup1Slot = 6;
	protected final int muteGroup2Slot = 7;
	protected final int muteGroup3Slot = 8;
	protected final int muteGroup4Slot = 9;
	protected final int dca1OnSlot = 10;
	protected final int dca2OnSlot = 11;
	protected final int dca3OnSlot = 12;
	protected final int dca4OnSlot = 13;
	

	/**
	 * reference to the app core for backend access
	 */
	final AppComponents app = AppComponents.getInstance();

	/**
	 * state of the selected mix bus
	 */
	AlbeRixState mixState = AlbeRixState.getInstance();

	/**
	 * the mca assignment state
	 */
	private final McaManager mcaManager = AppComponents.getInstance().getEventBus().findModule(McaManager.class);

	/**
	 * Looked up once per instance. Mute groups and dcas 2 to 4 reuse the formats of group 1.
	 */
	final Parameter hardMuteParam = app.getBackend().match("/-prefs/hardmute", false).getFormat();
	final Parameter dcaMuteParam = app.getBackend().match("/-prefs/dcamute", false).getFormat();
	final Parameter dcaOnParam = app.getBackend().match("/dca/1/on", false).getFormat();
	final Parameter muteParam = app.getBackend().match("/config/mute/1", false).getFormat();
	
	/**
	 * address prefix of the assigned channel
	 */
	protected String label;

	/**
	 * the on/off state shown by the level drawable
	 */
	protected TriState filterState;

	/**
	 * the input mode, e.g. single input or mca group
	 */
	protected McaManager.GroupState inputMode;

	/**
	 * the background drawable, for level-transforming
	 */
	protected LevelListDrawable levelDrawable;
	
	/**
	 * the zero-based internal mca index
	 */
	private int mcaIndex;
	
	/**
	 * When true, the item follows a slot position rather than a fixed channel: slotIndex plus
	 * slotOffset, or a position in the mca's input set.
	 */
	private final boolean slotBased;

	private int slotIndex;
	
	private final boolean indexedMix;
	
	/**
	 * Added only in the NO_MCA branch of resolveMcaIndex. It is still 0 while the constructor
	 * runs, so it takes effect from the next createChangeList.
	 */
	private int slotOffset = 0;

	/**
	 * @param index
	 * @param slotBased indicates that this item can only change slots through the
	 * slot index offsets functionality.
	 * @param indexedMix addresses the on state of the currently selected mix instead of the main mix
	 */
	public MixMuteControl(int index, boolean slotBased, boolean indexedMix) {
		super(null, null, null, null, 0, null);
		this.slotBased = slotBased;
		// mcaIndex is -1 when the slot resolves to no channel; label then stays null and no
		// channel address is built.
		if(slotBased)
			{
				this.slotIndex = index;
				this.mcaIndex = resolveMcaIndex(index);
			}
		else {
			this.mcaIndex = index;
		}
		this.indexedMix = indexedMix;
		
		// placeholders for the dynamically addressed entries,
		// followed by the mute related parameters
        addEntry(null, null, false);
        addEntry(null, null, false);
        addEntry(null, null, false);
        // The hard mute and dca mute preferences, four mute groups and four dca on states have
        // fixed addresses and take slots 4 to 13.
        addEntry("/-prefs/hardmute", hardMuteParam, false);
        addEntry("/-prefs/dcamute", dcaMuteParam, false);
        addEntry("/config/mute/1", muteParam, false);
        addEntry("/config/mute/2", muteParam, false);
        addEntry("/config/mute/3", muteParam, false);
        addEntry("/config/mute/4", muteParam, false);
        addEntry("/dca/1/on", dcaOnParam, false);
        addEntry("/dca/2/on", dcaOnParam, false);
        addEntry("/dca/3/on", dcaOnParam, false);
        addEntry("/dca/4/on", dcaOnParam, false);
		if(mcaIndex != -1) {
			label = app.getBackend().indexPrefix(mcaIndex);
		}
		else {
			label = null;
		}
		view = null;
		levelDrawable = null;
		filterState = TriState.OFF;
		inputMode = McaManager.GroupState.SINGLE_INPUT;
	}

	@Override
	protected List<Pair<String, Boolean>> createChangeList(boolean needChangeList, boolean send) {
		List<Pair<String, Boolean>> changeList = null;
		if (needChangeList || send) {
			changeList = new ArrayList<Pair<String, Boolean>>();
		}
		changeList = mergeChanges(changeList, false);

		/*
		 * with a subscribed mca mode, the address prefix is taken from the mca's input
		 * if it holds exactly one.
		 */
		String pfx = null;
		// The mode slot is filled only by subscribeMode. In that case the fixed label is not used,
		// and if the mca holds zero or several inputs, pfx stays null.
		if (entries.get(modeSlot) != null && entries.get(modeSlot).first != null) {

			// The smallest input string in the sorted set becomes the address prefix.
			if(mcaManager.getInputs(mcaIndex).size() == 1) {
				pfx = (String) mcaManager.getInputs(mcaIndex).first();
			}
		}
		/*
		 * a slot-based item resolves its index again from the slot index,
		 * otherwise the fixed label is used.
		 */
		else {
			if(slotBased) {
				// If re-resolving gives -1, mcaIndex becomes -1 but label keeps its previous
				// prefix; refresh() then hides the view because mcaIndex is -1.
				if((mcaIndex = resolveMcaIndex(slotIndex))!=-1) {
					label = app.getBackend().indexPrefix(mcaIndex);
				}
			}
			pfx = label;
		}
		
		String onAdr = null;
		
		if (pfx != null) {
			/*
			 * main mix on state and group masks
			 */
			if(!indexedMix) {
				// Group masks are subscribed only for the main mix. In indexed mode slots 2 and 3
				// stay as null placeholders, so refresh treats both masks as 0 and never forces
				// the state off.
				onAdr = pfx + "/mix/on";
	
				setEntry(dcaGroupSlot, pfx + "/grp/dca", null, true);
				setEntry(muteGroupSlot, pfx + "/grp/mute", null, true);
			}
			/*
			 * on state of the currently selected mix
			 */
			else {
				// Example: with primary bus 3 and prefix P the address is P + "/mix/03/on"; a bus
				// of 0 or less gives no on address.
				int selectedBus = mixState.getPrimaryBus();
				if(selectedBus > 0) {
					onAdr =  pfx + "/mix/" +
							Texts.padNumber(selectedBus, 2) + "/on";	
				}
				else {
					onAdr = null;
				}
			}
		}
		// This is written on every call, so a null pfx or bus replaces the previous on address
		// with null.
		setEntry(mixOnSlot, onAdr, null, true);

		changeList = mergeChanges(changeList, true);
		// Subscriptions are pushed to the data model only while the item is shown.
		if (shown && send) {
			AppComponents.getInstance().getDataModel().updateSubscriptions(MixMuteControl.this, changeList);
		}
		return changeList;
	}

	/**
	 * Allowed only for fixed, non-negative indices. The mode address is 1-based and two-digit, so
	 * mcaIndex 0 gives "/mca/01/mode". Once it is set, createChangeList takes its prefix from the
	 * mca's inputs.
	 */
	public void subscribeMode() {
		if(slotBased || mcaIndex < 0) {
			throw new IllegalStateException("A slot-based ui item cannot be configured to work as a mca control element! index="+mcaIndex + ", slotIndex=" + slotIndex);
		}
		final Parameter mode = app.getBackend().getFormat("/mca/[01..04]/mode");
		setEntry(modeSlot, "/mca/" + Texts.padNumber(mcaIndex + 1, 2)
				+ "/mode", mode, false);
	}

	/**
	 * Precondition: bindViews found a view, since levelDrawable is null otherwise.
	 */
	protected final void setDrawableLevel(int lvl) {
		levelDrawable.setLevel(lvl);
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

	protected int getFilterStateOrdinal() {
		return filterState.ordinal();
	}

	/**
	 * Without an initial mca the result is slotOffset + i, so offset 8 and slot 2 give 10.
	 * Otherwise i counts into the sorted inputs of that mca. With three inputs, i of 0 or 1 walks
	 * the iterator, i of 2 uses last(), and i of 3 or more, a negative i or an empty set gives -1.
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

	public void setFilterState(TriState fState) {
		filterState = fState;
	}

	@Override
	public void bindViews(View... vi) {

		super.bindViews(vi);

		// The view starts GONE and becomes VISIBLE or INVISIBLE only on refresh, so an item that
		// is never refreshed takes no layout space. The casts require an ImageView holding a
		// LevelListDrawable.
		if (view != null) {
			view.setVisibility(View.GONE);				
			ImageView tv = (ImageView) view;
			levelDrawable = (LevelListDrawable) tv.getDrawable();
		}
	}

	@Override
	public void refresh(Object... os) {
		// Missing values get defaults, so a slot with no subscription or no reply counts as
		// unmuted and unassigned.
		if (os[mixOnSlot] == null)
			os[mixOnSlot] = TriState.NONE;
		if (os[modeSlot] == null)
			os[modeSlot] = McaManager.GroupState.SINGLE_INPUT;

		/*
		 * these are now the map values from the mask parameters:
		 */
		if (os[dcaGroupSlot] == null)
			os[dcaGroupSlot] = 0;
		if (os[muteGroupSlot] == null)
			os[muteGroupSlot] = 0;

		/*
		 * then these map values from the individual states:
		 */
		if (os[hardMuteSlot] == null)
			os[hardMuteSlot] = OnOff.OFF;
		if (os[dcaMuteSlot] == null)
			os[dcaMuteSlot] = OnOff.OFF;
		if (os[muteGroup1Slot] == null)
			os[muteGroup1Slot] = OnOff.OFF;
		if (os[muteGroup2Slot] == null)
			os[muteGroup2Slot] = OnOff.OFF;
		if (os[muteGroup3Slot] == null)
			os[muteGroup3Slot] = OnOff.OFF;
		if (os[muteGroup4Slot] == null)
			os[muteGroup4Slot] = OnOff.OFF;
		if (os[dca1OnSlot] == null)
			os[dca1OnSlot] = OnOff.OFF;
		if (os[dca2OnSlot] == null)
			os[dca2OnSlot] = OnOff.OFF;
		if (os[dca3OnSlot] == null)
			os[dca3OnSlot] = OnOff.OFF;
		if (os[dca4OnSlot] == null)
			os[dca4OnSlot] = OnOff.OFF;

		// Starts from the mix on state; each of the two checks below can only force it to OFF.
		TriState fState = (TriState) os[mixOnSlot];

		OnOff muteState = (OnOff)os[hardMuteSlot];
		// Hard mute on, together with any active mute group whose bit is set in the channel's
		// mask, forces the state off. Groups 1 to 3 test bits 1, 2 and 4, and group 4 tests for a
		// mask above 7. Example: mask 5 with group 3 on gives 5 / 4 % 2 = 1, so the state becomes
		// OFF.
		if( (muteState == OnOff.ON) &&
				(
						((os[muteGroup1Slot] == OnOff.ON) && (((Integer)os[muteGroupSlot]) % 2 == 1)) ||
						((os[muteGroup2Slot] == OnOff.ON) && (((Integer)os[muteGroupSlot]) / 2 % 2 == 1)) ||
						((os[muteGroup3Slot] == OnOff.ON) && (((Integer)os[muteGroupSlot]) / 4 % 2 == 1)) ||
						((os[muteGroup4Slot] == OnOff.ON) && (((Integer)os[muteGroupSlot]) > 7))
				)
				) {
			fState = TriState.OFF;
		}
		
		muteState = (OnOff)os[dcaMuteSlot];
		// Works the same way for dcas, except that an assigned dca which is off forces the state
		// off. Example: mask 2 with dca 2 off gives 2 / 2 % 2 = 1.
		if( (muteState == OnOff.ON) &&
				(
						((os[dca1OnSlot] == OnOff.OFF) && (((Integer)os[dcaGroupSlot]) % 2 == 1)) ||
						((os[dca2OnSlot] == OnOff.OFF) && (((Integer)os[dcaGroupSlot]) / 2 % 2 == 1)) ||
						((os[dca3OnSlot] == OnOff.OFF) && (((Integer)os[dcaGroupSlot]) / 4 % 2 == 1)) ||
						((os[dca4OnSlot] == OnOff.OFF) && (((Integer)os[dcaGroupSlot]) > 7))
				)
				) {
			fState = TriState.OFF;
			
		}

		
		setFilterState(fState);
		setInputMode((McaManager.GroupState) os[modeSlot]);
		// Redraws with the new filter state and input mode.
		refresh();
	}

	@Override
	public void release() {
		// The drawable reference is dropped before the base class releases the rest.
		levelDrawable = null;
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

	@Override
	public void refresh() {
		// The view is shown only in single-input mode with a resolved channel. Its level is the
		// TriState ordinal, so the drawable's levels follow TriState's declaration order.
		// Otherwise it becomes INVISIBLE, not GONE, so it keeps its layout space.
		if (getInputModeOrdinal() == McaManager.GroupState.SINGLE_INPUT.ordinal() &&
				mcaIndex != -1) {
			setDrawableLevel(getFilterStateOrdinal());
			view.setVisibility(visibilityOf(true));
		}
		else {
			view.setVisibility(visibilityOf(false));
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
