/*
 * Checks AddressTextWatcher and CharInputFilter by calling them directly rather than through a
 * text field. A Recorder subclass turns the watcher's two callbacks into strings and keeps the
 * last parsed address, and check() feeds one text through afterTextChanged. The filter test
 * subclasses CharInputFilter with a letter or digit rule and calls filter() with an empty
 * destination. The address test also sets the phone's address on the ConnectivityTracker
 * singleton.
 */
package textfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.text.SpannableStringBuilder;
import android.text.SpannedString;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import wifi.ConnectivityTracker;

/** The rules of the console address check and of the character filter under the MCA names. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddressAndNameFiltersTest {

    /** Records "checked:isIP" and "ready:isIP" calls. */
    private static class Recorder extends AddressTextWatcher {
        /**
         * Reused by every check(); the returned list must be read before the next call clears it.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * Overwritten on every onAddressChecked call.
         */
        InetAddress parsed;

        Recorder(boolean reportAll) {
            // With true, onAddressReady is also called for text that is no address, as the last
            // assertion of the address test expects.
            super(reportAll);
        }

        List<String> check(String text) {
            calls.clear();
            // afterTextChanged is the only entry point used; a SpannableStringBuilder stands in
            // for a text field's Editable.
            afterTextChanged(new SpannableStringBuilder(text));
            return calls;
        }

        @Override
        protected void onAddressChecked(boolean isIP, String ipAddress, InetAddress inetAddress) {
            calls.add("checked:" + isIP);
            parsed = inetAddress;
        }

        @Override
        protected void onAddressReady(boolean isIP, String ipAddress, InetAddress inetAddress) {
            calls.add("ready:" + isIP);
        }
    }

    @Test
    public void addressMustBeFourDottedNumbersUpTo255AndNotThisPhone() throws Exception {
        Recorder watcher = new Recorder(false);
        // A valid address gives both callbacks, checked first and ready second.
        assertEquals(List.of("checked:true", "ready:true"), watcher.check("192.168.1.1"));
        // Each rejected text gives only the checked callback, with false. The cases run from three
        // parts and a trailing dot to a part above 255 and stray characters around the numbers.
        // The text itself is the assertion message.
        for (String bad : new String[] {"192.168.1", "192.168.1.1.", "192.168..1", "192.168.1.256", "192.168.1.1000",
                "192.168.1.x", " 192.168.1.1", "+1.2.3.4", ""}) {
            assertEquals(bad, List.of("checked:false"), watcher.check(bad));
        }

        // The phone's own address parses but is no console address: reported, with the address, as no IP.
        ConnectivityTracker.getInstance().setCurrentAddress(InetAddress.getByName("192.168.1.20"));
        assertEquals(List.of("checked:false"), watcher.check("192.168.1.20"));
        assertNotNull(watcher.parsed);
        // With reportIfNoAddress, text that is no address is handed on too.
        assertEquals(List.of("checked:false", "ready:false"), new Recorder(true).check("192.168.1"));
    }

    @Test
    public void nameFilterKeepsOnlyAcceptedCharsOfTheInsertedRangeAndFlagsRepeats() {
        List<String> rejected = new ArrayList<>();
        // With true, isAccepted returning true keeps a char: letters stay, and anything else goes
        // to onCharRejected.
        CharInputFilter lettersOnly = new CharInputFilter(true) {
            @Override
            protected boolean isAccepted(char ch) {
                return Character.isLetter(ch);
            }

            @Override
            protected void onCharRejected(char ch, boolean isUserTryingToTypeTheSame) {
                rejected.add(ch + ":" + isUserTryingToTypeTheSame);
            }
        };

        // Only source[start, end) is inserted, so only it is filtered and returned.
        assertEquals("bc", lettersOnly.filter("1ab#c2", 2, 5, new SpannedString(""), 0, 0).toString());
        // Of the range [2, 5), "b#c", only '#' is dropped. The '1' and '2' outside the range are
        // never looked at, so they are not reported.
        assertEquals(List.of("#:false"), rejected);
        assertEquals("", lettersOnly.filter("##", 0, 2, new SpannedString(""), 0, 0).toString());
        // Both '#' of the second call count as repeats, the first because it repeats the '#'
        // rejected in the call before. The filter therefore remembers the last rejected char
        // across calls.
        assertEquals(List.of("#:false", "#:true", "#:true"), rejected);

        // With false the rule is inverted: isAccepted returning true drops the char, so this
        // filter removes the digits and leaves "ab".
        CharInputFilter noDigits = new CharInputFilter(false) {
            @Override
            protected boolean isAccepted(char ch) {
                return Character.isDigit(ch);
            }

            @Override
            protected void onCharRejected(char ch, boolean isUserTryingToTypeTheSame) {
            }
        };
        assertEquals("ab", noDigits.filter("a1b2", 0, 4, new SpannedString(""), 0, 0).toString());
    }
}
