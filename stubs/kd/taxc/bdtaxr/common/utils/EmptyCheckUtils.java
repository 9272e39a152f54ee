// Stand-in for the base module's EmptyCheckUtils (utils package): only what the project calls, written from its callers.
// The same contract as kd.taxc.bdtaxr.common.util.EmptyCheckUtils.
package kd.taxc.bdtaxr.common.utils;

public final class EmptyCheckUtils {
    private EmptyCheckUtils() {
    }

    public static boolean isEmpty(Object value) {
        return kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
