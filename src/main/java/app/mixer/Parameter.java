package app.mixer;

import appcore.AppComponents;
import events.EventBusImpl;
import state.SettingsReader;

/**
 * Describes one mixer setting: its value type, allowed range, default values and optional string
 * converters. The static alternate flag picks which default set every instance reads.
 */
public class Parameter {
	public enum ValueType {
		/**
		 * The primitive decides which default arrays getDefault, getDefaultAt and
		 * hasMultipleValues read. SHORT_INTEGER is not handled there and makes those methods throw
		 * IllegalStateException.
		 */
		STRING_MAXCHARS(PrimitiveType.STRING),
		INT_IN_RANGE(PrimitiveType.INTEGER),
		ENUM(PrimitiveType.INTEGER),
		FLOAT_METER_LOG(PrimitiveType.FLOAT),
		FLOAT_STEPS_LEVEL(PrimitiveType.FLOAT),
		FLOAT_STEPS_LINEAR(PrimitiveType.FLOAT),
		INT_METER_LOG(PrimitiveType.SHORT_INTEGER),
		TRIGGER(PrimitiveType.INTEGER);
		
		private PrimitiveType primitive;

		private ValueType(PrimitiveType primitive) {
			this.primitive = primitive;
		}

		public PrimitiveType getPrimitive() {
			return primitive;
		}		
	}
	public enum PrimitiveType {
		STRING(32),
		INTEGER(4),
		SHORT_INTEGER(2),
		FLOAT(4);
		
		private int size;

		private PrimitiveType(int size) {
			this.size = size;
		}

		public int getSize() {
			return size;
		}		
	}
	public enum Unit {
		NONE(""),
		DB("dB");

		private final String label;
		private Unit(String label) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Static, so setAlternate switches the defaults of every Parameter at once.
	 */
	private static boolean alternate;
	private int maxChars = -1;
	
	private int minValue = -1;
	private int maxValue = -1;
	private String[] stringValues = null;	
	private String[] altStringValues = null;
	/**
	 * Stays {-1} for types whose constructor sets no defaults, so getDefault returns -1 for them.
	 */
	private int[] intValues = {-1};
	private int[] altIntValues = {-1};
	private final ValueType type;
	private Class<? extends Enum<?>> enumType = null;
	private SettingsReader[] converters;	
	
	// *********************************************
	// * constructors to create enum parameters    *
	// *********************************************
	
	/** constructor to create enum parameters */
	public Parameter(Class<? extends Enum<?>> enumType, int defaultValue, int[] altDefaultValueIndizes, Class<? extends SettingsReader>... converters) {
		this(enumType, new int[] {defaultValue}, altDefaultValueIndizes, converters);
	}
	
	/** constructor to create enum parameters */
	public Parameter(Class<? extends Enum<?>> enumType, int defaultValueIndex, int altDefaultValueIndex, Class<? extends SettingsReader>... converters) {
		this(enumType, new int[] {defaultValueIndex}, new int[] {altDefaultValueIndex}, converters);
	}
		
	/** constructor to create enum parameters */
	public Parameter(Class<? extends Enum<?>> enumType, int[] defaultValueIndizes, int[] altDefaultValueIndizes, Class<? extends SettingsReader>... converters) {
		this.type = ValueType.ENUM;
		this.enumType = enumType;
		this.intValues = defaultValueIndizes;
		this.altIntValues = altDefaultValueIndizes;
		// Every default index must name an existing constant. An enum with no constants rejects
		// any index.
		for (int index : defaultValueIndizes) {
			if(index < 0 || index >= enumType.getEnumConstants().length) {
				throw new IllegalArgumentException("Default value index out of range. No enum element found with this index.");
			}
		}
		for (int index : altDefaultValueIndizes) {
			if(index < 0 || index >= enumType.getEnumConstants().length) {
				throw new IllegalArgumentException("Default value index out of range. No enum element found with this index.");
			}
		}
		
		// The range is the index range of the constants, e.g. 3 constants give 0..2.
		minValue = 0;
		maxValue = enumType.getEnumConstants().length - 1;
		initConverters(converters);
	}	
	
