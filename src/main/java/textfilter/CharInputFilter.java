package textfilter;

import android.text.InputFilter;
import android.text.Spanned;

/*
This class filters out all characters for which isAccepted does not return the value given
as constructor argument "matchValue", leaving only the accepted
characters as returned result.
*/
public abstract class CharInputFilter implements InputFilter {

    /**
     * Characters are kept when isAccepted returns exactly this value, so passing false turns
     * isAccepted into a list of characters to drop.
     */
    private final boolean matchValue;
    /**
     * Last rejected character, kept across calls to filter. It is 0 until the first rejection, and
     * accepted characters never change it.
     */
    private char lastChar = 0;

    public CharInputFilter(boolean matchValue) {
        this.matchValue = matchValue;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                     int dstart, int dend) {

        //build a String with all allowed characters only
        StringBuilder sb = new StringBuilder();

        for (int i = start ; i < end; i++) {
            char ch = source.charAt(i);
            // With matchValue false, a character for which isAccepted returns true is dropped.
            boolean matched = matchValue == isAccepted(ch);

            if (matched) {
                sb.append(ch);
                onCharAccepted(ch);
            } else {
                // The comparison must run before lastChar is updated; swapping these two lines
                // would always report a repeat.
                onCharRejected(ch, lastChar == ch);
                lastChar = ch;
            }
        }

        // Returns an empty string, never null, when nothing matches; for an InputFilter that
        // replaces the inserted text with nothing.
        return sb.toString();
    }

    /**
     * This method needs to return true, if the given character is allowed, or false, if the
     * given character is not allowed.
     *
     * @param ch                         The character which needs to be checked.
     * @return Returns true, if the given character is allowed, or false, if it is not.
     */
    protected abstract boolean isAccepted(char ch);

    /**
     * This method is invoked, when a character did not match the given isAccepted method.
     *
     * @param ch                         The character which was filtered out
     * @param isUserTryingToTypeTheSame  Defines, whether the user is trying to type the same (not
     *                                   allowed) character repeatedly.
     */
    protected abstract void onCharRejected(char ch, boolean isUserTryingToTypeTheSame);

    /**
     * Optional hook that does nothing by default.
     */
    protected void onCharAccepted(char ch) {

    }
}
