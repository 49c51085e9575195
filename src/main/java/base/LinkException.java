package base;

/**
 * Checked failure of the Wi-Fi/socket link to the console (socket could not be opened or a send
 * was refused). Callers answer it by checking the console connection again.
 */
public class LinkException extends Exception {
}
