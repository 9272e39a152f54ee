/*
 * Builds drill-down tokens that link cells of a multi-tax declaration template to the source cells
 * they are traced from. parseDrillDownTokens flattens the template into a cell-key map with
 * buildCellMap and collects the sheet ids of the requested cells. It then loads the trace records
 * for those sheets and keys, and for each usable record loads the source declaration through a
 * handler chosen by template type. buildCellDrillDownToken turns each record into one token for
 * the current cell with a single child that points at the source cell and flags cross-type,
 * cross-org and cross-period links. The only static state is the logger, so calls share nothing.
 */
package kd.taxc.tpo.business.multidideclare.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttrace.DeclareReportTraceFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttrace.service.DeclareReportTraceService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.UniqueVariableNameGenerator;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.number.DataFormatUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.vo.DeclareTraceVo;
import kd.taxc.bdtaxr.common.vo.DrillDownToken;
import kd.taxc.bdtaxr.common.vo.TemplateVo;
import kd.taxc.tpo.business.multidideclare.MultiTemplateTraceDao;

/**
 * 多税种申报表溯源
 */
public class MultiTemplateTraceService {

    private static final Log LOGGER = LogFactory.getLog(MultiTemplateTraceService.class);

    /**
     * Returns a map from current cell key to its drill-down token. Requested keys with no cell in
     * the template add no sheet id. If two trace records share a current cell key, putAll lets the
     * later one replace the earlier token.
     */
    public static Map<String, DrillDownToken> parseDrillDownTokens(DeclareRequestModel requestModel, DeclareResponseModel responseModel, List<String> cellKeys,
                                                                   Map<String, String> currentMap,
                                                                   Map<String, EntityField> typeMap,
                                                                   TemplateVo templateVo) {
        LOGGER.info("TemplateTraceService.parseDrillDownTokens ent");
        Map<String, Cell> cellMap = buildCellMap(templateVo);
        // One id is added per requested key that has a sheet db id, so the list may hold the same
        // sheet id more than once.
        List<Long> sheetIds = new ArrayList<>(16);
        for (String cellKey : cellKeys) {
            Cell cell = cellMap.get(cellKey);
            if (cell != null && cell.getSheetDbId() != null) {
                sheetIds.add(ObjectUtils.toLong(cell.getSheetDbId()));
            }
        }
        Map<String, DrillDownToken> drillDownTokenMap = new HashMap<>(16);
        DynamicObject[] templateTraces = MultiTemplateTraceDao.queryTemplateTraceBySheetIdsAndCellKeys(sheetIds, cellKeys);
        // With no trace records it returns before any handler is created or any declaration is
        // loaded.
        if (EmptyCheckUtils.isEmpty(templateTraces)) {
            return new HashMap<>(0);
        }
        for (DynamicObject templateTrace : templateTraces) {
            DeclareTraceVo declareTraceVo = MultiTemplateTraceDao.buildDeclareTraceVo(templateTrace);
            String curCellKey = declareTraceVo.getCurCellKey();
            // Keeps only records whose current key was requested and has a template cell, so the
            // parent token always carries a real template cell.
            if (!cellKeys.contains(curCellKey) || cellMap.get(curCellKey) == null) {
                continue;
            }
            // 查询溯源的申报表
            DeclareReportTraceService declareReportTraceService = DeclareReportTraceFactory.createHandler(requestModel.getTemplateType());
            // buildCellDrillDownToken handles a null declaration by leaving the child's cross
            // details unset.
            DynamicObject srcDeclare = declareReportTraceService.loadDecalre(requestModel, declareTraceVo);
            // 构建溯源钻取节点
            Map<String, DrillDownToken> cellDrillDownTokenMap = buildCellDrillDownToken(requestModel, declareTraceVo, srcDeclare, currentMap, typeMap, cellMap);
            if (EmptyCheckUtils.isNotEmpty(cellDrillDownTokenMap)) {
                drillDownTokenMap.putAll(cellDrillDownTokenMap);
            }
        }
        return drillDownTokenMap;
    }

