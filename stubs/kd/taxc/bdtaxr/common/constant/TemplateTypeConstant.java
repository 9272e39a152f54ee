// Stand-in for the base module's TemplateTypeConstant: only what the project calls, written from its callers.
// Declaration template codes and their display names. The project reads only "tcvvt" (vehicle and
// vessel tax, renamed to 车船使用税 by DeclareEntryService) and "ljclf" (waste disposal fee, renamed
// to 城镇垃圾处理费); the display names are the short names those templates carry.
package kd.taxc.bdtaxr.common.constant;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TemplateTypeConstant {
    private static final Map<String, String> MAP;

    static {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("tcvvt", "车船税");
        map.put("ljclf", "垃圾处理费");
        MAP = Collections.unmodifiableMap(map);
    }

    private TemplateTypeConstant() {
    }

    /** Template code -> template display name. */
    public static Map<String, String> getMap() {
        return MAP;
    }
}