	/** value converted by a conversion service.
	 * @see SettingsReader
	 */
	private void initConverters(Class<? extends SettingsReader>[] converters) {
		// Null or empty leaves converters null, so hasConverters is false and convertString
		// returns null.
		if(converters == null || converters.length == 0) {
			this.converters = null;
			return;
		}
		EventBusImpl eventBus = AppComponents.getInstance().getEventBus();		
		SettingsReader[] converterList = new SettingsReader[converters.length]; 
		for (int i = 0; i < converters.length; i++) {
			Class<? extends SettingsReader> converterClass = converters[i];
			// Kept in the given order, which is the order convertString tries them.
			SettingsReader converter = eventBus.findModule(converterClass);
				converterList[i] = converter;						
		}
		this.converters = converterList;
	}
	
	// ******************************************************************
	// * constructors to create integer parameters                      *
	// ******************************************************************

	/** constructor to create int parameters in an interval */
	public Parameter(int minValue, int maxValue, int defaultValue, int[] altDefaultValueIndizes) {
		this(minValue, maxValue, new int[] {defaultValue}, altDefaultValueIndizes);
	}
	
	/** constructor to create int parameters in an interval */
	public Parameter(int minValue, int maxValue, int[] defaultValueIndizes, int[] altDefaultValueIndizes) {
		this.type = ValueType.INT_IN_RANGE;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.intValues = defaultValueIndizes;
		this.altIntValues = altDefaultValueIndizes;
	}																

	// ******************************************************************
	// * constructor to create string parameters                        *
	// ******************************************************************
	
	/** constructor with limits for maximum length of input.
	 * 
	 * @param maxChars The length of the input is truncated to this total number of characters.
	 */
	public Parameter(int maxChars, String[] stringValues, String[] altStringValues) {
		this.type = ValueType.STRING_MAXCHARS;
		this.maxChars = maxChars;
		this.stringValues = stringValues;
		this.altStringValues = altStringValues;
	}							
	
	// ******************************************************************
	// * constructor to create float parameters with linear steps *
	// ******************************************************************
	
	/** constructor to create float parameters with linear steps */
	public Parameter(int minValue, int maxValue, int steps, Unit unit, int defaultValue, int[] altDefaultValue) {
		this(minValue, maxValue, steps, unit, new int[] {defaultValue}, altDefaultValue);
	}
	
	/** constructor for float parameters with linear steps */
	public Parameter(int minValue, int maxValue, int steps, Unit unit, int[] defaultValueIndizes, int[] altDefaultValueIndizes) {
		this.type = ValueType.FLOAT_STEPS_LINEAR;
		this.intValues = defaultValueIndizes;
		this.altIntValues = altDefaultValueIndizes;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}						
	
	// ******************************************************************
	// *  constructor to create float level parameters with linear steps *
	// ******************************************************************
	
	/** constructor to create float level parameters with linear steps */
	public Parameter(int steps, int defaultValue, int[] altDefaultValueIndizes) {
		this(steps, new int[] {defaultValue}, altDefaultValueIndizes);
	}
	
	/** constructor for float level parameters with steps. */
	public Parameter(int steps, int[] defaultValueIndizes, int[] altDefaultValueIndizes) {
		this.type = ValueType.FLOAT_STEPS_LEVEL;
		this.intValues = defaultValueIndizes;
		this.altIntValues = altDefaultValueIndizes;
		// For example, steps 256 gives a range of 0..255.
		minValue = 0;
		maxValue = steps - 1;		
	}							
	
	// ******************************************************************
	// *  constructor to create int meter parameters in a log of dB spaced interval *
	// ******************************************************************
	
	/** constructor to create int meter parameters in a log of dB spaced interval */
	public Parameter(ValueType valueType, int defaultValue, int[] altDefaultValueIndizes) {
		this.type = ValueType.INT_METER_LOG;
		// The meter scale is fixed at 0..10000 to match toMeterLog output.
		minValue = 0;
		maxValue = 10000;		
	}							
	
	// ******************************************************************
	// *  constructor to create float parameters in a log of dB        *
	// ******************************************************************
	