    /**
     * 构建溯源钻取节点
     *
     * @param requestModel 请求参数
     * @param declareTraceVo 溯源参数
     * @param srcDeclare 溯源申报表
     * @param currentMap 当前申报表数据
     * @param typeMap 字段类型
     * @param cellMap 单元格
     * @return 溯源钻取节点
     */
    private static Map<String, DrillDownToken> buildCellDrillDownToken(DeclareRequestModel requestModel, DeclareTraceVo declareTraceVo, DynamicObject srcDeclare,
                                                                       Map<String, String> currentMap, Map<String, EntityField> typeMap, Map<String, Cell> cellMap) {
        String curCellKey = declareTraceVo.getCurCellKey();
        DrillDownToken cellDownDown = new DrillDownToken();
        cellDownDown.setName(UniqueVariableNameGenerator.generateUniqueVariableName());
        // The formatted value comes from the current declaration and is shared by the parent and
        // the child token, so both show the same number.
        String value = DataFormatUtils.dataFormatByFieldType(currentMap.get(curCellKey), typeMap.get(curCellKey));
        cellDownDown.setType(1);
        cellDownDown.setValue(value);
        cellDownDown.setFormulaStr("");
        cellDownDown.setFormulaVo(new FormulaVo());
        // The parent token carries the current template cell, while the child below carries a cell
        // built from the trace record.
        cellDownDown.setCell(cellMap.get(curCellKey));

        DrillDownToken childDownToken = new DrillDownToken();
        childDownToken.setName(UniqueVariableNameGenerator.generateUniqueVariableName());
        childDownToken.setType(1);
        childDownToken.setValue(value);
        childDownToken.setFormulaStr("");
        childDownToken.setFormulaVo(new FormulaVo());
        Cell cell = new Cell();
        cell.setCellKey(declareTraceVo.getSrcCellKey());
        cell.setSheetId(declareTraceVo.getSrcSheetId());
        // The source sheet id fills both the sheet id and the db id of the child cell.
        cell.setSheetDbId(declareTraceVo.getSrcSheetId());
        cell.setSheetName(declareTraceVo.getSrcSheetName());
        cell.setRowName(declareTraceVo.getSrcRowName());
        cell.setColumnName(declareTraceVo.getSrcColName());
        childDownToken.setCell(cell);
        // Each flag compares the source with the current request. An org type of "1" means not
        // cross-org, and any other value, null included, sets the flag. A period offset of 0 means
        // not cross-period, while an offset such as -1 sets it. crossFlag is true when any of the
        // three flags is set.
        childDownToken.setCrossTypeFlag(!declareTraceVo.getSrcTemplateType().equals(requestModel.getTemplateType()));
        childDownToken.setCrossOrgFlag(!"1".equals(declareTraceVo.getSrcOrgType()));
        childDownToken.setCrossPeriodFlag(declareTraceVo.getSrcPeriodOffset() != 0);
        childDownToken.setCrossFlag((childDownToken.isCrossTypeFlag() || childDownToken.isCrossOrgFlag()) || childDownToken.isCrossPeriodFlag());
        if (srcDeclare != null) {
            srcDeclare.getString("templatetype.id");
            String targetTemplateTypeName = srcDeclare.getString("templatetype.name");
            String targetOrgName = srcDeclare.getString("org.name");
            String targetSkssqq = DateUtils.format(srcDeclare.getDate("skssqq"));
            String targetSkssqz = DateUtils.format(srcDeclare.getDate("skssqz"));
            childDownToken.setCrossType(targetTemplateTypeName);
            childDownToken.setCrossOrg(targetOrgName);
            // The period is shown as start and end dates joined by "~".
            childDownToken.setCrossPeriod(targetSkssqq + "~" + targetSkssqz);
            childDownToken.setCrossSbbId(srcDeclare.getString("id"));
            // The model id is picked by the source declaration's entity name: TSCOO1's main table
            // gives TSCOO1's model id, and any other entity gives TSD001's.
            if (MultiTableEnum.TSCOO1.getDeclareMainTable().equals(srcDeclare.getDataEntityType().getName())) {
                childDownToken.setCrossModelId(String.valueOf(MultiTableEnum.TSCOO1.getModelId()));
            } else {
                childDownToken.setCrossModelId(String.valueOf(MultiTableEnum.TSD001.getModelId()));
            }
        }
        cellDownDown.getChildren().add(childDownToken);
        // The result always holds exactly one entry, keyed by the current cell key.
        Map<String, DrillDownToken> result = new HashMap<>(1);
        result.put(curCellKey, cellDownDown);
        return result;
    }

    /**
     * Indexes every template cell by its key, fixed rows of each sheet first and then the dynamic
     * rows. A later put replaces an earlier one, so a dynamic-row cell wins over a fixed cell with
     * the same key. getTemplate must be non-null, because only getDynamicRow is checked.
     */
    private static Map<String, Cell> buildCellMap(TemplateVo templateVo) {
        Map<String, Cell> cellMap = new HashMap<>(10);
        templateVo.getTemplate().stream().forEach(v -> {
            if (v.getRowList() != null && v.getRowList().size() > 0) {
                v.getRowList().stream().flatMap(Collection::stream).forEach(cell -> cellMap.put(cell.getCellKey(), cell));
            }
        });
        if (templateVo.getDynamicRow() != null) {
            templateVo.getDynamicRow().values().stream().forEach(v -> {
                if (v != null && v.size() > 0) {
                    v.stream().flatMap(Collection::stream).forEach(cell -> cellMap.put(cell.getCellKey(), cell));
                }
            });
        }
        return cellMap;
    }
}
