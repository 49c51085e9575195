/*
 * Enumerates sixteen numbered inputs, Aux, four FX, six buses, four FX sends and LR, each with a
 * display label that toString returns.
 */
package app.mixer;

/** @param label to display the channel in GUI */
public enum MixerChannel {
	Ch01("01"),
	Ch02("02"),
	Ch03("03"),
	Ch04("04"), 
	Ch05("05"), 
	Ch06("06"), 
	Ch07("07"), 
	Ch08("08"), 
	Ch09("09"), 
	Ch10("10"), 
	Ch11("11"), 
	Ch12("12"), 
	Ch13("13"), 
	Ch14("14"), 
	Ch15("15"), 
	Ch16("16"),
	Aux("Aux"),
	Fx1("FX 1"),
	Fx2("FX 2"),
	Fx3("FX 3"),
	Fx4("FX 4"),
	Bus1("Bus 1"),
	Bus2("Bus 2"),
	Bus3("Bus 3"),
	Bus4("Bus 4"),
	Bus5("Bus 5"),
	Bus6("Bus 6"),
	/**
	 * These last five use the no-argument constructor, so their labels are the constant names.
	 */
	FxSend1,
	FxSend2,
	FxSend3,
	FxSend4,
	LR;
	
	private final String label;
	private final String shortLabel;
	
	private MixerChannel() {
		label = this.name();
		shortLabel = this.name();
	}

	private MixerChannel(String label) {
		this.label = label;
		shortLabel = label;
	}
	
	/**
	 * Both constructors assign the same text to label and shortLabel, so this always matches
	 * toString().
	 */
	public String getShortLabel() {
		return shortLabel;
	}

	@Override
	public String toString() {
		return this.label;
	}
}
