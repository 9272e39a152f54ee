// Stand-in for the base module's CacheUtils: only what the project calls, written from its callers.
// A process-wide cache of built templates and field types, keyed by text. The project only writes
// to it (MultiDiTemplateHelper, MultiDataService), so only put is here.
package kd.taxc.bdtaxr.common.refactor.formula.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheUtils {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private CacheUtils() {
    }

    /** Keeps value under key (a null value removes the key). */
    public static void put(String key, Object value) {
        if (value == null) {
            CACHE.remove(key);
        } else {
            CACHE.put(key, value);
        }
    }
}
