package app.alberix;

import java.util.Map;
import java.util.regex.Pattern;

import app.mixer.Parameter;
import state.StateCollector;

public class BusLinkListener implements StateCollector {

	AlbeRixState albeRix = null;
	Pattern busLinkPattern = Pattern.compile("/config/buslink/[0-9]{1,2}-[0-9]{1,2}");
	Pattern mixOnPattern = Pattern.compile("/bus/[1-6]{1}/mix/on");
	private boolean pendingRefresh = false;

	@Override
	public Map<String, Object> collectState(Parameter param, String addr, Object arg, boolean notHeartbeat) {
		if (albeRix == null) {
			albeRix = AlbeRixState.getInstance();
		}
		// True while the state is not yet dirty; together with notHeartbeat it decides the early
		// return below.
		boolean albeRixIsClean = !albeRix.isDirty();
		// ak to nie je vynutene a stav uz je oznaceny ako zmeneny, netreba nic robit
		if (!notHeartbeat && !albeRixIsClean)
			return null;

		if (busLinkPattern.matcher(addr).matches()) {
			// zisti, o ktory bus sa jedna
			int iBusLink = parseBusIndex(addr);
			if (iBusLink < 0)
				return null;

			if (param != null) {
				boolean isLinked;
				try {
					isLinked = Parameter.toBoolean(((Integer) arg));
				} catch (IllegalArgumentException e) {
					return null;
				}
				albeRix.setLinked(iBusLink, isLinked);
				// Defers the list rebuild to collectStateByFlag, so several link messages lead to
				// one refresh.
				pendingRefresh = true;
			}
		}

		// Reached for every address that passes the early return, not only bus link ones.
		albeRix.markDirty();

		return null;
	}

	private int parseBusIndex(String addr) {
		//link setup: buslink
		String[] adrParts = addr.split("/");
		//nas ZAUJÍMÁ LEN posledna cast adresy
		if (adrParts != null && adrParts.length == 4) {
			// For "/config/buslink/3-4" the split gives "", "config", "buslink", "3-4", and the
			// number before the dash, 3, is returned.
			String[] busChannelsString = adrParts[adrParts.length-1].split("-");
			if(busChannelsString != null && busChannelsString.length == 2) {
				try {
					int iBusLink = Integer.parseInt(busChannelsString[0]);
					return iBusLink;
				} catch (NumberFormatException e) {
					//should not be possible to have NaN here, validated by regex
					return -1;
				} 
			}
		}
		return -1;
	}

	@Override
	public Map<String, Object> collectStateByFlag(boolean notHeartbeat) {
		if (pendingRefresh ) {
			//notifikuj
			albeRix.refresh(true);
		}
		// Cleared even when nothing was pending, so each batch of link changes notifies once.
		pendingRefresh = false;
		return null;
	}
}