	/** constructor to create float parameters in a log of dB spaced interval */
	public Parameter(ValueType valueType, float minValue, float maxValue) {
		this.type = ValueType.FLOAT_METER_LOG;
		this.minValue = 0;
		this.maxValue = 10000;		
	}

	// ******************************************************************
	// *  constructor to create trigger parameters                    *
	// ******************************************************************
	
	/** constructor to create trigger parameters */
	public Parameter() {
		this.type = ValueType.TRIGGER;		
	}
	
	// ********************************************************************
	// * help methods                                                     *
	// ********************************************************************
	
	/** maps a log amplitude (in 1/256 dB) to the meter scale from 0 to 10000 */
	public int toMeterLog(int logValue) {
		// Input is in 1/256 dB. Bands are linear pieces: (-10,0] maps to 6363..9999, (-30,-10] to
		// 2727..6363, (-60,-30] to 0..2727. For example, -1280 is -5 dB, giving 6363 + 5/10*3636 =
		// 8181.
		float db = (float) logValue / 256;
		int ret = 0;
		
		float dbRange = 0;
		float valueRange = 0;
		
		// Exactly 0 dB falls into the next band and gives 9999. Only positive dB gives 10000.
		if(db > 0) {
			return 10000;
		} else if(db > -10) {			
			ret = 6363; 
			dbRange = 10;
			valueRange = 3636;
			db += 10;
			
		} else if(db > -30) {
			ret = 2727;
			dbRange = 20;
			valueRange = 3636;
			db += 30;			
		} else if(db > -60) {
			ret = 0;
			dbRange = 30;
			valueRange = 2727;
			db += 60;
		} else {
			return 0;
		}
				
		ret = (int) (ret + db / dbRange * valueRange); 
		
		return ret;
    }
	
	/** convert integer to boolean */
	public static boolean toBoolean(Integer what) {
		if(what == null) {
			throw new IllegalArgumentException("value '" + what + "' cannot be trnasformed to boolean");
		}
		
		// Zero and negative values give false.
		return what.intValue() > 0;
	}		
	
	public static void setAlternate(boolean alternate) {
		Parameter.alternate = alternate;
	}
	
	/** converts a normalized value (from 0.0 to 1.0) with a specified conversion to 
	 * a value with linear steps from min to max. 
	 * @return the clamped step value, or 0 for types without linear steps.
	 */
	public int fromNormalized(float value) {
		int newValue = 0;
		
		switch (this.type) {
		case INT_IN_RANGE:
			break;
		case STRING_MAXCHARS:
			break;
		case FLOAT_METER_LOG:
			break;
		case FLOAT_STEPS_LEVEL:
		case FLOAT_STEPS_LINEAR:
			// Truncation with the +0.5 lets 1.0 reach the maximum: with range 0..100, 1.0 gives
			// 100.5 and then 100, and 0.5 gives 50; with range 10..20, 0.0 gives 10. Values outside
			// 0..1 are clamped, so -0.3 gives the minimum.
			newValue = minValue + (int) (value * (float) (maxValue - minValue + 0.5));
			newValue = clampValue(newValue);
			break;
		case ENUM:
			break;
		case INT_METER_LOG:
		case TRIGGER:
		default:
			break;
		}
		return newValue;
	}
	
	/** converts a dB value to a step value on a piecewise linear scale;
	 * higher ranges get more steps per dB. */
	public int fromDecibels(float value) {
		// With maxValue 1023: +10 dB gives 1023, 0 dB gives 767, -10 dB gives 512, -30 dB gives
		// 256, -60 dB gives 64. -90 dB and below give 0. Only the top band is capped at maxValue.
		int result = 0;
		if (value >= -10) {
			return Math.min((int)((value + 30.0) * maxValue / 40 + 0.5), maxValue);
		}
		if (value >= -30) {
			return (int) ((value + 50.0) * maxValue / 80 + 0.5);
		}
		if (value >= -60) {
			return (int) ((value + 70.0) * maxValue / 160 + 0.5);
		}
		if (value > -90) {
			return (int) ((value + 90.0) * maxValue / 480 + 0.5);
		}
		return result;
	}
	
