/*
 * Writes cell-change history rows to the tctb_declare_his entity for one declaration sheet,
 * identified by its id. updateHisData is the entry point: on a refresh it first compares stored
 * history with current values, then records the user's pending edits, and saves everything
 * collected in one batch. Both passes fill the same list, and the refresh pass removes from the
 * caller's updateData every cell it considered, so the second pass cannot log the same cell twice.
 * Decimal values lose their thousands separators before comparison, and a row is kept only when
 * the values differ or a remark key exists for the cell.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.HistoryRecordHelpService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.HistoryRecordSaveDto;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 *
 * @Description 历史记录保存服务
 */
public class HistoryRecordDataService {

    /**
     * currMap supplies the value before the edit, updateData the user's new values, and remarkMap
     * both remarks and optional modify-type overrides keyed by cell. updateData is changed in
     * place by the refresh pass.
     */
    public static void updateHisData(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> showData,
                                     long ssbId, Map<String, String> updateData, Map<String, String> currMap,
                                     Map<String, EntityField> typeMap, Map<String, String> remarkMap, Boolean isRefresh) {

        // Replacing null with an empty map lets both passes call typeMap.get without checks; every
        // cell is then treated as having no field type.
        if (typeMap == null) {
            typeMap = new HashMap<>(1);
        }

        ArrayList<DynamicObject> hisList = new ArrayList<>();

        // 如果是刷新数据，先保存差异数据修改历史记录（主要是本地修改，服务端刷新后的差异数据）
        if (isRefresh) {
            // Must run before doConvertCellEditHis because it prunes updateData of the cells it
            // handled. The sheet id is passed as text here but as a long below.
            doConvertRecaleCellEditHis(requestModel, responseModel, showData,String.valueOf(ssbId),
                    currMap, typeMap, hisList, remarkMap, updateData);
        }

        // 用户单元格修改（发生在刷新数据后，require参数updateData产生）、保持值、清空数据时 修改历史记录保存
        doConvertCellEditHis(requestModel, responseModel, showData, ssbId, updateData, currMap, typeMap, remarkMap, hisList);

        // 最后统一批量保存操作判断
        if (!CollectionUtils.isEmpty(hisList)) {
            // Nothing is written when neither pass found a change; otherwise all rows go to the
            // store in a single save call.
            DynamicObject[] arrInsertDobj = new DynamicObject[hisList.size()];
            arrInsertDobj = hisList.toArray(arrInsertDobj);
            SaveServiceHelper.save(arrInsertDobj);
        }
    }

    /**
     *
     * 保存用户单元格修改操作（发生在刷新数据后，参数updateData产生）、保持值、清空数据时 修改历史记录
     */
    private static void doConvertCellEditHis(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> showData,
                                                        long ssbId, Map<String, String> updateData, Map<String, String> currMap,
                                                        Map<String, EntityField> typeMap, Map<String, String> remarkMap,
                                                        ArrayList<DynamicObject> hisList) {
        // With no edits there is nothing to log, and the dto is never built.
        if (updateData == null || updateData.size() == 0) {
            return;
        }

        // 保存对应的修改记录
        HistoryRecordSaveDto saveDto = HistoryRecordHelpService.buildHistoryRecordSaveDto(requestModel, responseModel,updateData,showData);

        // The metadata is looked up once and shared by every row built in the loop.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_declare_his");
        for(Map.Entry<String,String> entry:updateData.entrySet()){
            DynamicObject dObj =new DynamicObject(mainEntityType);
            dObj.set("sbbid", ssbId);
            String cellKey  = entry.getKey();
            dObj.set("cellid", cellKey);
            // 原始值就是差分值 | 目标值就是合并后页面显示值
            dObj.set("modifytype", "2");

            // Sheet, project and alias columns are filled only when the helper returned a dto;
            // without it a row still carries the cell id and both values.
            if(saveDto!=null){
                String cellEditHistorySheetInfo = HistoryRecordHelpService.getCellEditHistorySheetInfo(cellKey, saveDto);
                if(StringUtil.isNotBlank(cellEditHistorySheetInfo)){
                    // The sheet info is read as id and name separated by a pipe, which must be
                    // escaped because split takes a regex.
                    String[] sheetInfo = cellEditHistorySheetInfo.split("\\|");
                    dObj.set("sheetid", sheetInfo[0]);
                    dObj.set("sheetname",sheetInfo[1]);
                }
                dObj.set("projectname", HistoryRecordHelpService.getCellEditHistoryProjectName(cellKey, saveDto));
                dObj.set("projectid", HistoryRecordHelpService.getCellEditHistoryProjectId(cellKey, saveDto));
            }

            EntityField cellType = typeMap.get(cellKey);
            String targetvalue = DataFormatUtils.dataFormatByFieldType(entry.getValue(), cellType);
            // For Decimal fields the formatted value loses its commas, e.g. 1,234.50 becomes
            // 1234.50, so it can compare equal to the stored value.
            if (null != typeMap.get(cellKey) && "Decimal".equals(cellType.getFieldType())) {

                if (StringUtils.isNotBlank(targetvalue)) {
                    targetvalue = targetvalue.replaceAll(",", "");
                }

            }

            // Stays null when currMap is absent, so any non-null target then counts as a change.
            String originalvalue = null;
            if(null != currMap){
                originalvalue = currMap.get(cellKey);
                if (null != typeMap.get(cellKey) && "Decimal".equals(cellType.getFieldType())) {
                    if (StringUtils.isNotBlank(originalvalue)) {
                        originalvalue = originalvalue.replaceAll(",", "");
                    }
                }
            }
            // 原始值与目标值一致 且 没有 填写备注 不记录日志
            if( !isSameValue(targetvalue, originalvalue) || hasRemark(cellKey, remarkMap) ) {
                // Reached when the two values differ, or when they match but the cell has a remark
                // key.
                dObj.set("originalvalue", originalvalue);
                dObj.set("targetvalue", targetvalue);
                if(saveDto!=null){
                    //别名显示
                    String originalvaluealias = HistoryRecordHelpService.getValueByCellType(cellKey,responseModel.getAllFormulas().getCelltypeFormulas(),saveDto.getOldChangedData(),saveDto.getSecondToThirdMappingInfo());
                    // The alias is display text worked out from the cell-type formulas; when it is
                    // blank the raw value is shown instead.
                    dObj.set("originalvaluealias",StringUtil.isNotBlank(originalvaluealias)?originalvaluealias:originalvalue);
                    String targetvaluealias = HistoryRecordHelpService.getValueByCellType(cellKey,responseModel.getAllFormulas().getCelltypeFormulas(),saveDto.getShowData(),saveDto.getSecondToThirdMappingInfo());
                    dObj.set("targetvaluealias",StringUtil.isNotBlank(targetvaluealias)?targetvaluealias:targetvalue);
                }
                if (remarkMap != null) {
                    dObj.set("remark", remarkMap.get(cellKey));
                    // An entry under cellKey_modifytype in the remark map overrides the default
                    // type 2 for this cell.
                    String modifyType = remarkMap.get(cellKey + "_" + "modifytype");
                    if(StringUtil.isNotBlank(modifyType)) {
                        dObj.set("modifytype", modifyType);
                    }
                }
                // The modifier is the user of the current request, and the timestamp is taken per
                // row.
                RequestContext context = RequestContext.get();
                dObj.set("modifierfield", context.getUserId());
                dObj.set("modifydatefield", new Date());
                hisList.add(dObj);
            }
        }
    }

