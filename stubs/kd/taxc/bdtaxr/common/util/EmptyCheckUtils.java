// Stand-in for the base module's EmptyCheckUtils: only what the project calls, written from its callers.
// Emptiness of any value: null; a CharSequence of length 0; an empty Collection or Map; an array of
// length 0; a DimensionCollectionVo without members. Any other object is not empty.
package kd.taxc.bdtaxr.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

public final class EmptyCheckUtils {
    private EmptyCheckUtils() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof DimensionCollectionVo) {
            return ((DimensionCollectionVo) value).isEmpty();
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
