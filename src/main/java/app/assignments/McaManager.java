package app.assignments;

import android.text.TextUtils;
import android.util.SparseArray;

import app.binding.RangePatternMatcher;
import app.alberix.AlbeRixState;
import app.mixer.Parameter;
import app.util.Texts;
import appcore.AppComponents;
import state.SettingsReader;
import state.StateCollector;
import wifi.ConnectivityTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Manages MCA groups: input assignment, level tracking, state collection.
 */
public class McaManager implements StateCollector, SettingsReader {

	public static final McaId defaultMca = McaId.NO_MCA;
	public static final McaId initialMca = defaultMca;
	private static final float minDb = -144.0f;
	private static final float maxDb = 10.0f;
	private static final float rounding = 0.00625f;

	public enum McaId {
		NO_MCA,
		MCA1,
		MCA2,
		MCA3,
		MCA4
	}

	public enum GroupState {
		OFF,
		SINGLE_INPUT,
		MCA_GROUP
	}

	private enum ChangeType {
		ValueChange,
		AssChange
	}

	Pattern levelPattern = Pattern.compile("\\D*/*[0-9]*/mix/0[1-6]/level");
	Pattern mcaAssPattern = Pattern.compile("\\D*/*[0-9]*/mcaass");
	Pattern resetPattern = Pattern.compile("/mca/[0-9][0-9]/reset");
	Pattern tableStatePattern = Pattern.compile("/mca/asstablestate");
	private McaId currentMca = defaultMca;
	private final McaId startMca = initialMca;
	/**
	 * false means the group still needs recalculation and true means it is done. markAllClean sets
	 * every entry to true, and assignment, reset and level changes set entries back to false. A group
	 * the recalculation throttle skipped is set back to false as well.
	 */
	private final boolean[] groupClean = new boolean[4];
	private final List<ChangeType> pendingChanges = new ArrayList<>();
	private final long[] groupUpdateTime = new long[4];
	private boolean forceRecalc = false;
	private volatile long updateStamp = 0;
	private int albeRix = 0;
	private final List<Map<String, Float>> groupInputs = Collections.synchronizedList(new ArrayList<Map<String, Float>>());
	private final List<Set<String>> savedInputs = Collections.synchronizedList(new ArrayList<Set<String>>());
	private final SparseArray<String> groupNames;
	private final SparseArray<String> savedNames;
	private volatile float[][] levelTable;

