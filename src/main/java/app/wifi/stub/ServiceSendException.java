package app.wifi.stub;

/**
 * Thrown when a packet could not be queued for sending.
 */
public class ServiceSendException extends Exception {
}
