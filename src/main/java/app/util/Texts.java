/*
 * Zero-pads numbers for parameter paths and converts between bracketed text lists and padded
 * number lists.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通用字符串工具
 */
public class Texts {
    public static String padNumber(int value, int width) {
        String text = "" + value;
        // Values already at or above width come back unchanged, e.g. padNumber(3, 2) is "03" and
        // padNumber(123, 2) is "123".
        while (text.length() < width) {
            text = "0" + text;
        }
        return text;
    }

    public static List<String> parseNumberList(String csv, int width) {
        List<String> result = new ArrayList<String>();
        // Expects a bracketed list; the first and last characters are cut off, e.g. "[1, 2,3]"
        // with width 2 gives ["01","02","03"]. Input of two characters or fewer, such as "[]",
        // gives an empty list, and non-numeric tokens are dropped.
        if (csv == null || csv.length() <= 2) {
            return result;
        }
        String body = csv.substring(1, csv.length() - 1);
        String[] tokens = body.split(",");
        if (tokens.length > 0) {
            for (String token : tokens) {
                try {
                    String padded = padNumber(Integer.parseInt(token.trim()), width);
                    result.add(padded);
                } catch (NumberFormatException ignored) {
                    // 忽略解析失败的片段
                }
            }
        }
        return result;
    }

    public static String joinKeys(Map<String, String> map, int width) {
        String output;
        List<String> keys = new ArrayList<String>();
        if (map.size() < 1) {
            output = "[]";
        } else {
            boolean first = true;
            // The first key in the map's iteration order is skipped and each other key contributes
            // its last width characters, e.g. "/ch/01","/ch/02" with width 2 gives "[02]". A key
            // shorter than width throws StringIndexOutOfBoundsException.
            for (String key : map.keySet()) {
                if (first) {
                    first = false;
                    continue;
                }
                keys.add(key.substring(key.length() - width));
            }
            output = keys.toString();
        }
        return output;
    }
}
