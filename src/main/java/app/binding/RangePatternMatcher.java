/*
 * Matches slash-separated paths against a template registry shared by all subclasses and returns
 * the first template that fits along with its registered Parameter. A template segment is a
 * literal, a number, a range lo..hi or an odd-only range lo.odd.hi, each range wrapped in one
 * extra character per side. buildTemplate reduces ranges to runs of '#', and numbers parsed from
 * the path are checked in order against the numeric segments. With accept set, a match is scored
 * as a mixed-radix position inside the template's ranges; otherwise it scores -2.
 */
package app.binding;

import appcore.AppComponents;
import app.mixer.Parameter;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class RangePatternMatcher {

    /**
     * Template that fit plus its score: -1 for none, -2 for an unscored match, otherwise the
     * sumWeights position.
     */
    private static class MatchCandidate {
        private final String pattern;
        private final int score;


        int getScore() {
            return score;
        }


        String getPattern() {
            return pattern;
        }


        private MatchCandidate(String pattern, int score) {
            this.pattern = pattern;
            this.score = score;
        }
    }


    public static class MatchOutcome {
        private final String matchedPattern;
        private final int score;
        private final Parameter format;


        public int getScore() {
            return score;
        }


        public Parameter getFormat() {
            return format;
        }


        private MatchOutcome(MatchCandidate mc, Parameter format) {
            if (null == mc) {
                this.matchedPattern = null;
                this.score = -1;
            } else {
                this.matchedPattern = mc.getPattern();
                this.score = mc.getScore();
            }
            this.format = format;
        }

    }


    /**
     * Static and insertion-ordered, so all subclass instances share it and templates are tried in
     * registration order.
     */
    private static Map<String, Parameter> registry = new LinkedHashMap<String, Parameter>();


    /**
     * Only an instance built while the registry is empty fills it. initialize runs inside this
     * super constructor, before the subclass's own field initializers, so it must not depend on
     * them.
     */
    protected RangePatternMatcher() {
        if (RangePatternMatcher.registry.isEmpty()) {
            initialize(false);
        }
    }


    protected abstract void initialize(boolean isAccent);


    public abstract String indexPrefix(int val);


    public abstract String partnerPrefix(String path);


    public abstract int parseIndex(String path);


    public abstract int lastIndexOf(String type);


    public abstract int firstIndexOf(String type);


    public abstract LinkedHashMap<String, Parameter> buildFormats(String prefix, List<Object> templates);


    protected abstract boolean isSameType(int index, int otherIndex);


    /**
     * Mixed-radix position: each segment with a weight above 1 and a positive count adds count
     * times the product of all later weights. For weights [4,3] and counts [2,1], the sum is 2*3 +
     * 1 = 7.
     */
    private static int sumWeights(final int[] w, final int[] c) {
        int sum = 0;

        for (int i = 0; i < w.length; i++) {
            int p = 0;
            if ((w[i] > 1) && (c[i] > 0)) {
                p = c[i];
                for (int k = i + 1; k < w.length; k++) {
                    p = p * w[k];
                }
            }
            sum = sum + p;
        }
        return sum;
    }


    /**
     * Counts the values a range segment admits: hi-lo+1 for type 1, the odd values in [lo,hi] for
     * type 2, and 1 otherwise. For 2.odd.8 the bounds move to 3 and 7, giving 1 + (7-3)/2 = 3.
     * Bounds that end up negative or crossed, as in 4.odd.4 (5 and 3), throw.
     */
    private static int rangeCount(final int[][] ranges, final int rIdx) {
        int c = 1;
        if (ranges[rIdx][0] == 1) {
            c = c + (ranges[rIdx][2] - ranges[rIdx][1]);
        } else if (ranges[rIdx][0] == 2) {
            int a = ranges[rIdx][1];
            if (a % 2 != 1) {
                a = ranges[rIdx][1] + 1;
            }
            int b = ranges[rIdx][2];
            if (b % 2 != 1) {
                b = ranges[rIdx][2] - 1;
            }
            if (a < 0 || b < 0 || a > b) {
                throw new IllegalArgumentException("Given min and/or max value(s) for range '" + ranges[rIdx][1] + "." + "odd" + "." + ranges[rIdx][2] + "' is/are not specified as expected and became invalid during correction!");
            }
            if (a == b) {
                return c;
            } else {
                c = c + (b - a) / 2;
            }
        }
        return c;
    }


    /**
     * Segments must agree in count and in width, so a path value must be padded to the '#' run: 5
     * fails a '##' segment while 05 passes. Each numeric template segment consumes the next path
     * number.
     */
    private static int matchSegments(String[] comps, Iterator<Integer> presetsIt, int min, int max, int[][] rDef, String[] tComps, boolean accept) {
        if (comps.length != tComps.length) {
            return -1;
        }
        int[] weights = new int[tComps.length];
        int[] counts = new int[tComps.length];

        for (int i = 0; i < tComps.length; i++) {
            weights[i] = 1;

            if (comps[i].length() != tComps[i].length()) {
                return -1;
            }
            // A numeric template segment with no path number left falls through to the literal
            // comparison below.
            if ((rDef[i][0] > 0) && presetsIt.hasNext()) {
                int v = presetsIt.next();
                // A real value narrows min and max to itself; a later wildcard segment then reuses
                // these.
                if (v > -1) {
                    min = v;
                    max = v;
                } else if ((min < 0) || (max < 0) || (min > max)) {
                    throw new IllegalArgumentException("Given min and/or max value(s) for substitution is/are not valid" + "(min=" + min + ", max=" + max + ") or value was wrongly categorized as wildcard part");
                }
                if (accept) {
                    weights[i] = RangePatternMatcher.rangeCount(rDef, i);
                }
                // Every value in min..max must lie within the segment's bounds, and for odd ranges
                // must be odd. counts records min's offset from the lower bound, halved for odd
                // ranges. With AppComponents.enableLogging set, only min is checked.
                for (int j = min; j <= max; j++) {
                    if (rDef[i][0] != 2) {
                        counts[i] = min - rDef[i][1];
                    } else {
                        counts[i] = (min - rDef[i][1]) / 2;
                    }
                    if (j < rDef[i][1]
                            || j > rDef[i][2]
                            || ((rDef[i][0] != 1)
                            && ((rDef[i][0] != 2) || (j % 2 == 0))
                            && (rDef[i][0] != 3))) {
                        return -1;
                    }
                    if (AppComponents.enableLogging) {
                        break;
                    }
                }
            } else if (!tComps[i].equals(comps[i])) {
                return -1;
            }
        }

        if (accept) {
            return sumWeights(weights, counts);
        } else {
            return -2;
        }
    }


    /**
     * Tries candidates in iteration order and returns the first that scores anything but -1. rDef
     * is rebuilt per candidate because buildTemplate fills it in place, and the template's shape
     * must equal the path's length before segments are compared.
     */
    private static MatchCandidate findMatch(String s, int min, int max, Set<String> candidates, boolean accept) {
        if (null != s) {
            String[] comps = s.split("/");
            ArrayList<Integer> presets = RangePatternMatcher.parseNumbers(comps);
            int[][] rDef = new int[comps.length][3];

            for (String t : candidates) {
                rDef = new int[comps.length][3];
                Iterator<Integer> presetsIt = presets.iterator();
                String tSource = RangePatternMatcher.buildTemplate(rDef, t);
                if ((null != tSource) && (tSource.length() == s.length())) {
                    int score = RangePatternMatcher.matchSegments(comps, presetsIt, min, max, rDef, tSource.split("/"), accept);
                    if (score != -1) {
                        return new MatchCandidate(t, score);
                    }
                }
            }
        }
        return new MatchCandidate(null, -1);
    }


    /**
     * Fills rDef[i] with a type and bounds: 1 for '..', 2 for '.odd.', 3 for a non-negative number
     * (bounds p..p), and 0 with bounds -1 for other text. Empty segments, such as the one before a
     * leading slash, add nothing to the shape. For 'x1..16x' the bounds become 1 and 16 and the
     * shape gets '/##'.
     */
    private static String buildTemplate(int[][] rDef, String t) {
        final String[] tComps = t.split("/");
        if (tComps.length != rDef.length) {
            return null;
        }
        String tSource = "";

        for (int i = 0; i < tComps.length; i++) {
            if (tComps[i].length() != 0) {
                String[] ranges = null;
                int p = -1;

                try {
                    p = Integer.parseInt(tComps[i]);
                } catch (NumberFormatException nfe) {
                    ;// nothing to do
                }
                if (tComps[i].contains("..")) {
                    ranges = tComps[i].split("\\.\\.");
                    rDef[i][0] = 1;
                } else if (tComps[i].contains(".odd.")) {
                    ranges = tComps[i].split("\\.odd\\.");
                    rDef[i][0] = 2;
                } else if (p > -1) {
                    rDef[i][0] = 3;
                    rDef[i][1] = p;
                    rDef[i][2] = p;

                } else {
                    rDef[i][1] = -1;
                    rDef[i][2] = -1;
                }
                if ((rDef[i][0] > 0) && (rDef[i][0] < 3)) {
                    rDef[i][1] = Integer.parseInt(ranges[0].substring(1));
                    rDef[i][2] = Integer.parseInt(ranges[1].substring(0, ranges[1].length() - 1));

                    tSource = tSource + "/";

                    for (int k = 0; k < ranges[1].length() - 1; k++) {
                        tSource = tSource + "#";
                    }
                } else {
                    tSource = tSource + "/" + tComps[i];
                }
            }
        }
        return tSource;
    }


    private static ArrayList<Integer> parseNumbers(String[] comps) {
        ArrayList<Integer> result = new ArrayList<Integer>();

        for (String comp : comps) {
            try {
                result.add(Integer.parseInt(comp));
            } catch (NumberFormatException nfe) {
                if (comp.contains("*")) {
                    result.add(-1);// marker for wildcards
                }
            }
        }
        return result;
    }


    /**
     * Passes min and max of -1, so a wildcard path segment that meets a numeric template segment
     * throws IllegalArgumentException.
     */
    public MatchOutcome match(String s, boolean accept) {
        MatchCandidate mc = RangePatternMatcher.findMatch(s, -1, -1, RangePatternMatcher.registry.keySet(), accept);

        return new MatchOutcome(mc, getFormat(mc.getPattern()));
    }


    public Parameter getFormat(String key) {

        if (null == key) {
            return null;
        }

        return RangePatternMatcher.registry.get(key);
    }


    /**
     * Paths containing '*' get an empty outcome with score -1; other paths are prefixed with
     * indexPrefix(modIndex) and matched with min and max of 1, which only wildcard markers would
     * use.
     */
    public MatchOutcome matchWithPrefix(String v, int modIndex, boolean accept) {
        if (v.contains("*")) {// wildcard
            return new MatchOutcome(null, null);
        }
        return matchRange(indexPrefix(modIndex) + v, 1, 1, accept);
    }


    public MatchOutcome matchIfApplicable(String v, int modIndex, int otherIndex, boolean accept) {
        // AppComponents.enableLogging bypasses isSameType.
        if (AppComponents.enableLogging || isSameType(modIndex, otherIndex)) {
            return matchWithPrefix(v, modIndex, accept);
        }
        return new MatchOutcome(null, null);
    }


    public MatchOutcome matchRange(String s, int min, int max, boolean accept) {
        MatchCandidate mc = RangePatternMatcher.findMatch(s, min, max, RangePatternMatcher.registry.keySet(), accept);

        return new MatchOutcome(mc, getFormat(mc.getPattern()));
    }


    /**
     * Registering an existing template replaces its format but keeps its place in the matching
     * order.
     */
    protected void register(String t, Parameter format) {
        RangePatternMatcher.registry.put(t, format);
    }
}
