// Stand-in for the base module's BeanCopyUtils: only what the project calls, written from its callers.
// Copies of data objects for saving as new records.
package kd.taxc.bdtaxr.common.util.bean;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class BeanCopyUtils {
    private static final String PK = "id";

    private BeanCopyUtils() {
    }

    /**
     * A new object of src's type holding src's values without its primary key; entries are copied
     * row by row, also without their row ids, so saving the copy makes a new record. Referenced
     * objects are shared, not copied.
     */
    public static DynamicObject copyDataExcludePKId(DynamicObject src) {
        if (src == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        copyValues(src, copy, true);
        return copy;
    }

    /** Puts src's header values (entries and primary key left out) into dst. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject src, DynamicObject dst) {
        if (src == null || dst == null) {
            return;
        }
        copyValues(src, dst, false);
    }

    private static void copyValues(DynamicObject src, DynamicObject dst, boolean withEntries) {
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            if (PK.equals(name)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                if (withEntries) {
                    DynamicObjectCollection target = dst.getDynamicObjectCollection(name);
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        DynamicObject newRow = target.addNew();
                        copyValues(row, newRow, true);
                    }
                }
                continue;
            }
            dst.set(name, value);
        }
    }
}
