/*
 * Answers queries and edits for the worksheets of the multi-detail declaration entity, mostly by
 * passing each call straight to MultiSheetDao. Its own logic reads tpo_sheet records and builds a
 * map of record id to content_tag. SpreadUtils.getSheetsBySheetContentTagWithDbId turns that map
 * into Sheet domain objects. buildSheetEntitiesBySheetDyn then copies each record's showname onto
 * its Sheet and onto every row item. All methods are static and keep no state, so they can be
 * called in any order.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.enums.FormulaTypeEnum;

/**
 * @description 多明细申报实体工作表处理类
 */
public class MultiSheetBusiness {

    /**
     * Loads the complete record of the given entity type by primary key, with no status or enable
     * filter, unlike querySheetsContentTagByIds.
     */
    public static DynamicObject queryTemplateSheetById(Long id, String entityName) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityName);
        return dynamicObject;
    }



    /**
     * Returns an empty map for a null or empty list without querying. Otherwise ids that don't
     * match the filter are simply missing from the map. For example, ids [5, 7] where only 5 has
     * enable "1" and status "C" give {5: its content_tag}.
     */
    public static Map<Long, String> querySheetsContentTagByIds(List<Long> ids) {
        Map<Long, String> resMap = new HashMap<>(8);
        if (CollectionUtils.isEmpty(ids)) {
            return resMap;
        }
        QFilter qFilter = new QFilter("id", "in", ids).and(new QFilter("enable", "=", "1")).and(new QFilter("status", "=", "C"));
        DynamicObject[] load = BusinessDataServiceHelper.load("tpo_sheet", "id,content_tag", new QFilter[]{qFilter});
        // Loading only id and content_tag keeps the query light. If an id appears twice, the merge
        // function keeps the later value.
        resMap = Arrays.stream(load).collect(Collectors.toMap(sheetTag -> sheetTag.getLong("id"), sheetTag -> sheetTag.getString("content_tag"), (a, b) -> b, () -> new HashMap<>(8)));
        return resMap;

    }



    /**
     * The formula type narrows deletion to formulas of that kind on the given cell of the
     * template.
     */
    public static void deleteTemplateSheetFormulaByCellNumberAndType(Long templateId, String cellNumber, String formulaType) {
        MultiSheetDao.deleteTemplateSheetFormulaByCellNumberAndType(templateId, cellNumber, formulaType);
    }

    /**
     * Returns the count that the DAO reports for deleted dynamic-row records.
     */
    public static int deleleTemplateSheetDynrowByCellNumber(Long templateId, String cellNumber) {
        return MultiSheetDao.deleleTemplateSheetDynrowByCellNumber(templateId, cellNumber);
    }

    public static boolean checkNumberRepeat(Long id, String number, String billEntityId) {
        return MultiSheetDao.checkNumberRepeat(id, number, billEntityId);
    }

    public static void buildReportCell(Long modelId, Set<String> bbxList, DimensionCollectionVo dimensionMemberMap) {
        MultiSheetDao.buildReportCell(modelId, bbxList, dimensionMemberMap);
    }

    public static DynamicObjectCollection queryReportItemByCellNumber(Long modelId, Set<String> bbxList) {
        return MultiSheetDao.queryReportItemByCellNumber(modelId, bbxList);
    }

    public static void deleteChangeOldRel(Long id, Set<String> bbxList) {
        MultiSheetDao.deleteChangeOldRel(id, bbxList);
    }

    public static void saveRelationsByOrigialId(Long originalId, Long templateId, Long modelId) {
        MultiSheetDao.saveRelationsByOrigialId(originalId, templateId, modelId);
    }

    public static void deleteRelationsByTemplateIds(List<Long> templateIds) {
        MultiSheetDao.deleteRelationsByTemplateIds(templateIds);
    }

    public static DynamicObjectCollection queryReportItemByModelId(Long modelId) {
        return MultiSheetDao.queryReportItemByModelId(modelId);
    }

    /**
     * Checks by id alone, so a disabled sheet or one in any status still counts as existing.
     */
    public static boolean existSheet(Long id) {
        QFilter qFilter = new QFilter("id", "=", id);
        return QueryServiceHelper.exists("tpo_sheet", new QFilter[]{qFilter});
    }

    /**
     * Wraps the DAO array in a fixed-size list backed by that array, so add and remove calls on
     * the result fail.
     */
    public static List<DynamicObject> querySheetsByIds(List<Long> ids) {
        return Arrays.asList(MultiSheetDao.querySheetsByIds(ids));
    }

    public static Map<String, Set<Long>> querySheetRelationsConfigBySheetIds(List<Long> sheetIds) {
        return MultiSheetDao.querySheetRelationsConfigBySheetIds(sheetIds);
    }

    public static List<Long> queryReportItemBySheetIds(List<Long> sheetIds) {
        return MultiSheetDao.queryReportItemBySheetIds(sheetIds);
    }

    public static List<Long> queryRowDimensionBySheetIds(List<Long> sheetIds){
        return MultiSheetDao.queryRowDimensionBySheetIds(sheetIds);
    }
    public static List<Long> queryColDimensionBySheetIds(List<Long> sheetIds){
        return MultiSheetDao.queryColDimensionBySheetIds(sheetIds);
    }

    public static List<Long> queryCellFormulaBySheetIds(List<Long> sheetIds, FormulaTypeEnum formulaType) {
        return MultiSheetDao.queryCellFormulaBySheetIds(sheetIds,formulaType);
    }

    public static List<Long> queryFormulaBySheetIds(List<Long> sheetIds, FormulaTypeEnum formulaType) {
        return MultiSheetDao.queryFormulaBySheetIds(sheetIds,formulaType);
    }

    public static List<Long> queryDynrowBySheetIds(List<Long> sheetIds) {
        return MultiSheetDao.queryDynrowBySheetIds(sheetIds);
    }

    /**
     * Goes through querySheetsContentTagByIds, so only sheets that pass its enable and status
     * filter become Sheet objects.
     */
    public static List<Sheet> buildSheetEntitiesByIds(List<Long> sheetIds) {
        Map<Long, String> contentTagMap = querySheetsContentTagByIds(sheetIds);
        return SpreadUtils.getSheetsBySheetContentTagWithDbId(contentTagMap);
    }
    public static List<Sheet> buildSheetEntity(List<DynamicObject> sheetDynamicList) {
        // Unlike the other builders, this applies no enable, status or empty-tag filter. Every
        // record passed in supplies its content_tag, and for a duplicate id the later record wins.
        Map<Long, String> contentTagMap = sheetDynamicList.stream().collect(Collectors.toMap(sheet -> sheet.getLong("id"), sheet -> sheet.getString("content_tag"), (a, b) -> b));
        return SpreadUtils.getSheetsBySheetContentTagWithDbId(contentTagMap);
    }

    public static List<Sheet> buildSheetEntitiesBySheetDyn(List<DynamicObject> sheets) {
        // Records with an empty content_tag are dropped here, so no Sheet is built for them. The
        // loop below skips them through the empty-match check.
        HashMap<Long, String> contentTagMap = sheets.stream().filter(sheet -> !StringUtil.isEmpty(sheet.getString("content_tag")))
                .collect(Collectors.toMap(sheetTag -> sheetTag.getLong("id"), sheetTag -> sheetTag.getString("content_tag"), (a, b) -> b, () -> new HashMap<>(8)));

        // The returned Sheets carry the database id as dbId, which is how the loop below pairs
        // each record with its Sheet.
        List<Sheet> sheetsBySheetContentTagWithDbId = SpreadUtils.getSheetsBySheetContentTagWithDbId(contentTagMap);
        for (DynamicObject sheet : sheets) {
            long sheetId = sheet.getLong("id");
            // Scans the whole built list for every record, and only the first Sheet with a
            // matching dbId is updated.
            List<Sheet> curSheet = sheetsBySheetContentTagWithDbId.stream().filter(v -> v.getDbId() == sheetId).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(curSheet)) {
                continue;
            }
            // The display name comes from showname, not from whatever name the content tag
            // produced.
            curSheet.get(0).setName(sheet.getString("showname"));
            // Rows are nested collections of items. They are flattened so every item records the
            // same sheet name, and a sheet with no rows is left alone.
            if (EmptyCheckUtils.isNotEmpty(curSheet.get(0).getRowList()))
                curSheet.get(0).getRowList().stream().flatMap(Collection::stream)
                        .forEach(v -> v.setSheetName(sheet.getString("showname")));
        }

        return sheetsBySheetContentTagWithDbId;
    }
}
