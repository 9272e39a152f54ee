// Stand-in for the host's QueryServiceHelper: only what the project calls, written from its callers.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Flat rows from the stand-in's store (see host.Query): keyed by the selected strings ("a.b"
 * stays the key, "x as y" and "x y" key by y); entry fields give one row per entry row; a
 * reference gives its id. Rows are free to change (set) and never touch the store.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Query.query(entityName, selectFields, filters, orderBy);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.load(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return pk != null && Store.contains(entityName, pk);
    }

    /** The query's rows as a DataSet whose columns are the selected keys. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, orderBy);
        List<String> columns = new ArrayList<>();
        for (String[] s : Query.parseSelect(selectFields)) {
            columns.add(s[1]);
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] values = new Object[columns.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(columns.get(i));
            }
            data.add(values);
        }
        return new DataSet(columns, data);
    }
}