	/** converts a step value back to dB; values of 0 or below give -144 dB. */
	public float toDecibels(int value) {
		// Roughly the inverse of fromDecibels, with band edges at (max+1)/2, /4 and /16. With max
		// 1023, 512 gives about -9.98 dB and 767 about -0.01 dB.
		int max = maxValue;
		if (value >= (max + 1) / 2) {
			return value * 40.0f / max - 30.0f;
		}
		if (value >= (max + 1) / 4) {
			return value * 80.0f / max - 50.0f;
		}
		if (value >= (max + 1) / 16) {
			return value * 160.0f / max - 70.0f;
		}
		if (value <= 0) {
			return -144.0f;
		}
		return value * 480.0f / max - 90.0f;
	}
	
	/** clamps a value for a minimum and maximum value and if necessary makes
	 * a special transformation for the parameter (e.g. logAmpl.
	 */
	public int clampValue(int value) {
		int newValue = value;
		switch (this.type) {
		case INT_IN_RANGE:
			break;
		case STRING_MAXCHARS:
			break;
		case FLOAT_STEPS_LINEAR:
			break;
		case FLOAT_METER_LOG:
			break;
		case INT_METER_LOG:
			// Meter values are first mapped from 1/256 dB to 0..10000 and then clamped.
			newValue = toMeterLog(value);
			break;
		case ENUM:
		case TRIGGER:
			break;
		case FLOAT_STEPS_LEVEL:		// same as default
		default:
			break;
		}
		// For TRIGGER and string parameters min and max stay -1, so the result is always -1.
		newValue = (newValue < minValue ? minValue : newValue > maxValue ? maxValue : newValue);
		
		return newValue;
	}
	
	
	/** Basically no internal value is transfered into a equal normalized value. So
	 * displaing/presenting into GUIs is done by this method.
	 * return a normalized value: from 0.0f (min value) to 1.0f (max value).
	 */
	public float toNormalized(int value) {
		float result = 0.0f;
		
		switch (this.type) {
		case FLOAT_STEPS_LINEAR:
		case FLOAT_STEPS_LEVEL:
			// With range 0..100, step 50 gives 0.5; with range 10..20, step 15 does.
			result = (float)(value - minValue) * (1.0f / (float)(maxValue - minValue));
			break;
		case ENUM:
		case FLOAT_METER_LOG:
		default:
			result = 0.0f;
		}
		
		return result;
	}
	
	/** Returns the default value in its internal representation.
	 * @throws IllegalStateException Can be thrown when the type information is not set. 
	 */
	protected Object getDefault() {
		if(type.getPrimitive() == PrimitiveType.STRING) {
			if(alternate) {
				// The chosen array must have at least one element when it is not null.
				return altStringValues == null ? null : altStringValues[0];
			} else {
				return stringValues == null ? null : stringValues[0];
			}						
		} else if(type.getPrimitive() == PrimitiveType.INTEGER || type.getPrimitive() == PrimitiveType.FLOAT) {
			if(alternate) {
				return altIntValues[0];
			} else {
				return intValues[0];
			}
		} else {
			throw new IllegalStateException("primitiveType '" + type.getPrimitive() + "' is unknown");
		}				
	}
	
	/** Returns the default value at an indexed position in its internal representation. */
	protected Object getDefaultAt(int index) {
		// Indices beyond the chosen array give null, not an exception.
		if(index < 0) {
			return null;
		}
		if(type.getPrimitive() == PrimitiveType.STRING) {
			if(alternate) {
				return altStringValues == null ? null : (altStringValues.length > index ? altStringValues[index]: null);
			} else {
				return stringValues == null ? null : (stringValues.length > index ? stringValues[index] : null);
			}						
		} else if(type.getPrimitive() == PrimitiveType.INTEGER || type.getPrimitive() == PrimitiveType.FLOAT) {
			if(alternate) {
				return altIntValues.length > index ? altIntValues[index] : null;
			} else {
				return intValues.length > index ? intValues[index] : null;
			}
		} else {
			throw new IllegalStateException("primitiveType '" + type.getPrimitive() + "' is unknown");
		}				
	}
	
	/** Returns the primitive type of the variable */
	public PrimitiveType getPrimitiveType() {
		return type.getPrimitive();
	}
	
