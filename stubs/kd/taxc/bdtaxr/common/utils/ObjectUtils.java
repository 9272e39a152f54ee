// Stand-in for the base module's ObjectUtils: only what the project calls, written from its callers.
package kd.taxc.bdtaxr.common.utils;

import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * value as a Long: a number's long value, or the text parsed as a whole number; null or blank text
     * gives null. Other text throws NumberFormatException.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return Long.valueOf(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return Long.valueOf(text);
    }

    /** Null, empty text, an empty collection, map or array (see EmptyCheckUtils). */
    public static boolean isEmpty(Object value) {
        return EmptyCheckUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
