// Stand-in for the base module's StringUtil: only what the project calls, written from its callers.
// String tests and helpers. Blank = null, empty or only whitespace; empty = null or length 0.
package kd.taxc.bdtaxr.common.util.string;

import java.util.Collection;

import kd.taxc.bdtaxr.common.util.crypto.MD5;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** The items joined with separator; a null collection gives "" and a null item "null". */
    public static String join(Collection<?> items, String separator) {
        if (items == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** s without any whitespace; null stays null. */
    public static String formatStringNoBlank(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A stable key for a formula text: the MD5 hex digest of it (null stays null). */
    public static String hashFormulaStr(String formula) {
        return formula == null ? null : MD5.md5crypt(formula);
    }
}
