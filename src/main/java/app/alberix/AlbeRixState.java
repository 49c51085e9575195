/*
 * Singleton that holds the bus-selection state and builds the list of selectable buses with their
 * display labels. It derives the bus count from the backend, keeps one link flag per odd/even bus
 * pair and one enable flag per bus, and tracks the current and previous selection. A linked pair
 * is always represented by its odd bus: refreshBusList lists only the odd member, getPrimaryBus
 * returns it, and getSecondaryBus returns the even one. selectBus handles the negative and zero
 * commands and dispatches 0 when the selection changes, while refresh rebuilds the list,
 * re-applies the selection and can dispatch 1.
 */
package app.alberix;

import com.velrario.android.control.androidextended.ControlApplication;
import com.velrario.android.control.app.xairq.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.mixer.MixerChannel;
import app.util.Texts;
import appcore.AppComponents;
import events.EventBus;
import device.BusSelection;

public final class AlbeRixState implements BusSelection {

	public static String labelPrefix;
	public static String labelLinkSymbol;
	public static String labelPostfix;
	/**
	 * Created when the class loads, so the constructor reads the backend and event bus at that
	 * moment; getInstance builds a new one only if this is null.
	 */
	private static AlbeRixState instance = new AlbeRixState();
	/**
	 * A positive value is a bus number, 0 means nothing selected and -1 means the requested bus
	 * could not be selected.
	 */
	private volatile int selectedBus = 1;
	/**
	 * -1 means no previous bus; selectBus updates it only when it leaves a valid bus.
	 */
	private int lastBus = -1;
	private final List<String> busIds = new ArrayList<String>();
	private final List<String> busLabels = new ArrayList<String>();
	/**
	 * Set by markDirty and consumed by selectBus(-2).
	 */
	private boolean dirty = false; 
	private final EventBus sink;
	/**
	 * Inclusive range, e.g. first index 20 and last 25 give 6 buses.
	 */
	public final int busCount;
	// jeden priznak pre kazdu dvojicu busov
	private final boolean[] linkFlags; 
	/**
	 * Index is bus-1; initBuses sets every entry to true.
	 */
	private final boolean[] enabledFlags; 

	private AlbeRixState(){
		int firstBusChannel = AppComponents.getInstance().getBackend().firstIndexOf("BUS");
		int lastBusChannel = AppComponents.getInstance().getBackend().lastIndexOf("BUS");
		sink = AppComponents.getInstance().getEventBus();
		this.busCount = lastBusChannel - firstBusChannel + 1;
		linkFlags = new boolean[busCount/2];
		enabledFlags = new boolean[busCount];
		initBuses();
	}

	public static AlbeRixState getInstance() {
		synchronized (AlbeRixState.class) {
			 if (instance == null){
				  instance = new AlbeRixState();
			}
		}
		return instance;
	}

	/**
	 * Selections of 0 or -1 count as unlinked.
	 */
	private boolean isLinked(int busNumber) {
		if (busNumber < 1)
			return false;

		return linkFlags[(busNumber-1)/2];
	}

	/**
	 * Reloads the three label resources into the public static fields on every call, then reads
	 * the bus name from the cache, e.g. "/bus/<n>/config/name".
	 */
	private String buildLabel(int busNumber) {
		labelPrefix = ControlApplication.getAppResources().getString(R.string.preference_alberix_label_prefix);
		labelLinkSymbol = ControlApplication.getAppResources().getString(R.string.preference_alberix_label_link_symbol);
		labelPostfix = ControlApplication.getAppResources().getString(R.string.preference_alberix_label_postfix);
		
		Map<String, Object> cache = AppComponents.getInstance().getCache();
		String nameKey = "/bus/" + Texts.padNumber(busNumber, 1) + "/config/name";
		String chnLabel = (String)cache.get(nameKey);

		// A missing or empty name falls back to the short label of the MixerChannel constant at
		// busNumber + 20.
		if (chnLabel == null || chnLabel.length() == 0) {
			//fallback
			chnLabel = MixerChannel.values()[busNumber + 20].getShortLabel();
		}

		// A linked pair gets one combined label: prefix, bus, link symbol, bus+1, postfix, then
		// both names joined by "/".
		if (isLinked(busNumber)) {
			cache = AppComponents.getInstance().getCache();
			String friendLabel = (String)cache.get("/bus/" + Texts.padNumber(busNumber+1, 1) + "/config/name");
			if (friendLabel == null || friendLabel.length() == 0) {
				//fallback
				friendLabel = MixerChannel.values()[busNumber + 20 + 1].getShortLabel();
			}
			
			return new StringBuilder(labelPrefix)
			.append(Texts.padNumber(busNumber, 1))
			.append(labelLinkSymbol)
			.append(Texts.padNumber(busNumber+1, 1))
			.append(labelPostfix)
			.append(" ")
			.append(chnLabel)
			.append("/")
			.append(friendLabel)
			.toString();
		} else {
			return new StringBuilder(labelPrefix)
			.append(Texts.padNumber(busNumber, 1))
			.append(labelPostfix)
			.append(" ")
			.append(chnLabel)
			.toString();
		}
	}

