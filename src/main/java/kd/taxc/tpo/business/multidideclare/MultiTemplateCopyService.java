/*
 * Copies a preset multi-dimensional filing template, or only a set of its sheets, into new records
 * whose numbers gain a _copy suffix, all inside one new transaction. Every copy step clones
 * records through setCommonFieldWhenCopy, which also records old-to-new ids in a shared map keyed
 * by entity name. Later steps read that map to point copied records at copied targets, so the call
 * order matters: row and column members, then report items, then rules, then sheets, dynamic-row
 * rules, rule relations and finally the template. Without deep copy, only sheets and the records
 * hanging off them are cloned, and their references to members, report items and rules keep the
 * old ids. Sheet content held as spread JSON has its report item placeholders rewritten to the
 * copied numbers.
 */
package kd.taxc.tpo.business.multidideclare;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多维数据填报模板复制服务类
 */
public class MultiTemplateCopyService {

    private static final Log logger = LogFactory.getLog(MultiTemplateCopyService.class);

    /**
     * 根据主键复制多维度模版
     *
     * @param isDeepCopy 是否深度复制,需要复制行列成员、报表项和规则
     * @param templateId 模版主键
     * @return 成功状态
     */
    public static boolean copyTemplateById(boolean isDeepCopy, Object templateId) {
        // Only a preset original can be copied. A missing template returns false with nothing
        // written, as does one that already has a sourcebill (itself a copy) or one not flagged
        // ispreset.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "tpo_multi_template");
        if (template == null || template.getDynamicObject("sourcebill") != null || !template.getBoolean("ispreset")) {
            return false;
        }
        // 判断是否已存在 副本
        QFilter qFilter = new QFilter("number", "=", template.getString("number") + "_copy").and("ispreset", "=", false);
        // The copy's number is the source number plus _copy, so this method makes at most one
        // non-preset copy per template and a second call returns false. For number T01 the check
        // looks for T01_copy.
        boolean exists = QueryServiceHelper.exists("tpo_multi_template", qFilter.toArray());
        if (exists) {
            return false;
        }
        // Sheet ids come from the template's sheetentry rows. Rows without a sheet read as id 0
        // and are dropped, and a template left with no sheets returns false.
        List<Long> sheetIds = template.getDynamicObjectCollection("sheetentry").stream().map(entry -> entry.getLong("entrysheet.id"))
                .filter(sheetId -> sheetId.compareTo(0L) != 0).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(sheetIds)) {
            return false;
        }
        // All writes run in a new transaction. Any Throwable marks it for rollback and is rethrown
        // wrapped in a RuntimeException, so a partial copy is not kept.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Maps entity name to a map of old id string to new id string, for example
                // tpo_sheet -> {101 -> 9001}. setCommonFieldWhenCopy fills it, and each later step
                // reads it to rewire references.
                Map<String, Map<String, String>> hisIdMap = new HashMap<>(8);
                // 若需深度复制报表项和规则 则需要先复制
                if (isDeepCopy) {
                    // Order matters because each step looks up ids registered by the earlier ones.
                    // For example, copyReportItem sets row and col to 0 for members that are not
                    // yet in the map, and saveRules needs the report item ids.
                    copyColOrRowItem(hisIdMap, isDeepCopy, sheetIds);
                    copyReportItem(hisIdMap, isDeepCopy, sheetIds);
                    copyRule(hisIdMap, isDeepCopy, sheetIds);
                }
                // Runs in both modes. Without deep copy, the cloned sheets, dynamic-row rules and
                // rule relations still reference the source report items, rules and members.
                copySheet(hisIdMap, isDeepCopy, sheetIds);
                copyDynRowRule(hisIdMap, isDeepCopy, sheetIds);
                copyRuleRel(hisIdMap, isDeepCopy, sheetIds);
                // The template is copied last because its sheetentry rows are remapped through the
                // tpo_sheet ids registered by copySheet.
                copyTemplate(hisIdMap, isDeepCopy, templateId);
            } catch (Throwable e) {
                h.markRollback();
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    /**
     * Copies the given sheets and the records hanging off them without creating a template, in its
     * own transaction. Returns the new sheet ids read from the tpo_sheet entries of the id map.
     */
    public static List<Long> copySheetForEditTemplate(List<Long> sheetIds, boolean isDeepCopy) {
        Map<String, Map<String, String>> hisIdMap = new HashMap<>(8);
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (isDeepCopy) {
                    copyColOrRowItem(hisIdMap, isDeepCopy, sheetIds);
                    copyReportItem(hisIdMap, isDeepCopy, sheetIds);
                    copyRule(hisIdMap, isDeepCopy, sheetIds);
                }
                copySheet(hisIdMap, isDeepCopy, sheetIds);
                copyDynRowRule(hisIdMap, isDeepCopy, sheetIds);
                copyRuleRel(hisIdMap, isDeepCopy, sheetIds);
                // The result comes from HashMap values, so its order need not follow sheetIds. It
                // is empty when no sheet was loaded.
                return hisIdMap.getOrDefault("tpo_sheet", new HashMap<>())
                        .values().stream().map(Long::parseLong).collect(Collectors.toList());
            } catch (Throwable e) {
                h.markRollback();
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Clones the dynamic-row rules bound to the source sheets. Only ids are loaded by filter; the
     * full records are then loaded by id so that every field is cloned.
     */
    private static void copyDynRowRule(Map<String, Map<String, String>> idMap, boolean isDeepCopy, List<Long> sheetIds) {
        QFilter ruleFilter = new QFilter("template_id", "in", sheetIds);
        DynamicObject[] load = BusinessDataServiceHelper.load("bdtaxr_template_dynrow", "id", ruleFilter.toArray());
        DynamicObject[] saveDyos =
                BusinessDataServiceHelper.load(Arrays.stream(load).map(item -> item.getLong("id")).toArray(Long[]::new),
                        EntityMetadataCache.getDataEntityType("bdtaxr_template_dynrow"));
        List<DynamicObject> list =
                Arrays.stream(saveDyos).map(item -> setCommonFieldWhenCopy(idMap, isDeepCopy, item)).collect(Collectors.toList());
        for (DynamicObject saveDyo : list) {
            // template_id is pointed at the copied sheet. An id missing from the map keeps its old
            // value.
            if (checkHasCopy(idMap, "tpo_sheet")) {
                String oldTemplateId = saveDyo.getString("template_id");
                Long newTemplateId =
                        Long.parseLong(idMap.getOrDefault("tpo_sheet", new HashMap<>(8)).getOrDefault(saveDyo.getString("template_id"), oldTemplateId));
                saveDyo.set("template_id", newTemplateId);
            }
            // When report items were copied, only the part before # gets _copy, so R1#3 becomes
            // R1_copy#3. dynrow_no is expected to contain #.
            if (checkHasCopy(idMap, "tpo_report_item")) {
                String dynRowNo = saveDyo.getString("dynrow_no");
                String newDynRowNo = dynRowNo.split("#")[0] + "_copy" + "#" + dynRowNo.split("#")[1];
                saveDyo.set("dynrow_no", newDynRowNo);
            }
        }
        saveData(list);
    }

    /**
     * 判断是否存在复制后的数据
     */
    private static boolean checkHasCopy(Map<String, Map<String, String>> idMap, String entityName) {
        // The key exists once setCommonFieldWhenCopy has run for at least one record of that
        // entity in this copy run.
        if (MapUtils.isEmpty(idMap)) {
            return false;
        }
        return idMap.containsKey(entityName);
    }

    /**
     * Clones the template itself. The clone carries the source sheetentry rows, which are then
     * rebuilt with new row ids and copied sheet ids before the single save.
     */
    private static void copyTemplate(Map<String, Map<String, String>> idMap, boolean isDeepCopy, Object id) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(id, EntityMetadataCache.getDataEntityType("tpo_multi_template"));
        DynamicObject saveDyo = setCommonFieldWhenCopy(idMap, isDeepCopy, template);
        // 处理 sheetentry 字段
        DynamicObjectCollection dynamicObjectCollection = saveDyo.getDynamicObjectCollection("sheetentry");
        // Entry rows are rebuilt with their level tree, sheets, display and calculate flags and
        // visibility formula; each row gets a new id and pid follows its parent row's new id. A
        // sheet or parent sheet not found in the map becomes 0.
        Map<String, String> sheetIdMap = idMap.getOrDefault("tpo_sheet", new HashMap<>(8));
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            List<Map<String, Object>> maps = new ArrayList<>();
            Map<Long, Long> rowIdMap = new HashMap<>(8);
            // New row ids are drawn for every source row first, so a child row's pid resolves
            // whatever its position. A pid not in the map, such as 0 for a top row, becomes 0.
            template.getDynamicObjectCollection("sheetentry").forEach(row -> rowIdMap.put(row.getLong("id"), DBUtils.getLongId("tpo_multi_template")));
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Map<String, Object> oldValueMap = new LinkedHashMap<>(8);
                // 设置子表新的id
                Object sheetlevel = dynamicObject.get("sheetlevel");
                Object entrysheet = Long.parseLong(sheetIdMap.getOrDefault(dynamicObject.getString("entrysheet.id"), "0"));
                Object entryisdisplay = dynamicObject.get("entryisdisplay");
                Object entryusecase = dynamicObject.get("entryusecase");
                Object parentsheet = Long.parseLong(sheetIdMap.getOrDefault(dynamicObject.getString("parentsheet.id"), "0"));
                oldValueMap.put("sheetlevel", sheetlevel);
                oldValueMap.put("entrysheet", entrysheet);
                oldValueMap.put("entryisdisplay", entryisdisplay);
                oldValueMap.put("entryusecase", entryusecase);
                oldValueMap.put("parentsheet", parentsheet);
                oldValueMap.put("entryiscalculate", dynamicObject.get("entryiscalculate"));
                oldValueMap.put("visiableformula", dynamicObject.get("visiableformula"));
                // Rows are matched by position: maps.size() is the index of the current clone row,
                // so the third row takes the id drawn for the source's third row. This relies on
                // the clone keeping row order.
                oldValueMap.put("id", rowIdMap.get(template.getDynamicObjectCollection("sheetentry").get(maps.size()).getLong("id")));
                oldValueMap.put("pid", rowIdMap.getOrDefault(dynamicObject.getLong("pid"), 0L));
                maps.add(oldValueMap);
            }
            // Clearing and re-adding replaces the cloned rows, so only the fields collected in the
            // maps above survive on each row.
            dynamicObjectCollection.clear();
            for (Map<String, Object> map : maps) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    dynamicObject.set(entry.getKey(), entry.getValue());
                }
            }
        }

        saveData(Collections.singletonList(saveDyo));
    }

    /**
     * 复制选中模版
     */
    private static void copySheet(Map<String, Map<String, String>> idMap, boolean isDeepCopy, List<Long> sheetIds) {
        // Each loaded sheet is cloned and registered under tpo_sheet before any content is
        // rewritten.
        DynamicObject[] sheets = BusinessDataServiceHelper.load(sheetIds.toArray(), EntityMetadataCache.getDataEntityType("tpo_sheet"));
        if (sheets == null || sheets.length == 0) {
            return;
        }
        List<DynamicObject> sheetDyoList =
                Arrays.stream(sheets).map(item -> setCommonFieldWhenCopy(idMap, isDeepCopy, item)).collect(Collectors.toList());

        // 处理 单元格内容
        DynamicObject[] reportItems = getReportItems(sheetIds);
        // Builds placeholder replacements from the source report item numbers: ${A#B} maps to
        // ${A_copy#B_copy}, the same form setCommonFieldWhenCopy gives copied report items.
        // Numbers that are empty or do not split into exactly two parts are skipped.
        Map<String, String> reportItemMap = new HashMap<>(8);
        for (DynamicObject reportItem : reportItems) {
            String number = reportItem.getString("number");
            if (StringUtils.isEmpty(number)) {
                continue;
            }
            String[] split = number.split("#");
            if (split.length != 2) {
                continue;
            }
            String newNumber = split[0] + "_copy" + "#" + split[1] + "_copy";
            reportItemMap.put("${" + number + "}", "${" + newNumber + "}");
        }
        // Spread content and entry links are rewritten only when report items were copied in this
        // run, which happens only under deep copy.
        boolean hasCopyReportItem = checkHasCopy(idMap, "tpo_report_item");
        for (DynamicObject sheetDyo : sheetDyoList) {
            if (hasCopyReportItem) {
                String contentTag = resetSpreadJson(sheetDyo.getString("content_tag"), reportItemMap);
                sheetDyo.set("content_tag", contentTag);
            }
            // 设置子表新ID
            Map<String, String> reportItemIdMap = idMap.getOrDefault("tpo_report_item", new HashMap<>(8));
            DynamicObjectCollection entryentity = sheetDyo.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(entryentity)) {
                // Entries are keyed by report item id, so duplicate links collapse into one entry.
                // That entry keeps its first-seen position but takes the last rowcol seen.
                LinkedHashMap<Long, String> entityMap = new LinkedHashMap<>(2);
                for (DynamicObject entity : entryentity) {
                    entityMap.put(entity.getLong("reportitem.id"), entity.getString("rowcol"));
                }
                entryentity.clear();
                for (Map.Entry<Long, String> entry : entityMap.entrySet()) {
                    Long reportItem = entry.getKey();
                    String rowCol = entry.getValue();
                    // A rowcol that is not exactly two #-separated parts is dropped from the copy.
                    // Others become r_copy#c_copy, so 3#4 becomes 3_copy#4_copy. The report item
                    // id must be present in the copied map for parseLong to succeed.
                    if (hasCopyReportItem) {
                        String[] split = rowCol.split("#");
                        if (split.length != 2) {
                            continue;
                        }
                        rowCol = split[0] + "_copy" + "#" + split[1] + "_copy";
                        reportItem = Long.parseLong(reportItemIdMap.get(String.valueOf(reportItem)));
                    }
                    DynamicObject row = entryentity.addNew();
                    row.set("reportitem", reportItem);
                    row.set("rowcol", rowCol);
                }
            }
        }
        saveData(sheetDyoList);
    }

    /**
     * Copies the links between sheets and the fetch, check and style rules. Each relation entity
     * is paired with the rule entity whose copied ids it needs.
     */
    private static void copyRuleRel(Map<String, Map<String, String>> idMap, boolean isDeepCopy, List<Long> sheetIds) {
        copyRuleRel(idMap, sheetIds, "tpo_template_rule_fetch", "tpo_rule_fetch", isDeepCopy);
        copyRuleRel(idMap, sheetIds, "tpo_template_rule_check", "tpo_rule_check", isDeepCopy);
        copyRuleRel(idMap, sheetIds, "tpo_template_rule_style", "tpo_rule_style", isDeepCopy);
    }

    /**
     * Clones each relation row of the source sheets and points its report item, rule and sheet at
     * the copied records where those were copied. Only clones whose resulting key is not already
     * stored are saved.
     */
    private static void copyRuleRel(Map<String, Map<String, String>> hisIdMap, List<Long> sheetIds, String ruleRelEntityName, String ruleEntityName,
                                    boolean isDeepCopy) {
        // This first load only finds ids; the distinct ids are then loaded in full so that the
        // clones carry every field.
        DynamicObject[] fetchRelRuleList =
                BusinessDataServiceHelper.load(ruleRelEntityName, "id,template,formula.id", new QFilter("template", "in", sheetIds).toArray());
        // 重新加载完整的规则关系 并复制
        fetchRelRuleList = BusinessDataServiceHelper.load(Arrays.stream(fetchRelRuleList).map(item -> item.getLong("id")).distinct().toArray(Long[]::new),
                EntityMetadataCache.getDataEntityType(ruleRelEntityName));
        List<DynamicObject> list =
                Arrays.stream(fetchRelRuleList).map(item -> setCommonFieldWhenCopy(hisIdMap, isDeepCopy, item)).collect(Collectors.toList());

        // 加载已存在的规则关系 db
        DynamicObjectCollection sheetDyos =
                QueryServiceHelper.query(ruleRelEntityName, "template,reportitem,formula,model", new QFilter("template", "in", sheetIds).toArray());
        // Holds template#reportitem#formula#model for the relations already stored for the source
        // sheets. It is built before any save below, so it does not contain the new copies.
        Set<String> existsKeys = sheetDyos.stream().map(item -> {
            String template = item.getString("template");
            String reportitem = item.getString("reportitem");
            String formula = item.getString("formula");
            String model = item.getString("model");
            return String.join("#", Arrays.asList(template, reportitem, formula, model));
        }).collect(Collectors.toSet());

        List<DynamicObject> saveList = new ArrayList<>(8);
        for (DynamicObject ruleRelDyo : list) {
            // 替换ID
            if (checkHasCopy(hisIdMap, "tpo_report_item")) {
                // A copied reference missing from the map becomes id 0 rather than keeping the old
                // id. Each reference is set as a new object that carries only the id.
                long oldReportItemId = ruleRelDyo.getLong("reportitem.id");
                Map<String, String> reportItemMap = hisIdMap.getOrDefault("tpo_report_item", new HashMap<>(8));
                Long newReportItemId = Long.parseLong(reportItemMap.getOrDefault(String.valueOf(oldReportItemId), "0"));
                DynamicObject reportItemDyo = BusinessDataServiceHelper.newDynamicObject("tpo_report_item");
                reportItemDyo.set("id", newReportItemId);
                ruleRelDyo.set("reportitem", reportItemDyo);
            }
            if (checkHasCopy(hisIdMap, ruleEntityName)) {
                long oldFormulaId = ruleRelDyo.getLong("formula.id");
                Map<String, String> ruleMap = hisIdMap.getOrDefault(ruleEntityName, new HashMap<>(8));
                Long newFormulaId = Long.parseLong(ruleMap.getOrDefault(String.valueOf(oldFormulaId), "0"));
                DynamicObject formulaDyo = BusinessDataServiceHelper.newDynamicObject(ruleEntityName);
                formulaDyo.set("id", newFormulaId);
                ruleRelDyo.set("formula", formulaDyo);
            }
            if (checkHasCopy(hisIdMap, "tpo_sheet")) {
                long oldSheetId = ruleRelDyo.getLong("template.id");
                Map<String, String> templateMap = hisIdMap.getOrDefault("tpo_sheet", new HashMap<>(8));
                Long newSheetId = Long.parseLong(templateMap.getOrDefault(String.valueOf(oldSheetId), "0"));
                DynamicObject sheetDyo = BusinessDataServiceHelper.newDynamicObject("tpo_sheet");
                sheetDyo.set("id", newSheetId);
                ruleRelDyo.set("template", sheetDyo);
            }
            // 判断是否已存在
            String template = ruleRelDyo.getString("template.id");
            String reportitem = ruleRelDyo.getString("reportitem.id");
            String formula = ruleRelDyo.getString("formula.id");
            String model = ruleRelDyo.getString("model.id");
            String newKey = String.join("#", Arrays.asList(template, reportitem, formula, model));
            if (existsKeys.contains(newKey)) {
                continue;
            }
            saveList.add(ruleRelDyo);
        }
        saveData(saveList);
    }

    /**
     * Copies the fetch, check and style rule records used by the source sheets. This runs before
     * rule relations are copied so that they can find the new rule ids.
     */
    private static void copyRule(Map<String, Map<String, String>> idMap, boolean isDeepCopy, List<Long> sheetIds) {
        saveRules(sheetIds, "tpo_template_rule_fetch", "tpo_rule_fetch", idMap, isDeepCopy);
        saveRules(sheetIds, "tpo_template_rule_check", "tpo_rule_check", idMap, isDeepCopy);
        saveRules(sheetIds, "tpo_template_rule_style", "tpo_rule_style", idMap, isDeepCopy);
    }

    private static void copyReportItem(Map<String, Map<String, String>> idMap, boolean isDeepCopy, List<Long> sheetId) {
        // Only report items linked from the source sheets' entries are copied, each one once, in
        // ascending id order.
        DynamicObject[] reportItems = getReportItems(sheetId);
        DynamicObject[] tpoReportItems =
                BusinessDataServiceHelper.load(Arrays.stream(reportItems).map(item -> item.getLong("id")).distinct().sorted().toArray(Long[]::new),
                        EntityMetadataCache.getDataEntityType("tpo_report_item"));
        List<DynamicObject> collect =
                Arrays.stream(tpoReportItems).map(item -> setCommonFieldWhenCopy(idMap, isDeepCopy, item)).collect(Collectors.toList());
        for (DynamicObject saveDyo : collect) {
            // 设置新的行列成员ID
            long oldRowId = saveDyo.getLong("row.id");
            long oldColId = saveDyo.getLong("col.id");
            Long newRowId = Long.parseLong(idMap.getOrDefault("tpo_row_member", new HashMap<>(8)).getOrDefault(String.valueOf(oldRowId), "0"));
            Long newColId = Long.parseLong(idMap.getOrDefault("tpo_col_member", new HashMap<>(8)).getOrDefault(String.valueOf(oldColId), "0"));
            saveDyo.set("row", newRowId);
            saveDyo.set("col", newColId);
        }
        saveData(collect);
    }

    private static void copyColOrRowItem(Map<String, Map<String, String>> idMap, boolean isDeepCopy, List<Long> sheetId) {
        DynamicObject[] reportItems = getReportItems(sheetId);
        // With no linked report items, no members are copied.
        if (reportItems == null || reportItems.length == 0) {
            return;
        }
        // Member ids are deduplicated because many report items can share a row or column. The
        // tree helper then adds their ancestors.
        List<Long> rowIds = Arrays.stream(reportItems).map(item -> item.getLong("row.id")).distinct().sorted().collect(Collectors.toList());
        List<Long> colIds = Arrays.stream(reportItems).map(item -> item.getLong("col.id")).distinct().sorted().collect(Collectors.toList());
        List<DynamicObject> newRowList = copyColOrRowItem(rowIds, idMap, "tpo_row_member", isDeepCopy);
        List<DynamicObject> newColList = copyColOrRowItem(colIds, idMap, "tpo_col_member", isDeepCopy);
        saveData(newRowList);
        saveData(newColList);
    }

    /**
     * Saves the list in one call and logs the first record's entity name with the saved count, so
     * callers pass a single entity type. An empty or null list does nothing.
     */
    private static void saveData(List<DynamicObject> saveList) {
        if (CollectionUtils.isEmpty(saveList)) {
            return;
        }
        Object[] save = SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        logger.info("{}保存{}条数据", saveList.get(0).getDataEntityType().getName(), save.length);
    }

    /**
     * Returns the report items referenced by the sheets' entry rows, loaded with only id, row.id
     * and col.id. Returns an empty array when no sheet loads.
     */
    private static DynamicObject[] getReportItems(List<Long> sheetIds) {
        DynamicObject[] sheetList = BusinessDataServiceHelper.load(sheetIds.toArray(), EntityMetadataCache.getDataEntityType("tpo_sheet"));
        if (sheetList == null || sheetList.length == 0) {
            return new DynamicObject[0];
        }
        Set<Long> reportItemIdSet = new HashSet<>(8);
        for (DynamicObject sheetDyo : sheetList) {
            DynamicObjectCollection entryentity = sheetDyo.getDynamicObjectCollection("entryentity");
            // A set removes report items that are linked from several sheets.
            reportItemIdSet.addAll(entryentity.stream().map(item -> item.getLong("reportitem.id")).collect(Collectors.toSet()));
        }
        QFilter qFilter = new QFilter("id", "in", reportItemIdSet);
        return BusinessDataServiceHelper.load("tpo_report_item", "id,row.id,col.id", qFilter.toArray());
    }

    /**
     * Copies each rule referenced by a relation of the source sheets and repoints the rule's
     * report item entries to the copied report items.
     */
    private static void saveRules(List<Long> sheetIds, String relEntityName, String ruleEntityName, Map<String, Map<String, String>> idMap,
                                  boolean isDeepCopy) {
        // Relations without a rule (formula id 0) are ignored, and a rule shared by several
        // relations is copied only once.
        DynamicObject[] fetchRelRuleList =
                BusinessDataServiceHelper.load(relEntityName, "id,template,formula.id", new QFilter("template", "in", sheetIds).toArray());
        // 加载关联的规则
        DynamicObject[] ruleDyoList = BusinessDataServiceHelper.load(
                Arrays.stream(fetchRelRuleList).filter(item -> item.getLong("formula.id") != 0).map(item -> item.getLong("formula.id")).distinct()
                        .toArray(Long[]::new), EntityMetadataCache.getDataEntityType(ruleEntityName));
        // 加载已复制的报表项
        Map<String, String> map = idMap.get("tpo_report_item");
        // map is null without deep copy, and it is only read when tpo_report_item was copied.
        List<DynamicObject> ruleDyoListAfterCommonCopy =
                Arrays.stream(ruleDyoList).map(item -> setCommonFieldWhenCopy(idMap, isDeepCopy, item)).collect(Collectors.toList());
        for (DynamicObject dyo : ruleDyoListAfterCommonCopy) {
            DynamicObjectCollection entity = dyo.getDynamicObjectCollection("entryentity");
            // Zero report item ids are dropped, while order and duplicates are kept. A rule with
            // no non-zero report item keeps its cloned entries untouched.
            List<Long> oldIds = entity.stream().filter(item -> item.getLong("reportitem.id") != 0).map(item -> item.getLong("reportitem.id"))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(oldIds)) {
                continue;
            }
            entity.clear();
            for (Long oldId : oldIds) {
                DynamicObject row = entity.addNew();
                // With report items copied, every old id must have an entry in the map; otherwise
                // parseLong fails and the whole transaction rolls back.
                if (checkHasCopy(idMap, "tpo_report_item")) {
                    row.set("reportitem", Long.parseLong(map.get(String.valueOf(oldId))));
                } else {
                    row.set("reportitem", oldId);
                }
            }
        }
        saveData(ruleDyoListAfterCommonCopy);
    }

    /**
     * Clones the given row or column members together with all their ancestors, so the copied
     * members form a complete copied tree, and remaps each clone's parent to the copied parent.
     */
    private static List<DynamicObject> copyColOrRowItem(List<Long> rowOrColIds, Map<String, Map<String, String>> idMap, String entityName,
                                                        boolean isDeepCopy) {
        // Every member's parent is read once so the tree can be walked in memory. Duplicate ids
        // keep their first parent.
        DynamicObjectCollection allItems =
                QueryServiceHelper.query(entityName, "id,parent", new QFilter("id", "!=", 0L).toArray());
        Map<Long, Long> sonParentIdMap =
                allItems.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getLong("parent"), (k1, k2) -> k1));
        Set<Long> allRelIds = new HashSet<>(8);
        getAllRelIdFromTreeData(sonParentIdMap, allRelIds, rowOrColIds);
        DynamicObject[] items = BusinessDataServiceHelper.load(allRelIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType(entityName));
        // 按层级排序
        List<DynamicObject> sortItem =
                Arrays.stream(items).sorted(Comparator.comparingInt(item -> item.getInt("level"))).collect(Collectors.toList());
        // All clones are registered in idMap before the parent loop below, so any ancestor in the
        // set resolves. The level order is kept in the returned list, which puts parents ahead of
        // children in the save batch.
        List<DynamicObject> copyedSortItem =
                sortItem.stream().map(item -> setCommonFieldWhenCopy(idMap, isDeepCopy, item)).collect(Collectors.toList());
        for (DynamicObject item : copyedSortItem) {
            String name = item.getDataEntityType().getName();
            long parentId = item.getLong("parent.id");
            // A top member keeps parent 0. A parent that is not among the copied ids becomes 0.
            if (parentId != 0) {
                item.set("parent",
                        Long.parseLong(idMap.getOrDefault(name, new HashMap<>(8)).getOrDefault(String.valueOf(parentId), "0")));
            }
        }
        return copyedSortItem;
    }

    private static DynamicObject copyDyo(DynamicObject sortItem) {
        // Clones the record so the source object stays unchanged; the caller then overwrites the
        // clone's id.
        CloneUtils cloneUtils = new CloneUtils(false, true);
        return (DynamicObject) cloneUtils.clone(sortItem);
    }

    /**
     * 复制数据并设置公共字段：新id、number加_copy、longnumber各段加_copy、sourcebill、syspreset=false、ispreset=false、isext=true、创建/修改信息
     */
    private static DynamicObject setCommonFieldWhenCopy(Map<String, Map<String, String>> idMap, boolean isDeepCopy, DynamicObject saveDyo) {
        // Each field is written only when the entity type declares it, which lets one method serve
        // every copied entity.
        Set<String> fields = saveDyo.getDataEntityType().getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
        String name = saveDyo.getDataEntityType().getName();
        Object oldId = saveDyo.get("id");
        Object newId = null;
        // Long ids get a fresh id from DBUtils for the entity, and string ids get _copy appended.
        // Any other id type leaves the new id null.
        if (oldId instanceof Long) {
            newId = DBUtils.getLongId(name);
        } else if (oldId instanceof String) {
            newId = oldId + "_copy";
        }
        DynamicObject newSaveDyo = copyDyo(saveDyo);
        newSaveDyo.set("id", newId);
        if (fields.contains("number")) {
            String oldNumber = saveDyo.getString("number");
            // Report item numbers of the form A#B become A_copy#B_copy, matching the placeholders
            // built in copySheet; any text after a second # is not kept. Other numbers simply gain
            // _copy.
            if ("tpo_report_item".equals(name) && oldNumber.contains("#")) {
                String newNumber = oldNumber.split("#")[0] + "_copy" + "#" + oldNumber.split("#")[1] + "_copy";
                newSaveDyo.set("number", newNumber);
            } else {
                newSaveDyo.set("number", oldNumber + "_copy");
            }
        }
        if (fields.contains("name")) {
            newSaveDyo.set("name", saveDyo.getString("name"));
        }
        if (fields.contains("longnumber")) {
            String longnumber = saveDyo.getString("longnumber");
            // Each dot-separated segment is suffixed, so 01.02 becomes 01_copy.02_copy.
            String[] split = longnumber.split("\\.");
            if (split.length != 0) {
                String newLongNumber = Arrays.stream(split).map(part -> part + "_copy").collect(Collectors.joining("."));
                newSaveDyo.set("longnumber", newLongNumber);
            }
        }

        // ID映射缓存
        Map<String, String> map = idMap.getOrDefault(name, new HashMap<>(8));
        // Records the old-to-new id pair under the entity name. This is the map the other copy
        // steps read to rewire references.
        map.put(String.valueOf(oldId), String.valueOf(newId));
        idMap.put(name, map);
        if (fields.contains("sourcebill")) {
            DynamicObject sourceDyo = BusinessDataServiceHelper.newDynamicObject(name);
            sourceDyo.set("id", oldId);
            // sourcebill stores the original id, which copyTemplateById checks in order to refuse
            // copying a template that is itself a copy.
            newSaveDyo.set("sourcebill", oldId);
        }
        // Preset flags are cleared on the clone, and copyTemplateById requires ispreset on its
        // source, so a clone cannot be copied again through that method.
        if (fields.contains("syspreset")) {
            newSaveDyo.set("syspreset", false);
        }
        if (fields.contains("ispreset")) {
            newSaveDyo.set("ispreset", false);
        }
        if (fields.contains("isext")) {
            newSaveDyo.set("isext", true);
        }
        if (fields.contains("dimensionentry")) {
            // Dimension members are read from the source record and applied to the clone.
            DimensionCollectionVo dimensionMemberIdMap = DimensionMemberService.getDimensionByDynObject(saveDyo);
            DimensionMemberBusiness.setDynamicObjectsDimension(Collections.singletonList(newSaveDyo), dimensionMemberIdMap);
        }
        // Creator and modifier become the current user, and both times become the current moment.
        if (fields.contains("creator")) {
            newSaveDyo.set("creator", RequestContext.get().getCurrUserId());
        }
        if (fields.contains("createtime")) {
            newSaveDyo.set("createtime", new Date());
        }
        if (fields.contains("modifier")) {
            newSaveDyo.set("modifier", RequestContext.get().getCurrUserId());
        }
        if (fields.contains("modifytime")) {
            newSaveDyo.set("modifytime", new Date());
        }
        return newSaveDyo;
    }

    /**
     * Adds each id, then walks up its parent chain recursively until it reaches parent 0 or an
     * unknown id. For example, member 30 under 20 under 10 yields {30, 20, 10}.
     */
    private static void getAllRelIdFromTreeData(Map<Long, Long> allIdMap, Set<Long> allRelIds, Collection<Long> rowOrColIds) {
        if (CollectionUtils.isEmpty(rowOrColIds)) {
            return;
        }
        allRelIds.addAll(rowOrColIds);
        for (Long id : rowOrColIds) {
            Long parentId = allIdMap.getOrDefault(id, 0L);
            if (parentId == 0) {
                allRelIds.add(id);
                continue;
            }
            allRelIds.add(parentId);
            getAllRelIdFromTreeData(allIdMap, allRelIds, Collections.singletonList(parentId));
        }
    }

    /**
     * 处理SpreadJson数据
     */
    public static String resetSpreadJson(String spreadJson, Map<String, String> reportItemMap) {
        // Rewrites spread JSON so that cells holding a mapped report item placeholder show the
        // copied one and are highlighted. Everything else is passed through.
        JSONObject json = JSONObject.parseObject(spreadJson);
        JSONObject sheets = (JSONObject) json.get("sheets");
        // sheets is re-parsed as an ordered map of sheet name to sheet data. Edits to its cells
        // change jsonMap, which replaces sheets before the JSON is serialised again.
        LinkedHashMap<String, LinkedHashMap> jsonMap =
                JSON.parseObject(sheets.toJSONString(), new TypeReference<LinkedHashMap<String, LinkedHashMap>>() {
                });
        for (Map.Entry<String, LinkedHashMap> entry : jsonMap.entrySet()) {
            // Rows sit under data.dataTable keyed by row index strings, and the cells in each row
            // are keyed by column index strings.
            JSONObject rowList = ((JSONObject) entry.getValue().get("data")).getJSONObject("dataTable");
            // rowCount falls back to the number of stored rows.
            int rowCount = entry.getValue().get("rowCount") == null ? rowList.size() : (Integer) entry.getValue().get("rowCount");
            // 缺少columnCount时，以第0行的列数作为列数
            int colCount = entry.getValue().get("columnCount") == null ? ((JSONObject) rowList.get(0)).size() : (Integer) entry.getValue().get("columnCount");
            for (int i = 0; i < rowCount; i++) {
                // A missing row yields a detached empty object, so all of its cells are skipped.
                JSONObject row = rowList.get(i + "") == null ? new JSONObject() : (JSONObject) rowList.get(i + "");
                for (int j = 0; j < colCount; j++) {
                    JSONObject cellObj = row.getJSONObject(j + "");
                    if (cellObj == null || StringUtil.isEmpty(cellObj.getString("value"))) {
                        continue;
                    }
                    String value = cellObj.getString("value");
                    // Only an exact match counts, so a cell value ${R1#C1} with a map entry
                    // becomes ${R1_copy#C1_copy}. Any text around a placeholder prevents the
                    // replacement.
                    if (reportItemMap.containsKey(value)) {
                        String newReportItem = reportItemMap.getOrDefault(value, "");
                        if (StringUtils.isEmpty(newReportItem)) {
                            continue;
                        }
                        cellObj.put("value", newReportItem);
                        // The existing style is kept and only its back colour changes; a cell
                        // without a style gets a new Style.
                        Style style = new Style();
                        if (cellObj.get("style") != null) {
                            style = SerializationUtils.fromJsonString(((JSONObject) cellObj.get("style")).toJSONString(), Style.class);
                        }
                        style.setBackColor("#d4ffaa");
                        cellObj.put("style", style);
                        row.put(j + "", cellObj);
                    }
                }
            }
        }
        // sheets is replaced by the edited map, and the whole document is serialised again.
        json.put("sheets", jsonMap);
        return JSON.toJSONString(json);
    }
}
