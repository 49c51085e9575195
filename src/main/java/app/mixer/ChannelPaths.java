/*
 * Converts between integer mixer channel ids and OSC path strings, and serves as the index scheme
 * for RangePatternMatcher. ChannelType splits ids 0 to 32 into named groups, plus an ALL_INPUTS
 * span over 0 to 20. typeOf and parseChannelId scan the groups in declaration order and take the
 * first match, so ALL_INPUTS is reached only when no earlier group matches. The overrides turn ids
 * into names and names back into ids, find a stereo partner's name and compare groups, while
 * buildConfigPath and MeterType supply link config paths and meter paths.
 */
package app.mixer;

import java.util.List;

import app.binding.RangePatternMatcher;

/**
 * ChannelPaths provide information about physical mixer channels and their names.
 * 
 */
public abstract class ChannelPaths extends RangePatternMatcher {

	public static String buildConfigPath(int index) {

		// typeOf throws for ids outside 0 to 32, so an invalid index never reaches the path
		// building.
		ChannelType type = ChannelType.typeOf(index);

		if (type.stereoPaired) {

			String link = "buslink/";
			// Only CH (0 to 15) and BUS (21 to 26) are stereo paired; the id becomes 1-based, and
			// bus ids are rebased so that bus index 21 gives 1.
			int id = index+1;
			
			if (id > 21) {
				id -= 21;
			} else {
				link = "chlink/";
			}
			
			// Rounding an even id down to odd yields the pair start: index 5 gives id 6, then 5,
			// then "/config/chlink/5-6", and index 22 gives 23, 2, 1, then "/config/buslink/1-2".
			if (id % 2 == 0) {
				id -= 1;
			}
			
			StringBuilder buffer = new StringBuilder();
			// The post-increment appends id first and then id + 1 as the second half of the pair.
			buffer.append("/config/").append(link).append(id++).append("-").append(id);
			
			return buffer.toString();
		}

		return "/config/link/~unused";
	}

	public enum MeterType {

		/**
		 * Trailing ints are read as (start, end) pairs: METERS_5 gets {0,3},{0,3} and METERS_6
		 * gets {0,71}.
		 */
		METERS_1("/meters/1", 40), METERS_5("/meters/5", 27, 0, 3, 0, 3), METERS_6(
				"/meters/6", 4, 0, 71), METERS_13("/meters/13", 48);

		MeterType(String path, int size, int... range) {
			this.path = path;
			this.size = size;
			// With no extra arguments the varargs array is empty, so METERS_1 and METERS_13 end up
			// with null ranges; an odd trailing value is dropped by the halving.
			int rangecount = (range != null ? (range.length / 2) : 0);
			if (rangecount > 0) {
				this.ranges = new int[rangecount][2];
				for (int i = 0; i < rangecount; ++i) {
					ranges[i][0] = range[i * 2];
					ranges[i][1] = range[(i * 2) + 1];
				}
			} else {
				this.ranges = null;
			}
		}

		/**
		 * Needs an exact string match such as "/meters/6" and throws for anything else.
		 */
		public static MeterType fromPath(String meterId) {
			for (MeterType meterType : MeterType.values()) {
				if (meterType.getPath().equals(meterId)) {
					return meterType;
				}
			}
			throw new IllegalArgumentException("meterId '" + meterId
					+ "' is not defined as a valid meter type");
		}

		public String getPath() {
			return path;
		}

		public void fillValues(List<Object> args) {
		}

		private final String path;
		private final int size;
		private final int[][] ranges;
	}

	/**
	 * ChannelType defines the channel id ranges and the OSC path prefix of
	 * each channel group.
	 * 
	 */

	public enum ChannelType {

		/**
		 * Arguments are first id, last id, OSC prefix, auxiliary flag and stereo-paired flag.
		 */
		CH(0, 15, "/ch/", false, true), AUX(16, 16, "/rtn/aux", true, false), FXRTN(
				17, 20, "/rtn/",
				true, false), BUS(21, 26, "/bus/", false, true), FXSEND(
				27, 30, "/fxsend/",
				false, false), LR(31, 31, "/lr", true,
				false), MONITOR(32, 32, "/monitor", true, false), 
				ALL_INPUTS(0, 20, "", false, false);

		ChannelType(int first, int last, String prefix, boolean auxiliary,
				boolean stereoPaired) {
			this.firstChannel = first;
			this.lastChannel = last;
			this.prefix = prefix;
			this.auxiliary = auxiliary;
			this.stereoPaired = stereoPaired;
		}

		private int getLastChannel() {
			return lastChannel;
		}

		/**
		 * Returns a unique, human readable name for the given channelId and
		 * channel type
		 */

