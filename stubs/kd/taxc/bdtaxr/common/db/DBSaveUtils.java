// Stand-in for the base module's DBSaveUtils: only what the project calls, written from its callers.
// Writes rows of second-version tables through the host store, one save per table.
package kd.taxc.bdtaxr.common.db;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DBSaveUtils {

    private DBSaveUtils() {
    }

    /** Saves every row of every table (new rows get ids, rows with ids are replaced). */
    public static void saveTable(Map<String, DynamicObjectCollection> tableRows) {
        if (tableRows == null) {
            return;
        }
        for (Map.Entry<String, DynamicObjectCollection> entry : tableRows.entrySet()) {
            DynamicObjectCollection rows = entry.getValue();
            if (rows != null && !rows.isEmpty()) {
                SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            }
        }
    }
}
