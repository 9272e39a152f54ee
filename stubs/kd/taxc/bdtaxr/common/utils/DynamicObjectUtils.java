// Stand-in for the base module's DynamicObjectUtils (utils package): only what the project calls, written from its callers.
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /** The value of property (a dotted path follows references) of obj, as the caller's type; null for a null obj. */
    @SuppressWarnings("unchecked")
    public static <T> T getDynamicObjectValue(DynamicObject obj, String property) {
        return obj == null ? null : (T) obj.get(property);
    }
}
