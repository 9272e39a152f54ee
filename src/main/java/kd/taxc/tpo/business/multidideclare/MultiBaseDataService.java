/*
 * Finds out whether records of a given entity are referenced by cell values in declared
 * multi-dimension reports, checking each model listed in MultiTableEnum.MODEL_MAP. For each model,
 * getRows builds a DataSet of the "value" strings of detail cells whose template style has a
 * type-5 formula naming the entity. checkReferenceByModel and checkSingleReferenceByModel then
 * look for the ids in those values, either as the whole value or as one part of a value joined
 * with "、". checkReference stops at the first model with a hit, while checkSingleReference visits
 * every model and fills one shared per-id map. queryModelIdByNumber is a separate lookup of a
 * model id by its number.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class MultiBaseDataService {

    private static final Log logger = LogFactory.getLog(MultiBaseDataService.class);

    /**
     * Pattern looked for inside a cell style formula; with entityName "demo_entity" it becomes
     * "val":"demo_entity", and getRows wraps it in % for a like filter.
     */
    private static final String MATCH_ENTITY_KEY = "\"val\":\"%s\"";

    /**
     * 查询实体是否有报表线上引用
     */
    public static Map<String, Boolean> checkReferenceBatch(Map<String, List<Long>> paramMap){
        // One entry per entity name in paramMap; an empty map yields an empty result.
        Map<String, Boolean> result = new HashMap<>(paramMap.size());
        for (Map.Entry<String, List<Long>> entry : paramMap.entrySet()) {
            String entityName = entry.getKey();
            List<Long> ids = entry.getValue();

            boolean checkReference = checkReference(entityName, ids);
            result.put(entityName, checkReference);
        }
        return result;
    }

    public static Boolean checkReference(String entityName, List<Long> ids) {
        // Keys of MODEL_MAP are model ids as strings and values are model numbers; each model
        // costs a full getRows query chain, and the loop returns as soon as one model finds a
        // reference.
        for (Map.Entry<String, String> entry : MultiTableEnum.MODEL_MAP.entrySet()) {
            String modelId = entry.getKey();
            MultiTableEnum multiTableEnum = MultiTableEnum.getMultiTableByModelNumber(entry.getValue());
            if (checkReferenceByModel(entityName, ids, modelId, multiTableEnum)){
                return true;
            }
        }
        return false;
    }

    public static Map<Long, Boolean> checkSingleReference(String entityName, List<Long> ids){
        // Every id starts as false and can only turn true, so an id referenced in any model ends
        // true; duplicate ids make Collectors.toMap throw IllegalStateException.
        Map<Long, Boolean> result = ids.stream().collect(Collectors.toMap(key -> key, value -> false));
        for (Map.Entry<String, String> entry : MultiTableEnum.MODEL_MAP.entrySet()) {
            String modelId = entry.getKey();
            MultiTableEnum multiTableEnum = MultiTableEnum.getMultiTableByModelNumber(entry.getValue());
            // result is shared across all models and updated in place by each call.
            checkSingleReferenceByModel(entityName, ids, modelId, multiTableEnum, result);
        }
        return result;
    }

    private static boolean checkReferenceByModel(String entityName, List<Long> ids, String modelId, MultiTableEnum multiTableEnum) {
        // A null or empty id list returns false before any query is run.
        if (ids == null || ids.size() == 0) {
            return false;
        }
        // Cell values are strings, so ids are compared in their decimal string form.
        List<String> idList = ids.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());

        try (DataSet detailJoinDataSet = getRows(entityName, modelId,multiTableEnum)) {
            QFilter valueFilter = new QFilter("value", "in", idList);
            // copy() leaves detailJoinDataSet readable a second time by the multi-value filter
            // below.
            try (DataSet valueDataSet = detailJoinDataSet.copy().filter(valueFilter.toString())) {
                boolean empty = valueDataSet.isEmpty();
                if (!empty) {
                    return true;
                }
            }
            // Second pass for cells holding several ids joined by "、"; for ids [101, 202] a value
            // "303、202" splits into "303" and "202", and "202" matches.
            QFilter multiValueFilter = new QFilter("value", "like", "%、%");
            try (DataSet multiValueDataSet = detailJoinDataSet.filter(multiValueFilter.toString())) {
                while (multiValueDataSet.hasNext()) {
                    Row row = multiValueDataSet.next();
                    String value = row.getString("value");
                    if (StringUtil.isNotEmpty(value)) {
                        boolean anyMatch = Stream.of(value.split("、")).anyMatch(idList::contains);
                        if (anyMatch) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike checkReferenceByModel it reads both passes to the end instead of stopping at a hit,
     * marking every matching id in result.
     */
    private static void checkSingleReferenceByModel(String entityName, List<Long> ids, String modelId, MultiTableEnum multiTableEnum, Map<Long, Boolean> result) {
        List<String> idList = ids.stream().map(v -> String.valueOf(v)).collect(Collectors.toList());

        try (DataSet detailJoinDataSet = getRows(entityName, modelId,multiTableEnum)) {
            QFilter valueFilter = new QFilter("value", "in", idList);
            try (DataSet valueDataSet = detailJoinDataSet.copy().filter(valueFilter.toString())) {
                while (valueDataSet.hasNext()) {
                    Row row = valueDataSet.next();
                    String value = row.getString("value");
                    // The in filter keeps only values equal to one of the stringified ids, so each
                    // value parses back to that id.
                    Long id = Long.parseLong(value);
                    result.put(id, true);
                }
            }
            QFilter multiValueFilter = new QFilter("value", "like", "%、%");
            try (DataSet multiValueDataSet = detailJoinDataSet.filter(multiValueFilter.toString())) {
                while (multiValueDataSet.hasNext()) {
                    Row row = multiValueDataSet.next();
                    String value = row.getString("value");
                    if (StringUtil.isNotEmpty(value)) {
                        // Only parts equal to a requested id are kept, so a value "303、202" with
                        // ids [202] marks just 202.
                        List<String> values = Stream.of(value.split("、")).filter(idList::contains).collect(Collectors.toList());
                        for (String val : values) {
                            Long id = Long.parseLong(val);
                            result.put(id, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Chain of joins: type-5 cell styles whose formula names the entity, then their template
     * styles, then enabled report items, then declare main rows holding that sheet, then detail
     * cells at the same main id, row and column. Only "value" is returned.
     */
    private static DataSet getRows(String entityName, String modelId,MultiTableEnum multiTableEnum){
        //查询适用模型线上模板的单元格类型表达式
        QFilter modelFilter = new QFilter("model", "=", Long.parseLong(modelId));
        // modelId was parsed as a long in the filter above, so a non-numeric key of MODEL_MAP
        // throws NumberFormatException.
        String matchKey = String.format(MATCH_ENTITY_KEY, entityName);
        String styleSelectFields = "id";
        QFilter styleFilter = new QFilter("celltype", "=", "5");
        styleFilter.and(modelFilter);
        styleFilter.and(new QFilter("formula", "like", "%" +matchKey +"%"));
        DataSet styleDataSet = QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                "tpo_rule_style", styleSelectFields, new QFilter[]{styleFilter}, "id");

        //查询表样
        String tstyleSelectFields = "template.id,reportitem.id,formula.id";
        QFilter tstyleFilter = modelFilter.copy();
        DataSet tstyleDataSet = QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                "tpo_template_rule_style", tstyleSelectFields, new QFilter[]{tstyleFilter}, "id");
        // Template styles point at a rule style through formula.id; joining on it gives the
        // template and report item of each matching style.
        DataSet tstyleJoinDataSet = styleDataSet.join(tstyleDataSet).on("id", "formula.id")
                .select(new String[]{"template.id", "reportitem.id"}).finish();

        //查询报表项
        String itemSelectFields = "id,row.id,col.id";
        QFilter itemFilter = new QFilter("enable", "=", "1");
        itemFilter.and(modelFilter);
        DataSet itemDataSet = QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                "tpo_report_item", itemSelectFields, new QFilter[]{itemFilter}, "id");
        // Enabled report items of the model supply the row and column of each matched cell.
        DataSet itemJoinDataSet = tstyleJoinDataSet.join(itemDataSet).on("reportitem.id", "id")
                .select(new String[]{"row.id", "col.id", "template.id"}).finish();

        //查询申报主表
        String mainSelectFields = "id mainid,templateid.id templateid";
        // A 1 = 1 filter matches every row, so all declare main rows of the table are read, with
        // no model restriction.
        QFilter mainFilter = new QFilter("1", "=", 1);
        DataSet mainDataSet = QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                multiTableEnum.getDeclareMainTable(), mainSelectFields, new QFilter[]{mainFilter}, "id");
        // The head holds the multi-dimension template, the style rules its sheets.
        DataSet sheetDataSet = QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                "tpo_multi_template", "id,sheetentry.entrysheet.id sheetid", new QFilter[]{mainFilter}, "id");
        // One row per sheet entry of each main row's template, so a main row whose template has
        // three sheets yields three mainid/sheetid pairs.
        mainDataSet = mainDataSet.join(sheetDataSet).on("templateid", "id").select(new String[]{"mainid", "sheetid"}).finish();
        // The template id from the style rule is compared with the sheet id, linking each style
        // cell to every declare main row that contains that sheet.
        DataSet mainJoinDataSet = itemJoinDataSet.join(mainDataSet).on("template.id","sheetid")
                .select(new String[]{"mainid", "row.id", "col.id", "template.id"}).finish();

        //查询申报明细表
        String detailSelectFields = "id,entryid,row.id rowid,column.id columnid,value";
        QFilter detailFilter = new QFilter("1", "=", 1);
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(MultiBaseDataService.class.getName(),
                multiTableEnum.getDeclareDetailTabled(), detailSelectFields, new QFilter[]{detailFilter}, "id");

        // A detail cell is kept only when its entry id, row and column all equal the main id, row
        // and column from the chain above.
        DataSet detailJoinDataSet = mainJoinDataSet.join(detailDataSet).on("mainid","entryid")
                .on("row.id","rowid").on("col.id","columnid").select(new String[]{"value"}).finish();
        return detailJoinDataSet;
    }

    /**
     * 根据模型编码查询模型id
     */
    public static Long queryModelIdByNumber (String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("tpo_model", "id", qFilter.toArray());
        // Returns 0L rather than null when no model has this number, so callers test for zero.
        if (model == null) {
            return 0L;
        }
        return model.getLong("id");
    }

}
