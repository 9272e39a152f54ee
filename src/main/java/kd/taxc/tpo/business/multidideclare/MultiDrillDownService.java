/*
 * Works out drill-down tokens for declaration report cells. parseDrillDownTokens builds a
 * FormulaCalVo from the business map, the current cell values, the report service's formula
 * parameters and the rule parameters. It then collects redirect tokens from
 * MultiTemplateTraceBusiness. Remaining cells that pass filterCell are parsed by a
 * DrillDownFormulaContext against the response's formulas. Formula tokens are put after the
 * redirect tokens into one map keyed by cell.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.DrillDownFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.DeclareReportFactory;
import kd.taxc.bdtaxr.common.taxdeclare.extensionpoint.declarereport.service.DeclareReportService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.DrillDownToken;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

import org.apache.commons.collections.map.HashedMap;

public class MultiDrillDownService {
    private static Log logger = LogFactory.getLog(MultiDrillDownService.class);

    public static Map<String, DrillDownToken> parseDrillDownTokens(DeclareRequestModel requestModel, DeclareResponseModel responseModel, List<String> cellKeys, Map<String, String> currentMap, Map<String, EntityField> typeMap, TemplateVo templateVo) {
        logger.info("开始进行parseDrillDownTokens.....");
        // Business values are loaded first and current cell values second, so current values win
        // on equal keys. Both are added only when the business map is non-null.
        Map<String, String> dataMap = new HashedMap();
        if (requestModel.getBusinessMap() != null) {
            dataMap.putAll(requestModel.getBusinessMap());
            dataMap.putAll(currentMap);
        }
        FormulaCalVo formulaCalVo = new FormulaCalVo();
        // The parameter map is a copy made before the loop below, so the row-number entries added
        // later land only in dataMap.
        Map<String, Object> dataMapObj = new HashedMap(dataMap);
        formulaCalVo.setParamMap(dataMapObj);
        formulaCalVo.setDataMap(dataMap);
        //获取实例
        DeclareReportService declareReportService = DeclareReportFactory.createHandler(requestModel.getTemplateType());
        // A template type with no handler simply contributes no extra formula parameters.
        if (declareReportService != null) {
            formulaCalVo.getParamMap().putAll(declareReportService.getFormmulaParams());
        }
        // 内部参数
        formulaCalVo.setBusinessParam(requestModel.getRuleParamMap());
        // 公式
        FormulaCollectionVo allFormulas = responseModel.getAllFormulas();
        Map<String, FormulaVo> formulaVoMap = allFormulas.getFormulas();
        Map<String, String> cformulasMap = allFormulas.getCformulas();
        Map<String, String> rformulaMap = allFormulas.getRformulas();
        // Cell formulas whose keys end in rownumber, seqno or cjrxh are copied into dataMap as
        // plain values.
        for (Map.Entry map : cformulasMap.entrySet()) {
            if (map.getKey().toString().endsWith("rownumber") || map.getKey().toString().endsWith("seqno") || map.getKey().toString().endsWith("cjrxh")) {
                dataMap.put(map.getKey().toString(), map.getValue().toString());
            }
        }
        formulaCalVo.setMetaTypeMap(typeMap);
        Map<String, DrillDownToken> drillDownTokens = new HashMap<>(cellKeys.size());
        // 转报解析干预
        Map<String, DrillDownToken> drillDownRedirectMap = MultiTemplateTraceBusiness.parseDrillDownTokens(requestModel, responseModel, cellKeys, currentMap, typeMap, templateVo);
        if (EmptyCheckUtils.isNotEmpty(drillDownRedirectMap)) {
            drillDownTokens.putAll(drillDownRedirectMap);
        }
        // Cells that already have a redirect token are skipped, so they are never parsed again by
        // the formula context.
        List<String> decimalCellKeys = new ArrayList<>(16);
        for (String cellKey : cellKeys) {
            if (drillDownRedirectMap.containsKey(cellKey)) {
                continue;
            }
            if (filterCell(cellKey, responseModel, currentMap, typeMap)) {
                decimalCellKeys.add(cellKey);
            }
        }
        // The formula context is created only when at least one cell qualifies.
        if (decimalCellKeys.size() > 0) {
            DrillDownFormulaContext context = new DrillDownFormulaContext();
            // 解析下钻
            Map<String, DrillDownToken> drillDownFormulaMap = context.parseDrillDownTokens(decimalCellKeys, formulaVoMap, currentMap, formulaCalVo, rformulaMap, templateVo);
            if (EmptyCheckUtils.isNotEmpty(drillDownFormulaMap)) {
                drillDownTokens.putAll(drillDownFormulaMap);
            }
        }
        return drillDownTokens;
    }

    /**
     * A cell qualifies only when all three hold: it has a current value, some qformula group
     * contains its key, and its field type is decimal or integer. For example, a decimal cell with
     * a value but no qformula returns false.
     */
    private static boolean filterCell(String cellKey, DeclareResponseModel responseModel, Map<String, String> currentMap, Map<String, EntityField> typeMap) {
        // 只保留带取数公式的数值单元格
        if (currentMap.containsKey(cellKey)) {
            boolean isContainsQFormula = false;
            FormulaCollectionVo allFormulas = responseModel.getAllFormulas();
            Map<String, Map<String, String>> qformulas = allFormulas.getQformulas();
            // The scan stops at the first qformula group that contains the key.
            for (Map.Entry<String, Map<String, String>> entry : qformulas.entrySet()) {
                if (entry.getValue().containsKey(cellKey)) {
                    isContainsQFormula = true;
                    break;
                }
            }
            EntityField entityField = typeMap.get(cellKey);
            List<String> volidTypes = Lists.newArrayList("decimal", "integer");
            if (entityField != null && isContainsQFormula && volidTypes.contains(entityField.getFieldType())) {
                return true;
            }
        }
        return false;
    }
}