	private boolean isBusEnabled(int busNumber) {
		return enabledFlags[busNumber-1];
	}

	private void initBuses() {
		for (int i= 1; i <= busCount; ++i) {
			if (i <= linkFlags.length)
				linkFlags[i-1] = false;

			enabledFlags[i-1] = true;
		}
	}

	private void notifySelection(int modeSelection) {
		sink.dispatch(modeSelection);
	}

	/**
	 * Returns 0 with no selection, the even bus of a linked pair, otherwise -1; e.g. selecting 3
	 * or 4 in a linked pair gives 4.
	 */
	@Override
	public int getSecondaryBus() {
		if (selectedBus < 1)
			return 0;
		if (linkFlags[(selectedBus-1)/2]) {
			return this.getOddBusOfPair()+1;
		}
		else {
			return -1;
		}
	}

	@Override
	public int getSelectedBus() {
		return selectedBus;
	}

	/**
	 * Returns the bus selected before the current one, or -1 when there was none.
	 */
	public int getLastBus() {
		return lastBus;
	}

	/**
	 * Maps an even bus to the bus before it, e.g. 4 gives 3 and 3 gives 3.
	 */
	@Override
	public int getOddBusOfPair() {
		if (selectedBus < 1)
			return 0;
		if (selectedBus % 2  == 0)
			return this.selectedBus-1;
		else
			return this.selectedBus;
	}

	/**
	 * Values of zero and below are commands. -2 picks the first enabled bus, but only after a
	 * change, and clears the change. -1 goes back to the previous bus. 0 clears the selection. The
	 * method returns true and dispatches 0 only when the selection actually changed.
	 */
	@Override
	public boolean selectBus(int busNumber) {
		// Kept so the result and the notification reflect only a real change.
		int prevSelection = selectedBus;
		if (busNumber == -2) {
			//-2: vyber prvy povoleny bus, ak doslo k zmene
			if (dirty) {
				dirty = false;
				for (int i = 1; i <= busCount; ++i) {
					if (isBusEnabled(i)) {
						return selectBus(i);
					}
				}
				// With no enabled bus, falls back to the previous bus.
				return selectBus(-1);
			}
			else {
				return false;
			}
		}
		else if (busNumber == -1) {
			//volil sa predchadzajuci bus
			if (lastBus != -1)
				return selectBus(lastBus);
			else
				selectedBus = -1;
		}
		else if (busNumber == 0) {
			selectedBus = 0;
		}
		else {
			// Only a valid bus is remembered, so 0 or -1 never overwrite lastBus.
			if(selectedBus > 0 && selectedBus <= busCount)
				lastBus = selectedBus;

			if (isBusEnabled(busNumber))
				// bus sa da selectnit len vtedy, ked je povoleny
				selectedBus = busNumber;
			else
				selectedBus = -1;
		}

		// Re-selecting the current bus returns false and dispatches nothing.
		boolean result = selectedBus != prevSelection;
			
		if (result){ 
			notifySelection(0);
		}
		
		return result;
	}

	@Override
	public int getPrimaryBus() {
		if (selectedBus < 1)
			return 0;
		if (isLinked(selectedBus))
			return this.getOddBusOfPair();
		else
			return selectedBus;
	}

	@Override
	public boolean isSelectionLinked() {
		return isLinked(selectedBus);
	}

	@Override
	public boolean hasSelectedBus() {
		return selectedBus > 0 && selectedBus <= busCount;
	}

	void markDirty() {
		dirty = true;
	}

	/**
	 * Rebuilds the parallel id and label lists; with 6 buses and 1-2 linked the ids are 1, 3, 4,
	 * 5, 6.
	 */
	public void refreshBusList() {
		busIds.clear();
		busLabels.clear();
		for (int i = 1; i <= busCount; ++i) {
			if (isBusEnabled(i)) {
				if (isLinked(i)) {
					if (i %2 ==1) {
						busLabels.add(buildLabel(i));
						busIds.add(""+i);
					}
				} else {
					busLabels.add(buildLabel(i));
					busIds.add(""+i);
				}
			}
		}
	}

	public void refresh(boolean notify) {
		refreshBusList();
		// Re-applies the current bus; a positive selection also becomes lastBus, and -1 retries
		// the previous bus.
		selectBus(selectedBus);

		if (notify) {
			// Dispatches 1, unlike the 0 that selectBus sends.
			notifySelection(1);
		}
	}

	//public interface
	public void setLinked(int iBusLink, boolean isLinked) {
		// Either bus of a pair sets the shared flag; the list is not rebuilt until refresh runs.
		linkFlags[(iBusLink-1)/2] = isLinked;
	}


	boolean isDirty() {
		return dirty;
	}

}
