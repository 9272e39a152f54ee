// Stand-in for the base module's SpreadConstants: only what the project calls, written from its callers.
// Spread-control constants. getActionMappings() maps a sheet action the server handles (hideSheet,
// insertSheet, deleteSheet; MulDiSpreadDataModel) to the name of the client-side spread method it is
// sent as. The client's own method names are not in the project; these are the stand-in client's
// names (the stand-in records invokeControlMethod calls, it has no browser client).
// getDefaultAddSheetCount() is how many sheets an insert adds after the current one: one.
package kd.taxc.bdtaxr.common.refactor.template.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SpreadConstants {
    private static final Map<String, String> ACTION_MAPPINGS;

    static {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("hideSheet", "setSheetVisible");
        map.put("insertSheet", "insertSheets");
        map.put("deleteSheet", "deleteSheets");
        ACTION_MAPPINGS = Collections.unmodifiableMap(map);
    }

    private SpreadConstants() {
    }

    public static Map<String, String> getActionMappings() {
        return ACTION_MAPPINGS;
    }

    public static int getDefaultAddSheetCount() {
        return 1;
    }
}