	/** truncates a string to the maximum number of characters 
	 * @param input The string that should be displayed to the user.
	 * @return The string truncated for display.
	 */
	public String truncate(String input) {		
		// Needs a non-null input and maxChars of 0 or more, which only the string constructor
		// sets.
		String ret = input.substring(0, Math.min(input.length(), maxChars));
		return ret;		
	}
	
	/** Returns a value for a fixed index to display it on the GUI. 
	 * Enum indices are resolved to their enum constants. */
	public Object getValueAt(int index) {
		if(index < 0) {
			return null;
		}
		Object whichValue = resolveValue(index);
			
		// Enum indices outside min..max resolve to null.
		if(type == ValueType.ENUM && whichValue instanceof Integer) {
			return getEnumValue((Integer)whichValue);
		} else {
			return whichValue;		
		}
	}
	
	/** Returns a value for a fixed index to display it on the GUI. 
	 * Strings are not truncated. */
	public Object resolveValue(int index) {
		// With only one default, every non-negative index returns that same default.
		if(hasMultipleValues()) {			
			if(index < 0) {
				return null;
			}
			return getDefaultAt(index);
		} else {
			return getDefault();
		}
	}
	
	/** Returns the maximum value of the parameter. */
	public int getMax() {
		return maxValue;
	}

	/** Returns the minimum value of the parameter. */
	public int getMin() {
		return minValue;
	}
	
	/** coerces an object by casting tyoe */
	public Object coerce(Object value) {
		Object ret = value;
		switch (type) {
		case INT_IN_RANGE:
			// Needs an Integer, otherwise a ClassCastException is thrown. The value is clamped to
			// min..max.
			ret = (Integer) value;
			ret = (Integer)ret < minValue ? minValue : (Integer)ret > maxValue ? maxValue : ret;		
			break;
		case ENUM:
			// A null value fails when it is unboxed. An out-of-range index gives null.
			ret = this.getEnumValue((Integer)value);
			break;
		case TRIGGER:
			// Triggers carry no value.
			ret = null;  // nothing changes
			break;
		case FLOAT_STEPS_LINEAR:
		case FLOAT_STEPS_LEVEL:
		case FLOAT_METER_LOG:
		default:
			break;
		}
	
		return ret;
	}
	
	/** Returns a value of the enum if it is an enum parameter and the index is within
	 * the interval [minValue...maxValue]
	 */
	public <T extends Enum<?>> T getEnumValue(int index) {
		if(type != ValueType.ENUM || index < minValue || index > maxValue || enumType == null) {
			return null;
		}
		
		// Unchecked cast: the caller's T must match enumType.
		T[] ret = (T[])(enumType.getEnumConstants());
		return ret[index];
	}
	
	/** Returns whether this parameter has more than one default value and
	 * the getDefaultAt() method returns correct values. If there are not more than one 
	 * default values, the getDefaultAt() Method only returns the default value.
	 * @see getDefaultAt()
	 */
	protected boolean hasMultipleValues() {
		
		if(type.getPrimitive() == PrimitiveType.STRING) {
			if(alternate) {
				// A null array counts as a single value.
				return altStringValues == null ? false : (altStringValues.length > 1);
			} else {
				return stringValues == null ? false : (stringValues.length > 1);
			}						
		} else if(type.getPrimitive() == PrimitiveType.INTEGER || type.getPrimitive() == PrimitiveType.FLOAT) {
			if(alternate) {
				return altIntValues.length > 1;
			} else {
				return intValues.length > 1;
			}
		} else {
			throw new IllegalStateException("primitiveType '" + type.getPrimitive() + "' is unknown");
		}
	}

	public boolean hasConverters() {
		return this.converters != null && converters.length > 0;
	}
	
	public boolean isTrigger() {
		return type == ValueType.TRIGGER;
	}
	
	/** Converts a string object to another object using the converters. */
	public Object convertString(String value) {
		if(this.converters != null) {
			// The first non-null result wins, so converter order matters.
			for (int i = 0; i < converters.length; i++) {
				SettingsReader converter = converters[i];
				Object ret = converter.getValue(value, this);
				if(ret != null) {
					return ret;
				}				
			}
		}
		return null;
	}
}
