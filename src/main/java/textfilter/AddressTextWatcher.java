/*
 * Subclasses supply the two callbacks, and afterTextChanged does all the work on each edit. It
 * first filters the text with isDottedAddress, so IpAddresses.parse only ever sees four decimal
 * parts. It then compares the result with ConnectivityTracker's current address. beforeTextChanged
 * and onTextChanged stay empty.
 */
package textfilter;

import android.text.Editable;
import android.text.TextWatcher;

import java.net.InetAddress;

import app.util.IpAddresses;
import wifi.ConnectivityTracker;

/*
This class checks the text, each time it has changed, as a dotted IPv4 address (four parts of
one to three digits, each 0 to 255). No name is looked up. The text counts as an IP only if it is
such an address and not the address of this device. onAddressChecked is told the outcome of every
check; onAddressReady follows for an IP, and also for any other text when the constructor argument
"reportIfNoAddress" is true.
*/
public abstract class AddressTextWatcher implements TextWatcher {

    /**
     * With true, onAddressReady is called for every text, so that an implementation can also
     * react to text which is no IP.
     */
    private final boolean reportAll;

    public AddressTextWatcher(boolean reportIfNoAddress) {
        reportAll = reportIfNoAddress;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        String ipAddress = s.toString();
        // The parsed address is passed on even when it is the device's own one, so that the
        // implementation can tell a conflict from malformed text.
        InetAddress inetAddress = isDottedAddress(ipAddress) ? IpAddresses.parse(ipAddress) : null;
        boolean isIP = inetAddress != null
                && !inetAddress.equals(ConnectivityTracker.getInstance().getCurrentAddress());

        onAddressChecked(isIP, ipAddress, inetAddress);

        // With reportAll false, onAddressReady fires only for IPs; "10.0.0", for example, reaches
        // only onAddressChecked.
        if (isIP || reportAll) {
            onAddressReady(isIP, ipAddress, inetAddress);
        }
    }

    private static boolean isDottedAddress(String text) {
        // The limit -1 keeps empty parts, so "1.2.3." or "1..2.3" have an empty part.
        String[] parts = text.split("\\.", -1);

        // "1.2.3" gives 3 parts and "1.2.3.4.5" gives 5, so both are rejected.
        if (parts.length != 4) {
            return false;
        }

        for (String part : parts) {
            // The three-digit limit also keeps parseInt far below int overflow.
            if (part.length() < 1 || part.length() > 3) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                // Only ASCII digits pass, so signs, spaces and digits of other scripts are
                // rejected before parseInt.
                if (part.charAt(i) < '0' || part.charAt(i) > '9') {
                    return false;
                }
            }
            // Leading zeros are allowed, so "010" passes as 10, while "256" fails.
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called after every check of the text.
     *
     * @param isIP        True, if the text is a valid address other than this device's own one.
     * @param ipAddress   The text as typed, never null.
     * @param inetAddress The parsed address, or null if the text is no dotted IPv4 address.
     */
    protected abstract void onAddressChecked(boolean isIP, String ipAddress, InetAddress inetAddress);

    /**
     * Called after onAddressChecked for an IP, and for any text if reportIfNoAddress was true.
     * It runs on the thread that changed the text.
     *
     * @param isIP        True, if the text is a valid address other than this device's own one.
     * @param ipAddress   The text as typed, never null.
     * @param inetAddress The parsed address, or null if the text is no dotted IPv4 address.
     */
    protected abstract void onAddressReady(boolean isIP, String ipAddress, InetAddress inetAddress);
}
