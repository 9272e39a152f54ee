// Stand-in for the base module's MapToTableUtils: only what the project calls, written from its callers.
// Smallest honest conversion between second-version cell keys and table rows, by plain key splitting:
// "<table>#<ewblxh>#<field>" is field <field> of the row <ewblxh> of <table> (a row also carries
// sbbid = the declaration id); "<table>#<field>" is a field of the table's row without ewblxh.
package kd.taxc.bdtaxr.common.db;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class MapToTableUtils {

    private MapToTableUtils() {
    }

    /**
     * New rows built from the cell values, grouped by table (only tables of tableMap when it is not
     * empty): one row per (table, ewblxh) with sbbid = mainId.
     */
    public static Map<String, DynamicObjectCollection> mapToTableFast(String mainKey, String mainId, Map<String, String> cells,
                                                                      Map<String, String> tableMap) {
        Map<String, Map<String, DynamicObject>> rows = new LinkedHashMap<>();
        if (cells != null) {
            for (Map.Entry<String, String> cell : cells.entrySet()) {
                String[] parts = splitKey(cell.getKey());
                if (parts == null || (tableMap != null && !tableMap.isEmpty() && !tableMap.containsKey(parts[0]))) {
                    continue;
                }
                Map<String, DynamicObject> tableRows = rows.get(parts[0]);
                if (tableRows == null) {
                    tableRows = new LinkedHashMap<>();
                    rows.put(parts[0], tableRows);
                }
                DynamicObject row = tableRows.get(parts[1]);
                if (row == null) {
                    row = newRow(parts[0], mainId, parts[1]);
                    tableRows.put(parts[1], row);
                }
                row.set(parts[2], cell.getValue());
            }
        }
        Map<String, DynamicObjectCollection> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, DynamicObject>> entry : rows.entrySet()) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            collection.addAll(entry.getValue().values());
            result.put(entry.getKey(), collection);
        }
        return result;
    }

    /**
     * Cell values from table rows: for each table, the fields listed (comma separated) in metaData, or
     * all its non-entry fields when none are listed; null values are left out.
     */
    public static Map<String, String> tableToMapNew(Map<String, DynamicObjectCollection> tableRows, Map<String, String> metaData) {
        Map<String, String> result = new LinkedHashMap<>();
        if (tableRows == null) {
            return result;
        }
        for (Map.Entry<String, DynamicObjectCollection> entry : tableRows.entrySet()) {
            String table = entry.getKey();
            String fields = metaData == null ? null : metaData.get(table);
            if (StringUtil.isBlank(fields)) {
                fields = MetadataUtil.getAllFieldStringNoCollection(table);
            }
            if (StringUtil.isBlank(fields) || entry.getValue() == null) {
                continue;
            }
            for (DynamicObject row : entry.getValue()) {
                String ewblxh = row.getString("ewblxh");
                String prefix = StringUtil.isBlank(ewblxh) ? table + "#" : table + "#" + ewblxh + "#";
                for (String field : fields.split(",")) {
                    String name = field.trim();
                    if (name.isEmpty() || "ewblxh".equals(name) || "sbbid".equals(name)) {
                        continue;
                    }
                    Object value = row.get(name);
                    if (value != null) {
                        result.put(prefix + name, TemplateUtils.dataFormatPreSave(value, null));
                    }
                }
            }
        }
        return result;
    }

    /** [table, ewblxh ("" when absent), field], or null for a key without '#'. */
    static String[] splitKey(String key) {
        if (key == null) {
            return null;
        }
        int first = key.indexOf('#');
        int last = key.lastIndexOf('#');
        if (first <= 0 || last == key.length() - 1) {
            return null;
        }
        String middle = first == last ? "" : key.substring(first + 1, last);
        return new String[]{key.substring(0, first), middle, key.substring(last + 1)};
    }

    /** A new row of the table for the declaration mainId and row ewblxh. */
    static DynamicObject newRow(String table, String mainId, String ewblxh) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(table));
        row.set("sbbid", toId(mainId));
        if (!ewblxh.isEmpty()) {
            row.set("ewblxh", ewblxh);
        }
        return row;
    }

    /** A numeric id as Long, any other text as is. */
    static Object toId(String id) {
        try {
            return Long.valueOf(id);
        } catch (NumberFormatException e) {
            return id;
        }
    }
}
