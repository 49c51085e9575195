package choice;

public interface ToggleController extends WidgetController {
	/**
	 * Whether the controlled state is currently on.
	 */
	boolean isOn();
	
	/**
	 * Activates the controlled state.
	 */
	public abstract void activate();

	/**
	 * Called by the hold callback once a hold runs its full delay.
	 */
	void onTapped();

	void finishHold();

	boolean isInRadioGroup();

	void checkInRadioGroup();

	void unlatch();
}
