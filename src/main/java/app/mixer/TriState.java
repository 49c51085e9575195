/*
 * Switch value with a third state, NONE, at ordinal 2 after OFF and ON.
 */
package app.mixer;

public enum TriState {
	OFF, 
	ON,
	NONE
}