	/**
	 * Construct the manager with empty group input maps and default level table.
	 */
	public McaManager() {
		super();
		for (int i = 0; i < 4; i++) {
			// TreeMap and TreeSet keep the inputs sorted by address.
			groupInputs.add(Collections.synchronizedMap(new TreeMap<String, Float>()));
			savedInputs.add(Collections.synchronizedSet(new TreeSet<String>()));
		}
		groupNames = new SparseArray<>(4);
		savedNames = new SparseArray<>(4);
		for (int i = 0; i < 4; i++) {
			groupNames.put(i, "");
			savedNames.put(i, "");
		}
		// The levels start at the floor. An update time of -1 marks a group as never touched.
		levelTable = new float[4][4];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				levelTable[i][j] = minDb;
			}
			groupUpdateTime[i] = -1;
		}
	}

	/**
	 * Build parameters needed to switch from one MCA to another.
	 */
	private Map<String, Object> buildSwitchParams(McaId newMCA) {
		Map<String, Object> params = new LinkedHashMap<>();
		// The old group's mcaass queries are added before the switch and the new group's after it,
		// so inputs of both groups are re-read in insertion order.
		if (currentMca != newMCA) {
			params = addMcaAssParams(currentMca, params, false);
			currentMca = newMCA;
			params.putAll(addMcaAssParams(currentMca, params, false));
		}
		return params;
	}

	/**
	 * Mark a group dirty if one of its inputs changes level on the selected or last mix bus.
	 */
	private synchronized void markValueChanged(String address, Object value, boolean isReloadRequest) {
		if (isReloadRequest) {
			for (int index = 0; index < groupInputs.size(); index++) {
				String input = extractParamHead(address);
				// Only groups with more than one input on the selected or last bus are marked.
				if (groupInputs.get(index).size() > 1 && (AlbeRixState.getInstance().getPrimaryBus() == parseAlbeRix(address) || AlbeRixState.getInstance().getLastBus() == parseAlbeRix(address))) {
					if (groupInputs.get(index).containsKey(input)) {
						groupClean[index] = false;
						pendingChanges.add(ChangeType.ValueChange);
					}
				}
			}
		}
	}

	/**
	 * Remove an input from any group other than the given one.
	 */
	private synchronized int removeFromOtherGroups(int group, String address) {
		for (int i = 0; i < 4; i++) {
			if (i != group) {
				Map<String, Float> items = groupInputs.get(i);
				if (items.containsKey(address)) {
					items.remove(address);
					groupInputs.set(i, items);
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Reset cached group values to none so they can be recalculated.
	 */
	private synchronized void clearGroupValues(int group) {
		for (Map.Entry<String, Float> itemEntry : groupInputs.get(group).entrySet()) {
			itemEntry.setValue(null);
		}
	}

	/**
	 * Mark all groups clean and clear pending changes.
	 */
	private void markAllClean() {
		for (int index = 0; index < 4; index++) {
			groupClean[index] = true;
		}
		pendingChanges.clear();
	}

	/**
	 * Extract the mix bus number from an address.
	 */
	private int parseAlbeRix(String address) {
		// "/ch/05/mix/02/level" gives "02", which is 2. The bus id must be exactly two characters.
		String[] parts = address.split("/mix/");
		if (parts.length > 1) {
			String[] busId = parts[1].split("/level");
			if (busId.length > 0 && busId[0].length() == 2) {
				try {
					return Integer.parseInt(busId[0]);
				} catch (NumberFormatException e) {
					throw new IllegalStateException("Parsing mix bus out of address '" + address + "' failed!");
				}
			}
			throw new IllegalStateException("Separate param tail from address '" + address + "' failed!");
		}
		throw new IllegalStateException("Separate param head from address '" + address + "' failed!");
	}

	/**
	 * Extract the first segments of a parameter address.
	 */
	private String extractParamHead(String address) {
		// "/ch/05/mix/02/level" gives "/ch/05". Fewer than three segments throws.
		String[] parts = address.split("/");
		if (parts.length > 2) {
			return "/" + parts[1] + "/" + parts[2];
		}
		throw new IllegalStateException("Extracting param head from address '" + address + "' failed!");
	}

	/**
	 * Add mcaass parameters for all inputs in a group, or for every input when no MCA is given and fill is set.
	 */
	private synchronized Map<String, Object> addMcaAssParams(McaId mca, Map<String, Object> params, boolean fill) {
		if (mca != McaId.NO_MCA) {
			// NO_MCA has ordinal 0, so MCA1..MCA4 map to indexes 0..3.
			Set<String> addresses = groupInputs.get(mca.ordinal() - 1).keySet();
			for (String address : addresses) {
				String value = address + "/mcaass";
				params.put(value, null);
			}
		} else if (fill){
			int counter = 0;
			RangePatternMatcher backend = AppComponents.getInstance().getBackend();
			// Requests mcaass for prefix indexes 0 through 20.
			while (counter < 21) {
				params.put(backend.indexPrefix(counter) + "/mcaass", null);
				counter++;
			}
		}
		return params;
	}

	/**
	 * Determine the state for a specific group based on its number of inputs.
	 */
	private synchronized GroupState getMcaGroupState(String address) {
		String[] split = address.split("/");
		int group;
		try {
			// "/mca/03" gives group 2. A non-numeric tail or a group of 4 or more yields OFF.
			group = Integer.parseInt(split[split.length - 1]) - 1;
			if (group >= 4) {
				throw new NumberFormatException("invalid mca group number");
			}
		} catch (NumberFormatException e) {
			return GroupState.OFF;
		}
		int size = groupInputs.get(group).size();
		if (size > 1) {
			return GroupState.MCA_GROUP;
		}
		if (size == 1) {
			return GroupState.SINGLE_INPUT;
		} else {
			return GroupState.OFF;
		}
	}

	/**
	 * Toggle group assignment for an address.
	 */
	private Map<String, Object> applyAssignment(String address, Object value, Map<String, Object> params) {
		if (value instanceof Integer) {
			params.put(address, null);
			// A value of 0 gives group -1, which removes the input from whichever group holds it.
			int group = (Integer) value - 1;
			String input = extractParamHead(address);
			int removed = toggleInput(group, input);
			// Both the group the input left and the group it joined are marked for recalculation.
			if (removed != -1) {
				groupClean[removed] = false;
				pendingChanges.add(ChangeType.AssChange);
			}
			if (group != -1) {
				groupClean[group] = false;
				pendingChanges.add(ChangeType.AssChange);
			}
		}
		return params;
	}

	/**
	 * Clear all inputs and mcaass parameters for a group.
	 */
	private synchronized Map<String, Object> clearGroup(String address, Map<String, Object> params) {
		// For "/mca/03/reset" this reads "03", which is group 2. "00" and values above "04" fall
		// outside 0..3 and are ignored.
		int group = Integer.parseInt(address.substring(5, 7)) - 1;
		if (group >= 0 && group < 4) {
			Set<String> addresses = groupInputs.get(group).keySet();
			for (String input : addresses) {
				String value = input + "/mcaass";
				params.put(value, null);
			}
			groupInputs.get(group).clear();
			groupClean[group] = false;
			pendingChanges.add(ChangeType.AssChange);
		}
		return params;
	}

	/**
	 * Update timestamps to throttle recalculation frequency.
	 */
	public void touchGroup(int group, boolean pending) {
		if (pending) {
			// A pending touch moves the time 3000 ms ahead, so recalculation is held off for about
			// 4 s in total.
			groupUpdateTime[group] = System.currentTimeMillis() + 3000L;
		} else {
			groupUpdateTime[group] = System.currentTimeMillis();
		}
	}

	/**
	 * Store mix, min, and max level for a group.
	 */
	public void setLevels(int group, float mixLevel, float minLevel, float maxLevel) {
		levelTable[group][0] = minLevel;
		levelTable[group][1] = mixLevel;
		levelTable[group][2] = maxLevel;
	}

	/**
	 * Store calculated average level for a group.
	 */
	public void setAverage(int group, float average) {
		levelTable[group][3] = average;
	}

	/**
	 * Associate a name with a group.
	 */
	public void setGroupName(int group, String name, boolean force) {
		String oldName = groupNames.get(group);
		if (oldName != null && oldName.length() > 0) {
			// An existing name is replaced by any different name, including null or empty. With no
			// existing name, only a non-empty name is stored.
			if ((name == null || name.length() < 1 || !oldName.equals(name))) {
				groupNames.put(group, name);
				// force also records the name as saved, so needsSave does not report it.
				if (force) {
					savedNames.put(group, name);
				}
			}
		} else if (name != null && name.length() > 0) {
			groupNames.put(group, name);
			if (force) {
				savedNames.put(group, name);
			}
		}
	}

	/**
	 * Toggle an input in a group and remove it from any other group; returns the group it was removed from or -1.
	 */
	public synchronized int toggleInput(int group, String address) {
		Map<String, Float> items;
		// This removes the input from the first group found to hold it.
		if (group == -1) {
			return removeFromOtherGroups(group, address);
		}
		items = groupInputs.get(group);
		if (!items.containsKey(address)) {
			items.put(address, null);
			groupInputs.set(group, items);
			// An input belongs to at most one group, so adding it here removes it elsewhere.
			// Removing it from this group returns -1.
			return removeFromOtherGroups(group, address);
		} else {
			items.remove(address);
			groupInputs.set(group, items);
		}
		return -1;
	}

	/**
	 * Resolve derived mcaass and mode values for an address.
	 */
	@Override
	public Object getValue(String address, Parameter format) {
		if (address.endsWith("/mcaass")) {
			return findMca(extractParamHead(address)).ordinal();
		}
		if (address.endsWith("/mode")) {
			return getMcaGroupState(extractParamHead(address)).ordinal();
		}
		return null;
	}

	/**
	 * Apply incoming state changes to MCA bookkeeping and return follow-up queries.
	 */
	@Override
	public Map<String, Object> collectState(Parameter param, String address, Object value, boolean isReloadRequest) {
		Map<String, Object> params = new LinkedHashMap<>();
		// The patterns are checked independently, so a later match replaces params built by an
		// earlier one. Null means nothing was processed.
		if (isReloadRequest || param.isTrigger() || value != null) {
			if (levelPattern.matcher(address).matches()) {
				markValueChanged(address, value, isReloadRequest);
			}
			if (mcaAssPattern.matcher(address).matches()) {
				params = applyAssignment(address, value, params);
			}
			if (resetPattern.matcher(address).matches()) {
				params = clearGroup(address, params);
			}
			if (tableStatePattern.matcher(address).matches() && value != null) {
				// The value is used as an ordinal, so 0 selects NO_MCA and 1..4 select MCA1..MCA4.
				McaId newMCA = McaId.values()[(int) value];
				params = buildSwitchParams(newMCA);
			}
			return params;
		}
		return null;
	}

	/**
	 * Recalculate cached group levels and add requests for pending changes.
	 */
	@Override
	public synchronized Map<String, Object> collectStateByFlag(boolean isReloadRequest) {
		if (isReloadRequest && AlbeRixState.getInstance().busCount >= 1) {
			Map<String, Object> params = new LinkedHashMap<>();
			Parameter mcaFormat = AppComponents.getInstance().getBackend().getFormat("/ch/[01..16]/mix/[01..06]/level");
			Map<String, Object> cache = AppComponents.getInstance().getCache();
			int bus = AlbeRixState.getInstance().getPrimaryBus();
			// A bus change makes the cached dB values stale, so they are cleared and re-read.
			if (albeRix != bus) {
				for (int index = 0; index < 4; index++) {
					clearGroupValues(index);
				}
				albeRix = bus;
			}
			String levelTail = "/mix/" + Texts.padNumber(albeRix, 2) + "/level";
			boolean[] throttled = new boolean[4];
			for (int group = 0; group < 4; group++) {
				if (!groupClean[group] || forceRecalc) {
					int inputCount = groupInputs.get(group).size();
					if (inputCount > 1) {
						// Recalculation is skipped within 1000 ms of the stored time, unless the
						// group was never touched (-1) or connectivity is available.
						if ((groupUpdateTime[group] + 1000L < System.currentTimeMillis() || groupUpdateTime[group] == -1) || ConnectivityTracker.getInstance().isAvailable()) {
							float minLevel = maxDb;
							float maxLevel = minDb;
							float sum = 0;
							for (Map.Entry<String, Float> itemEntry : groupInputs.get(group).entrySet()) {
								Object cachedLevel = cache.get(itemEntry.getKey() + levelTail);
								// On a cache miss the level is resolved through the backend. The
								// raw value is cached and its dB value is stored on the entry.
								if (cachedLevel == null) {
									RangePatternMatcher matcher = AppComponents.getInstance().getBackend();
									RangePatternMatcher.MatchOutcome outcome = matcher.match(itemEntry.getKey() + levelTail, true);
									int raw = (int) outcome.getFormat().resolveValue(outcome.getScore());
									itemEntry.setValue(mcaFormat.toDecibels(raw));
									cachedLevel = raw;
									cache.put(itemEntry.getKey() + levelTail, cachedLevel);
								}
								if (cachedLevel != null) {
									if (cachedLevel instanceof Integer) {
										int level = (int) cachedLevel;
										float localValue = itemEntry.getValue() != null ? mcaFormat.fromDecibels(itemEntry.getValue()) : 0;
										localValue = localValue / mcaFormat.getMax();
										float remote = (float) level / mcaFormat.getMax();
										// At either end of the raw range, an out-of-range local
										// value is kept, because a clamped raw level cannot
										// express it.
										if ((level == mcaFormat.getMax() || level == mcaFormat.getMin()) && isOutOfRange(itemEntry.getValue())) {
											cachedLevel = itemEntry.getValue() != null ? itemEntry.getValue() : minDb;
										} else {
											// Both levels are scaled to 0..1 of the format
											// maximum. With a maximum of 1000, raw values 6 apart
											// (0.006) keep the local dB value, while 7 apart
											// (0.007) take the remote dB value.
											if (Math.abs(localValue - remote) > rounding) {
												cachedLevel = mcaFormat.toDecibels(level);
												itemEntry.setValue((float) cachedLevel);
											} else {
												cachedLevel = itemEntry.getValue() != null ? itemEntry.getValue() : minDb;
											}
										}
										sum += (float) cachedLevel;
										if ((float) cachedLevel < minLevel) {
											minLevel = (float) cachedLevel;
										}
										// The largest level is stored in column 2.
										if ((float) cachedLevel > maxLevel) {
											maxLevel = (float) cachedLevel;
										}
									}
								}
							}
							// This is the mean dB over all inputs of the group.
							float meanDb = sum / groupInputs.get(group).size();
							float mixLevel = mcaFormat.fromDecibels(meanDb);
							boolean changed = false;
							if (levelTable[group][0] != minLevel || levelTable[group][1] != mixLevel || levelTable[group][2] != maxLevel) {
								changed = true;
							}
							levelTable[group][0] = minLevel;
							levelTable[group][1] = mixLevel;
							levelTable[group][2] = maxLevel;
							levelTable[group][3] = meanDb;
							if (changed) {
								params.put("/mca/" + Texts.padNumber(group + 1, 2) + "/recalculate", null);
							}
						} else {
							throttled[group] = true;
						}
					} else if (inputCount == 1) {
						AppComponents.getInstance().getPresenterRegistry().updateVisiblePresenters();
					}
					// Every group processed in this pass gets a mode query if any assignment
					// changed, not only the group whose assignment changed.
					if (pendingChanges.contains(ChangeType.AssChange)) {
						params.put("/mca/" + Texts.padNumber(group + 1, 2) + "/mode", null);
					}
				}
			}
			// This clears the pending changes and dirty flags of every group; a group the
			// throttle skipped is marked again, so a later pass recalculates it.
			markAllClean();
			for (int group = 0; group < 4; group++) {
				if (throttled[group]) {
					groupClean[group] = false;
				}
			}
			return params;
		}
		return null;
	}

	/**
	 * Register additional input into a group and into its saved-input snapshot.
	 */
	public synchronized void addInput(int group, String address) {
		Map<String, Float> items = groupInputs.get(group);
		Set<String> saved = savedInputs.get(group);
		if (!items.containsKey(address)) {
			items.put(address, null);
			groupInputs.set(group, items);
			saved.add(address);
			savedInputs.set(group, saved);
		}
	}

	/**
	 * Detect whether in-memory group state diverged from saved naming data.
	 */
	public synchronized boolean needsSave() {
		boolean changed = false;
		for (int index = 0; index < 4; index++) {
			// savedInputs is the input snapshot taken at the last sync. Any difference in either
			// direction counts as a change.
			if (!groupInputs.get(index).keySet().containsAll(savedInputs.get(index)) || !savedInputs.get(index).containsAll(groupInputs.get(index).keySet())) {
				changed = true;
				break;
			}
			if (!TextUtils.equals(groupNames.get(index), savedNames.get(index))) {
				changed = true;
				break;
			}
		}
		return changed;
	}

	/**
	 * Clear stored and saved inputs for a specific group.
	 */
	public synchronized void resetGroup(int group) {
		Map<String, Float> items = groupInputs.get(group);
		items.clear();
		Set<String> saved = savedInputs.get(group);
		saved.clear();
	}

	/**
	 * Mark all groups for recalculation and recalculate them.
	 */
	public void resetAll() {
		for (int index = 0; index < 4; index++) {
			groupClean[index] = false;
		}
		// When no mix bus exists, nothing is recalculated and the flags stay false.
		collectStateByFlag(true);
	}

	/**
	 * Return a copy of the inputs assigned to a group.
	 */
	public synchronized TreeSet<String> getInputs(int group) {
		TreeSet<String> items = new TreeSet<>();
		items.addAll(groupInputs.get(group).keySet());
		return items;
	}

	/**
	 * Return the stored mix level for a group.
	 */
	public int getMixLevel(int group) {
		// The stored float is truncated toward zero.
		return (int) levelTable[group][1];
	}

	/**
	 * Return the stored average level for a group.
	 */
	public float getAverage(int group) {
		return levelTable[group][3];
	}

	/**
	 * Return the initial default MCA group.
	 */
	public McaId getInitialMca() {
		return startMca;
	}

	/**
	 * Return the currently selected MCA group.
	 */
	public McaId getCurrentMca() {
		return currentMca;
	}

	/**
	 * Return the stored maximum level for a group.
	 */
	public float getMaxLevel(int group) {
		return levelTable[group][2];
	}

	/**
	 * Find which group owns an input address.
	 */
	public McaId findMca(String address) {
		McaId result = McaId.NO_MCA;
		for (int i = 0; i < 4; i++) {
			Map<String, Float> items = groupInputs.get(i);
			Set<String> keySet = items.keySet();
			if (keySet.contains(address)) {
				// The offset of one skips NO_MCA.
				result = McaId.values()[i + 1];
				break;
			}
		}
		return result;
	}

	/**
	 * Return the number of inputs currently assigned to a group.
	 */
	public synchronized int getInputCount(int group) {
		return groupInputs.get(group).size();
	}

	/**
	 * Return the display name for a group.
	 */
	public String getGroupName(int group) {
		return groupNames.get(group);
	}

	/**
	 * Return the current group input mapping including cached levels.
	 */
	public synchronized Map<String, Float> getInputLevels(int group) {
		// This returns the live synchronized map, so callers must synchronize on it while
		// iterating.
		return groupInputs.get(group);
	}

	/**
	 * Return the stored minimum level for a group.
	 */
	public float getMinLevel(int group) {
		return levelTable[group][0];
	}

	/**
	 * Determine whether a level is outside the valid preferred range.
	 */
	public boolean isOutOfRange(Float item) {
		boolean result = false;
		if (item != null) {
			// The bounds are inclusive. Null counts as in range.
			result = item < minDb || item > maxDb;
		}
		return result;
	}

	/**
	 * Persist the current group names and input sets.
	 */
	public synchronized void syncSavedNames() {
		savedNames.clear();
		// The keys are 0..3 from the constructor, so position and group index coincide.
		for (int index = 0; index < groupNames.size(); index++) {
			savedNames.put(groupNames.keyAt(index), groupNames.valueAt(index));
			savedInputs.get(index).clear();
			Set<String> addresses = groupInputs.get(index).keySet();
			for (String address : addresses) {
				savedInputs.get(index).add(address);
			}
		}
	}
}