    /**
     * 判断前端传递的数据和服务端计算出的值是否一致
     */
    private static boolean isSameValue(String targetvalue, String originalvalue) {
        // Null-safe equality: two nulls match, but an empty string and null do not, so an empty
        // target against a missing original counts as a change.
        if (targetvalue == null && originalvalue == null) {
            // 两个值都为 null，可以视为相等
            return true;
        } else if (targetvalue == null || originalvalue == null) {
            // 一个值为 null，另一个值不为 null，可以视为不相等
            return false;
        } else {
            // 两个值都不为 null，使用 equals() 方法进行比较
            return targetvalue.equals(originalvalue);
        }
    }

    /**
     * 判断当前单元格是否填写备注
     */
    private static boolean hasRemark(String cellKey,  Map<String, String> remarkMap) {
        // Only the key's presence counts, so a remark entry whose value is blank still forces the
        // row to be written.
        if (remarkMap != null && (EmptyCheckUtils.isNotEmpty(remarkMap) && remarkMap.containsKey(cellKey))) {
            return true;
        }
        return false;
    }

    /**
     * @Description 将刷新重算之后的修改数据记录 修改历史记录里进行保存
     * 可能出现与记录里不同的修改数据，所以这次进行记录后续数据修改情况
     */
    public static void doConvertRecaleCellEditHis(DeclareRequestModel requestModel, DeclareResponseModel responseModel, Map<String, String> showData,
                                                  String sbbId,
                                                  Map<String, String> curData,
                                                  Map<String, EntityField> typeMap,
                                                  List<DynamicObject> hisList, Map<String, String> remarkMap, Map<String, String> updateMap) {
        // Maps each cell to its last recorded value. Cells whose recorded value differs from
        // curData, including cells absent from curData, become candidates.
        Map<String, String> cellEditHistoryMap = HistoryRecordHelpService.doQueryCellEditHistory(sbbId);
        Map<String, String> changedCellMap = cellEditHistoryMap.entrySet().stream()
                .filter(k -> !k.getValue().equals(curData.get(k.getKey())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k2));

        if (!CollectionUtils.isEmpty(updateMap)) {
            // Edited cells with no history yet are added with an empty original. Example: history
            // {A:100}, curData {A:120}, updateMap {A:130, B:5} gives {A:100, B:''}; A is logged as
            // 100 to 130 with type 2, and both keys are later removed from updateMap.
            Map<String, String> changeUpdateMap = updateMap.entrySet().stream()
                    .filter(v -> !cellEditHistoryMap.containsKey(v.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> "", (k1, k2) -> k2));
            if (!CollectionUtils.isEmpty(changeUpdateMap)) {
                changedCellMap.putAll(changeUpdateMap);
            }
        }

        // 说明和历史记录没有重合的数据，就不需要保存修改历史记录
        if (CollectionUtils.isEmpty(changedCellMap)) {
            // No cell diverged from history and no new cell was edited, so updateMap is left whole
            // for the caller's second pass.
            return;
        }

        // 保存对应的修改记录
        HistoryRecordSaveDto saveDto = HistoryRecordHelpService.buildHistoryRecordSaveDto(requestModel,responseModel,changedCellMap,showData);
        for (Map.Entry<String, String> entry : changedCellMap.entrySet()) {
            DynamicObject dObj = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_declare_his"));
            dObj.set("sbbid", sbbId);
            String cellKey=entry.getKey();
            dObj.set("cellid", cellKey);

            // Type 1 marks a value changed by recalculation; it becomes 2 below when the user also
            // edited the cell.
            dObj.set("modifytype", "1");

            if(saveDto!=null){
                String cellEditHistorySheetInfo = HistoryRecordHelpService.getCellEditHistorySheetInfo(cellKey, saveDto);
                if(StringUtil.isNotBlank(cellEditHistorySheetInfo)){
                    String[] sheetInfo = cellEditHistorySheetInfo.split("\\|");
                    dObj.set("sheetid", sheetInfo[0]);
                    dObj.set("sheetname",sheetInfo[1]);
                }
                dObj.set("projectname", HistoryRecordHelpService.getCellEditHistoryProjectName(cellKey, saveDto));
                dObj.set("projectid", HistoryRecordHelpService.getCellEditHistoryProjectId(cellKey, saveDto));
            }

            // 原始值就是差分值 | 目标值就是合并后页面显示值
            String originalvalue = DataFormatUtils.dataFormatByFieldType(entry.getValue(), typeMap.get(cellKey));
            // The original is the history value formatted by field type, with commas removed for
            // Decimal fields.
            if (null != typeMap.get(cellKey) && "Decimal".equals(typeMap.get(cellKey).getFieldType())) {
                if (StringUtils.isNotBlank(originalvalue)) {
                    originalvalue = originalvalue.replaceAll(",", "");
                }
            }
            // The target defaults to the current value, which is null if the cell is absent from
            // curData.
            String targetvalue = curData.get(cellKey);

            // 用户数据修改
            if (updateMap != null && updateMap.containsKey(cellKey)) {
                dObj.set("modifytype", "2");
                // A user edit takes precedence over the recalculated value.
                targetvalue = updateMap.get(cellKey);
            }

            if (null != typeMap.get(cellKey) && "Decimal".equals(typeMap.get(cellKey).getFieldType())) {
                if (StringUtils.isNotBlank(targetvalue)) {
                    targetvalue = targetvalue.replaceAll(",", "");
                }
            }
            // 原始值和目标值都为空  就跳过
            if (StringUtil.isBlank(originalvalue) && StringUtil.isBlank(targetvalue)) {
                // A cell blank on both sides gets no row, but it is still pruned from updateMap
                // below.
                continue;
            }

            // Remarks and any modify-type override are applied before the comparison, in the same
            // way as in the edit pass.
            if (remarkMap != null) {
                dObj.set("remark", remarkMap.get(cellKey));
                String modifyType = remarkMap.get(cellKey + "_" + "modifytype");
                if(StringUtil.isNotBlank(modifyType)) {
                    dObj.set("modifytype", modifyType);
                }
            }
            // 原始值与目标值一致 且 没有 填写备注 不记录日志
            if( !isSameValue(targetvalue, originalvalue) || hasRemark(cellKey, remarkMap) ) {
                dObj.set("originalvalue", originalvalue);
                dObj.set("targetvalue", targetvalue);
                if(saveDto!=null){
                    //别名显示
                    String originalvaluealias = HistoryRecordHelpService.getValueByCellType(cellKey,responseModel.getAllFormulas().getCelltypeFormulas(),saveDto.getOldChangedData(),saveDto.getSecondToThirdMappingInfo());
                    dObj.set("originalvaluealias",StringUtil.isNotBlank(originalvaluealias)?originalvaluealias:originalvalue);
                    String targetvaluealias = HistoryRecordHelpService.getValueByCellType(cellKey,responseModel.getAllFormulas().getCelltypeFormulas(),saveDto.getShowData(),saveDto.getSecondToThirdMappingInfo());
                    dObj.set("targetvaluealias",StringUtil.isNotBlank(targetvaluealias)?targetvaluealias:targetvalue);
                }

                dObj.set("modifierfield", RequestContext.get().getUserId());
                dObj.set("modifydatefield", new Date());
                hisList.add(dObj);
            }

        }
        // 去除以前的用户修改，防止出现重复操作记录
        if (!CollectionUtils.isEmpty(updateMap)) {
            // Keeps only the edits this pass did not consider, clearing and refilling the same map
            // so the caller sees the result. Every changedCellMap key is dropped, whether or not a
            // row was written for it.
            Map<String, String> temp = updateMap.entrySet().stream()
                    .filter(k -> !changedCellMap.containsKey(k.getKey()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (k1, k2) -> k2));
            updateMap.clear();
            updateMap.putAll(temp);
        }

    }


}
