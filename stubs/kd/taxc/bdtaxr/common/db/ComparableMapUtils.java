// Stand-in for the base module's ComparableMapUtils: only what the project calls, written from its callers.
// Smallest honest diff of second-version cell values ("<table>#<ewblxh>#<field>", see MapToTableUtils):
// changed and removed keys are found, the rows they touch are read from the host store (by the row id a
// "<table>#<ewblxh>#id" cell gives, else by sbbid and ewblxh) and the values are put on copies of those
// rows, or on new rows when the store has none.
package kd.taxc.bdtaxr.common.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ComparableMapUtils {

    private ComparableMapUtils() {
    }

    /** The new cells whose value differs from the old one (or that are new). */
    public static Map<String, String> complateMap(Map<String, String> newMap, Map<String, String> oldMap) {
        Map<String, String> result = new LinkedHashMap<>();
        if (newMap == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : newMap.entrySet()) {
            if (oldMap == null || !oldMap.containsKey(entry.getKey()) || !Objects.equals(oldMap.get(entry.getKey()), entry.getValue())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** The old cells that are no longer among the new ones, with their old values. */
    public static Map<String, String> deletecomplateMap(Map<String, String> newMap, Map<String, String> oldMap) {
        Map<String, String> result = new LinkedHashMap<>();
        if (oldMap == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : oldMap.entrySet()) {
            if (newMap == null || !newMap.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** The rows the cells touch: table → ewblxh values ("" for a table's row without ewblxh). */
    public static Map<String, Set<String>> getRow(Map<String, String> cells) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        if (cells == null) {
            return result;
        }
        for (String key : cells.keySet()) {
            String[] parts = MapToTableUtils.splitKey(key);
            if (parts != null) {
                Set<String> rows = result.get(parts[0]);
                if (rows == null) {
                    rows = new LinkedHashSet<>();
                    result.put(parts[0], rows);
                }
                rows.add(parts[1]);
            }
        }
        return result;
    }

    /** The stored ids of those rows that the cells carry ("<table>#<ewblxh>#id"), per table. */
    public static Map<String, List<Long>> getId(Map<String, Set<String>> rows, Map<String, String> cells) {
        Map<String, List<Long>> result = new LinkedHashMap<>();
        if (rows == null || cells == null) {
            return result;
        }
        for (Map.Entry<String, Set<String>> entry : rows.entrySet()) {
            List<Long> ids = new ArrayList<>();
            for (String ewblxh : entry.getValue()) {
                String idKey = ewblxh.isEmpty() ? entry.getKey() + "#id" : entry.getKey() + "#" + ewblxh + "#id";
                Object id = MapToTableUtils.toId(cells.get(idKey));
                if (id instanceof Long && ((Long) id).longValue() != 0L) {
                    ids.add((Long) id);
                }
            }
            result.put(entry.getKey(), ids);
        }
        return result;
    }

    /** Stored rows by id: table → ewblxh → row. */
    public static Map<String, Map<String, DynamicObject>> queryDB(Map<String, List<Long>> ids) {
        Map<String, Map<String, DynamicObject>> result = new LinkedHashMap<>();
        if (ids == null) {
            return result;
        }
        for (Map.Entry<String, List<Long>> entry : ids.entrySet()) {
            Map<String, DynamicObject> rows = new LinkedHashMap<>();
            if (!entry.getValue().isEmpty()) {
                DynamicObject[] loaded = BusinessDataServiceHelper.load(entry.getValue().toArray(),
                        EntityMetadataCache.getDataEntityType(entry.getKey()));
                for (DynamicObject row : loaded) {
                    String ewblxh = row.getString("ewblxh");
                    rows.put(ewblxh == null ? "" : ewblxh, row);
                }
            }
            result.put(entry.getKey(), rows);
        }
        return result;
    }

    /**
     * The rows to write for the cells, per table (only tables of tableMap when it is not empty): the row
     * from queryDB, else the stored row of the declaration mainId with that ewblxh, else a new row; each
     * cell's value is put on its field. Stored rows are fresh copies; queryDB is only read.
     */
    public static Map<String, DynamicObjectCollection> setValueFast(String mainKey, String mainId, Map<String, Map<String, DynamicObject>> queryDB,
                                                                    Map<String, String> cells, Map<String, String> tableMap) {
        Map<String, Map<String, DynamicObject>> touched = new LinkedHashMap<>();
        if (cells != null) {
            for (Map.Entry<String, String> cell : cells.entrySet()) {
                String[] parts = MapToTableUtils.splitKey(cell.getKey());
                if (parts == null || (tableMap != null && !tableMap.isEmpty() && !tableMap.containsKey(parts[0]))) {
                    continue;
                }
                Map<String, DynamicObject> tableRows = touched.get(parts[0]);
                if (tableRows == null) {
                    tableRows = new LinkedHashMap<>();
                    touched.put(parts[0], tableRows);
                }
                DynamicObject row = tableRows.get(parts[1]);
                if (row == null) {
                    row = findRow(queryDB, parts[0], mainId, parts[1]);
                    tableRows.put(parts[1], row);
                }
                if (!"id".equals(parts[2]) && !"sbbid".equals(parts[2])) {
                    row.set(parts[2], cell.getValue());
                }
            }
        }
        Map<String, DynamicObjectCollection> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, DynamicObject>> entry : touched.entrySet()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            rows.addAll(entry.getValue().values());
            result.put(entry.getKey(), rows);
        }
        return result;
    }

    private static DynamicObject findRow(Map<String, Map<String, DynamicObject>> queryDB, String table, String mainId, String ewblxh) {
        Map<String, DynamicObject> known = queryDB == null ? null : queryDB.get(table);
        Object pk = null;
        if (known != null && known.get(ewblxh) != null) {
            pk = known.get(ewblxh).getPkValue();
        } else {
            QFilter filter = new QFilter("sbbid", QCP.equals, MapToTableUtils.toId(mainId));
            if (!ewblxh.isEmpty()) {
                filter.and(new QFilter("ewblxh", QCP.equals, ewblxh));
            }
            DynamicObjectCollection stored = QueryServiceHelper.query(table, "id", new QFilter[]{filter}, "id");
            if (!stored.isEmpty()) {
                pk = stored.get(0).get("id");
            }
        }
        // A fresh copy each time, so the rows of one call never carry values set by another.
        return pk == null ? MapToTableUtils.newRow(table, mainId, ewblxh) : BusinessDataServiceHelper.loadSingle(pk, table);
    }
}
