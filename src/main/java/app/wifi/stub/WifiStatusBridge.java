package app.wifi.stub;

import base.WifiStatusBase;

/**
 * Declares no members of its own; all behaviour comes from WifiStatusBase.
 */
public class WifiStatusBridge extends WifiStatusBase {
}
