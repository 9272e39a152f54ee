// Stand-in for the base module's ReportItemsMappingService: only what the project calls, written from its callers.
// Third-version report items of a template and their mapping to second-version cells, read from the
// host store:
// - a template's items: tpo_multi_template sheetentry.entrysheet → tpo_template (sheet) rows →
//   entryentity.reportitem.number;
// - the mapping: tpo_rowcol_mapping {number (second-version table), rowentity {row, rowmember},
//   columnentity {column, columnmember}}; each mapping object pairs every row entry with every column
//   entry: second "<number>#<row>#<column>" ↔ third "<rowmember.number>#<columnmember.number>".
// Re-keying maps only keys that have a mapping (dynamic-row keys "row#index#col" are not re-keyed);
// keys without one are left out.
package kd.taxc.bdtaxr.business.multidideclare.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class ReportItemsMappingService {

    private static final String THIRD_VERSION = "thirdVersion";
    private static final String MAPPING = "tpo_rowcol_mapping";

    private ReportItemsMappingService() {
    }

    /** The report-item numbers ("row#col") on the sheets of the request's template, in sheet order. */
    public static List<String> getThirdVersionReportItemsByTemplate(DeclareRequestModel requestModel) {
        Set<String> items = new LinkedHashSet<>();
        if (requestModel == null || requestModel.getTemplateId() == null) {
            return new ArrayList<>(items);
        }
        List<Long> sheetIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tpo_multi_template", "id,sheetentry.entrysheet.id",
                new QFilter[]{new QFilter("id", QCP.equals, requestModel.getTemplateId())})) {
            long sheetId = row.getLong("sheetentry.entrysheet.id");
            if (sheetId != 0L && !sheetIds.contains(sheetId)) {
                sheetIds.add(sheetId);
            }
        }
        if (sheetIds.isEmpty()) {
            return new ArrayList<>(items);
        }
        for (DynamicObject row : QueryServiceHelper.query("tpo_template", "id,entryentity.reportitem.number",
                new QFilter[]{new QFilter("id", QCP.in, sheetIds)})) {
            String number = row.getString("entryentity.reportitem.number");
            if (StringUtil.isNotBlank(number)) {
                items.add(number);
            }
        }
        return new ArrayList<>(items);
    }

    /**
     * The mapping of the given cells: third → second for "thirdVersion" (items are "row#col"), else
     * second → third (items are "table#row#column"). Cells without a mapping are left out.
     */
    public static Map<String, String> getReportItemsMappingInfoByVersionType(DeclareRequestModel requestModel, List<String> items, String versionType) {
        Map<String, String> result = new LinkedHashMap<>();
        if (items == null || items.isEmpty()) {
            return result;
        }
        boolean third = THIRD_VERSION.equals(versionType);
        Set<String> wanted = new LinkedHashSet<>(items);
        List<QFilter> filters = new ArrayList<>(2);
        Set<String> first = new LinkedHashSet<>();
        Set<String> last = new LinkedHashSet<>();
        for (String item : items) {
            if (item == null || item.indexOf('#') <= 0) {
                continue;
            }
            first.add(item.substring(0, item.indexOf('#')));
            last.add(item.substring(item.lastIndexOf('#') + 1));
        }
        if (first.isEmpty()) {
            return result;
        }
        if (third) {
            filters.add(new QFilter("rowentity.rowmember.number", QCP.in, new ArrayList<>(first)));
            filters.add(new QFilter("columnentity.columnmember.number", QCP.in, new ArrayList<>(last)));
        } else {
            filters.add(new QFilter("number", QCP.in, new ArrayList<>(first)));
            filters.add(new QFilter("columnentity.column", QCP.in, new ArrayList<>(last)));
        }
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(MAPPING, "id", filters.toArray(new QFilter[0]), "id")) {
            ids.add(row.get("id"));
        }
        if (ids.isEmpty()) {
            return result;
        }
        DynamicObject[] mappings = BusinessDataServiceHelper.load(MAPPING, "id,number,rowentity,rowentity.row,rowentity.rowmember,"
                + "rowentity.rowmember.number,columnentity,columnentity.column,columnentity.columnmember,columnentity.columnmember.number",
                new QFilter[]{new QFilter("id", QCP.in, new ArrayList<>(ids))});
        for (DynamicObject mapping : mappings) {
            String table = mapping.getString("number");
            DynamicObjectCollection rows = mapping.getDynamicObjectCollection("rowentity");
            DynamicObjectCollection columns = mapping.getDynamicObjectCollection("columnentity");
            for (DynamicObject row : rows) {
                for (DynamicObject column : columns) {
                    String secondKey = table + "#" + row.getString("row") + "#" + column.getString("column");
                    String thirdKey = row.getString("rowmember.number") + "#" + column.getString("columnmember.number");
                    if (third && wanted.contains(thirdKey)) {
                        result.put(thirdKey, secondKey);
                    } else if (!third && wanted.contains(secondKey)) {
                        result.put(secondKey, thirdKey);
                    }
                }
            }
        }
        return result;
    }

    /** The mapping turned round (value → key); null gives an empty map. */
    public static Map<String, String> changeMapKeyVauleByMapping(Map<String, String> mapping) {
        Map<String, String> result = new LinkedHashMap<>();
        if (mapping != null) {
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                result.put(entry.getValue(), entry.getKey());
            }
        }
        return result;
    }

    /** The values re-keyed through the mapping; keys without a mapping are left out. */
    public static Map<String, String> changeMapKeyByMappingAndVersion(Map<String, String> data, Map<String, String> mapping,
                                                                     List<DynamicRowModel> dynRowList, String versionType) {
        Map<String, String> result = new HashMap<>();
        if (data == null || mapping == null) {
            return result;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = mapping.get(entry.getKey());
            if (key != null) {
                result.put(key, entry.getValue());
            }
        }
        return result;
    }

    /**
     * The second-version tables the mapping names, table → its fields (comma separated, no repeats); the
     * second-version cells are the mapping's keys, or its values for "thirdVersion". A new mutable map.
     */
    public static Map<String, String> getSecondVersionMetaData(Map<String, String> mapping, String versionType) {
        Map<String, Set<String>> fields = new LinkedHashMap<>();
        if (mapping != null) {
            Iterable<String> secondKeys = THIRD_VERSION.equals(versionType) ? mapping.values() : mapping.keySet();
            for (String key : secondKeys) {
                if (key == null || key.indexOf('#') <= 0) {
                    continue;
                }
                String table = key.substring(0, key.indexOf('#'));
                Set<String> tableFields = fields.get(table);
                if (tableFields == null) {
                    tableFields = new LinkedHashSet<>();
                    fields.put(table, tableFields);
                }
                tableFields.add(key.substring(key.lastIndexOf('#') + 1));
            }
        }
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : fields.entrySet()) {
            result.put(entry.getKey(), String.join(",", entry.getValue()));
        }
        return result;
    }
}
