package demomode;

/**
 * Receives the demo mode state from DemoModeHelper, always on the UI thread.
 */
public interface DemoModeStateListener {

	/**
	 * @param demoModeOn  True while demo mode is on.
	 * @param switchable  True while the user may switch demo mode, false when it is forced on.
	 */
	void applyState(boolean demoModeOn, boolean switchable);
}
