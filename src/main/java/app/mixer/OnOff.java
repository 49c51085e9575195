/*
 * Two-state switch value, where OFF has ordinal 0 and ON has ordinal 1.
 */
package app.mixer;

public enum OnOff {
	OFF, 
	ON
}
