package app.wifi.stub;

/**
 * Thrown when the send thread does not finish its queue in time on shutdown.
 */
public class SendTimeoutException extends Exception {
}
