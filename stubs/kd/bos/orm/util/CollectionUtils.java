// Stand-in for the host's CollectionUtils: only what the project calls, written from its callers.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

/** Emptiness checks for collections and maps (null counts as empty). */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