		private static String channelName(int channelId) {

			String unitChannelId = "";

			// A single-id group is named by its prefix alone, e.g. id 31 gives "/lr".
			if (isSingleChannel(channelId)) {
				return typeOf(channelId).prefix;
			} else {
				// The number is 1-based within the group: id 21 gives "/bus/1", and CH ids are
				// zero-padded, so id 0 gives "/ch/01".
				int channelNumber = (channelId
						- typeOf(channelId).firstChannel + 1);
				unitChannelId = "" + channelNumber;

				if (channelId < 16) {
					while (unitChannelId.length() < 2) {
						unitChannelId = "0" + unitChannelId;
					}
				}
			}
			return typeOf(channelId).prefix + unitChannelId;
		}

		/**
		 * parse channelId from parameter value
		 */

		private static int parseChannelId(String parameterHead) {

			// Order matters: AUX's "/rtn/aux" is tested before FXRTN's "/rtn/", and ALL_INPUTS,
			// with an empty prefix, matches last of all, so a bare number like "5" parses to 4.
			for (ChannelType channel : values()) {
				if (parameterHead.startsWith(channel.prefix)) {

					int baseId = channel.firstChannel;

					if (channel.firstChannel == channel.lastChannel) {
						return baseId;
					}

					int offset = 0;
					String channelNumber = parameterHead.substring(channel.prefix.length());
					try {
						offset = Integer.parseInt(channelNumber);
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("parameterHead '"
								+ parameterHead
								+ "' does not contain a valid channel number");
					}

					// The name's number is 1-based, so "/bus/3" gives 21 + 2 = 23.
					return baseId + (offset - 1);
				}
			}

			throw new IllegalArgumentException("parameterHead '"
					+ parameterHead
					+ "' does not match a valid channel id");
		}

		/**
		 * Returns the name of the partner channel for the given channel id of a
		 * stereo paired type, otherwise the name of the channel itself. Up to
		 * id 20 an even id pairs with the next id, above it an odd id does.
		 */

		private static String partnerChannelName(int channelId) {
			if (!typeOf(channelId).stereoPaired) {
				return channelName(channelId);
			}
			// For example, id 4 ("/ch/05") pairs with 5, giving "/ch/06", and bus id 22 pairs with
			// 21, giving "/bus/1".
			int id = channelId > 20 ? (channelId % 2 == 1 ? (channelId + 1)
					: (channelId - 1)) : (channelId % 2 == 0 ? (channelId + 1)
					: (channelId - 1));
			return channelName(id);
		}

		private static String partnerNameOf(String name) {
			return partnerChannelName(parseChannelId(name));
		}

		private static ChannelType typeOf(int channelId) {
			for (ChannelType channel : ChannelType.values()) {
				if (channelId >= channel.firstChannel
						&& channelId <= channel.lastChannel) {
					return channel;
				}
			}
			throw new IllegalArgumentException("Channel id '" + channelId
					+ "' is invalid");
		}

		private int getFirstChannel() {
			return firstChannel;
		}

		private static boolean isSingleChannel(int channelId) {
			return (typeOf(channelId).lastChannel - typeOf(channelId).firstChannel) == 0;
		}

		private final int firstChannel;
		private final int lastChannel;
		private final String prefix;
		private final boolean auxiliary;
		private final boolean stereoPaired;
	}

	public static boolean isValidInput(int bankChannelId) {
		// Only the upper bound 20 is checked, so every id up to 20 passes.
		return bankChannelId <= ChannelType.valueOf("ALL_INPUTS").getLastChannel();
	}

	public static boolean isAuxiliary(int bankChannelId) {
		return ChannelType.typeOf(bankChannelId).auxiliary;
	}

	@Override
	public String indexPrefix(int channel) {
		return ChannelType.channelName(channel);
	}

	@Override
	public String partnerPrefix(String key) {
		return ChannelType.partnerNameOf(key);
	}

	@Override
	public int parseIndex(String parameterHead) {
		return ChannelType.parseChannelId(parameterHead);
	}

	@Override
	public int lastIndexOf(String rangeKey) {
		// rangeKey must be a ChannelType constant name; "BUS", for example, gives 26.
		ChannelType type = ChannelType.valueOf(rangeKey);
		return type != null ? type.getLastChannel() : -1;
	}

	@Override
	public int firstIndexOf(String rangeKey) {
		ChannelType type = ChannelType.valueOf(rangeKey);
		return type != null ? type.getFirstChannel() : -1;
	}

	@Override
	protected boolean isSameType(int channelId, int otherId) {
		// Ids match when they fall in the same group: 0 and 15 are both CH, but 15 and 16 are not.
		return ChannelType.typeOf(channelId) == ChannelType.typeOf(otherId);
	}

}
