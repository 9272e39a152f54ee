// Stand-in for the host's ObjectUtils: only what the project calls, written from its callers.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Emptiness checks and conversions for any object. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True for null, empty text, an empty array, collection or map. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return false;
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    /** The value as a long: numbers, numeric text; null and blank text give 0. */
    public static long toLong(Object o) {
        return DynamicObject.toLong(o);
    }
}
