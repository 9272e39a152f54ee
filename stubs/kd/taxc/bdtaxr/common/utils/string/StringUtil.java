// Stand-in for the base module's StringUtil (utils package): only what the project calls, written from its callers.
// The same contract as kd.taxc.bdtaxr.common.util.string.StringUtil.
package kd.taxc.bdtaxr.common.utils.string;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return kd.taxc.bdtaxr.common.util.string.StringUtil.isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return kd.taxc.bdtaxr.common.util.string.StringUtil.isBlank(s);
    }

    public static boolean isNotBlank(String s) {
        return kd.taxc.bdtaxr.common.util.string.StringUtil.isNotBlank(s);
    }

    public static String join(Collection<?> items, String separator) {
        return kd.taxc.bdtaxr.common.util.string.StringUtil.join(items, separator);
    }
}
