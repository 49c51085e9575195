package network;

/**
 * Called back by DevicePinger.scheduleRetry on its timer thread, 2 s after the retry was scheduled,
 * unless the retry was cancelled in the meantime.
 */
public interface PingRetryListener {

	/**
	 * Checks the address being validated again and brings the dialog title up to date.
	 */
	void refreshTitle();
}
