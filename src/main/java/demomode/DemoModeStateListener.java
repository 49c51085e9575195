package demomode;

/**
 * Receives the demo mode state from DemoModeHelper, always on the UI thread.
 */
public interface DemoModeStateListener {

	/**
	 * @param isInTargetMode True while demo mode is on.
	 * @param isAvailable    True while the user may switch demo mode, false when it is forced on.
	 */
	void applyState(boolean isInTargetMode, boolean isAvailable);
}
