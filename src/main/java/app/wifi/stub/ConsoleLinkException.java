package app.wifi.stub;

import base.LinkException;

/**
 * Declares no members of its own; all behaviour comes from LinkException.
 */
public class ConsoleLinkException extends LinkException {
}
