/*
 * Builds the fetch, cell-type and check formula sets for a declaration template, either from a
 * template id or from the sheet ids and dimensions of a multi-dimension template. Each public
 * method loads raw rules through MultiDiBusinessRuleHelper and passes them to one of three private
 * steps that move formula keys onto dynamic rows. Fetch formulas are re-keyed, expanded by
 * MultiParseFormulaService and parsed into category lists. Cell-type formulas are filtered by type
 * code and copied once per dynamic row. Check formulas are re-keyed, expanded by
 * MultiDynamicRowCheckFormulaService and stripped of deleted-row keys, and the big-data template
 * type short-circuits to empty or simplified results.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.business.tpo.TemplateTypeBusiness;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.domain.CellFormulaVisitor;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.MultiDynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tpo.business.formula.MultiDynamicRowCheckFormulaService;
import kd.taxc.tpo.business.formula.MultiParseFormulaService;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

public class MultiFormulaService {


    /**
     * 获取取数公式
     * @param requestModel
     * @param dynamicRowList
     * @return
     */
    public static FormulaCollectionVo getCalFormulas(DeclareRequestModel requestModel,List<DynamicRowModel> dynamicRowList) {
        // Rules are looked up by template id only, so the request's dimensions do not filter them
        // here; the request is still passed on for dynamic-row generation.
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getFetchRuleByTemplate(requestModel.getTemplateId());

        return getFormulaCollectionVo(requestModel,dynamicRowList, formulas);
    }

    /**
     * 获取取数公式vo 适用于普通表和多页签表获取取数公式
     * @param requestModel
     * @param dynamicRowList
     * @param formulas
     * @return
     */
    private static FormulaCollectionVo getFormulaCollectionVo(DeclareRequestModel requestModel,List<DynamicRowModel> dynamicRowList, Map<String, FormulaVo> formulas) {
        FormulaCollectionVo formulaCollectionVo;
        MultiParseFormulaService parseService = new MultiParseFormulaService();
        // A null or empty rule map yields a FormulaCollectionVo from the no-arg constructor, so
        // callers get a non-null result even when no rule exists.
        if (formulas == null || formulas.isEmpty()) {
            formulaCollectionVo = new FormulaCollectionVo();
        } else {
            // If two source keys map to the same rewritten key, the entry iterated later replaces
            // the earlier one.
            Map<String,FormulaVo> newFormulas = new HashMap<>(formulas.size());
            for (Map.Entry<String, FormulaVo> entry : formulas.entrySet()) {
                String cellKey = entry.getKey();
                DynamicRowModel dynamicRow = DeclareCellKeyService.matchDynamicRow(dynamicRowList, cellKey);
                if (dynamicRow != null) {
                    // 重新生成cellkey
                    String newKey = DeclareCellKeyService.newCellKeyByRowIndex(cellKey,Integer.parseInt(dynamicRow.getStartRow().toString()));
                    // The FormulaVo is the same object held in the input map, so its formula key
                    // changes there too, and key and formulaKey stay equal in newFormulas.
                    entry.getValue().setFormulaKey(newKey);
                    newFormulas.put(newKey, entry.getValue());
                }else{
                    newFormulas.put(entry.getKey(), entry.getValue());
                }
            }

            // 生成动态行公式
            newFormulas = parseService.generateDynFormula(newFormulas,requestModel,dynamicRowList);

            // 解析各公式
            for (Map.Entry<String, FormulaVo> formula : newFormulas.entrySet()) {
                // The getters read below belong to this same parseService instance, so every
                // formula must be parsed before they are called.
                parseService.parseFormulas(formula.getKey(), formula.getValue());
            }

            // The result carries the full keyed map plus the six category lists gathered by the
            // parser, in the order the FormulaCollectionVo constructor takes them.
            formulaCollectionVo = new FormulaCollectionVo(newFormulas,
                    parseService.getCformulas(), parseService.getRformulas(),
                    parseService.getMformulas(),parseService.getCpformulas(),parseService.getQformulas(),parseService.getPformulas()
            );

        }
        return formulaCollectionVo;
    }

    /**
     * 获取取数公式(基于多维度新模板)
     * @param requestModel
     * @param dynamicRowList
     * @return
     */
    public static FormulaCollectionVo getCalFormulasByNewTemplate(DeclareRequestModel requestModel,List<DynamicRowModel> dynamicRowList) {
        // A big-data template with at least one dynamic row returns an empty collection before any
        // sheet or rule lookup; with no dynamic rows the normal path runs.
        if(TemplateTypeBusiness.isBigDataTemplate(requestModel.getTemplateType()) && EmptyCheckUtils.isNotEmpty(dynamicRowList)) {
            return new FormulaCollectionVo();
        }
        // Rules are gathered across all sheets of the template and filtered by the request's
        // dimensions, then go through the same re-keying and parsing as the template-id path.
        List<Long> sheetIds = MultiDiServiceUtils.getTemplateSheetIds(requestModel);
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getFetchRuleBySheetIds(sheetIds, requestModel.getDimensions());
        return getFormulaCollectionVo(requestModel, dynamicRowList, formulas);
    }

    /**
     * 获取单元格类型公式
     * @param templateId
     * @param dynamicRowList
     * @return
     */
    public static Map<String, FormulaVo> getCellTypeFormulas(Long templateId, List<DynamicRowModel> dynamicRowList)  {
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getStyleRuleByTemplate(templateId);
        // The shared step iterates formulas.values() directly, so it needs a non-null map.
        return getCellTypeFormulaVoMap(dynamicRowList,formulas);
    }

    /**
     * 适用于单页签和多页签表获取单元格类型公式
     * @param formulas
     * @return
     */
    private static Map<String, FormulaVo> getCellTypeFormulaVoMap(List<DynamicRowModel> dynamicRowList,Map<String, FormulaVo> formulas){
        Map<String, FormulaVo> cellTypeMap = new HashMap<>();
        for (FormulaVo formulaVo : formulas.values()) {
            String celltype = formulaVo.getCellType();
            // Only formulas whose cell type is one of the listed codes are kept; any other code,
            // including a null cell type, is skipped.
            if (!"2".equals(celltype) && !"3".equals(celltype) && !"4".equals(celltype) && !"5".equals(celltype) && !"6".equals(celltype) && !"7".equals(celltype) && !"10".equals(celltype) && !"11".equals(celltype)) {
                continue;
            }

            if(CollectionUtils.isEmpty(dynamicRowList)){
                cellTypeMap.put(formulaVo.getFormulaKey(), formulaVo);
            }else{
                String cellKey = formulaVo.getFormulaKey();
                // The key is split into row and column members so the matching dynamic row can be
                // found and new keys built as rowMember#index#colMember.
                DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);

                // 解析动态行
                DynamicRowModel dynamicRowModel = DeclareCellKeyService.matchDynamicRowByMembers(dynamicRowList, cellKeyVo);
                if (null != dynamicRowModel) {
                    // A dynamic row with a null or empty row list still counts as one row.
                    // Example: start row 5 and a row list of 3 give keys for indexes 5, 6 and 7,
                    // each holding its own FormulaVo built from the original.
                    int dynamicRowSize = ((dynamicRowModel.getRowList() == null || dynamicRowModel.getRowList().size() == 0) ? 1 : dynamicRowModel.getRowList().size());
                    int startRow = dynamicRowModel.getStartRow().intValue();
                    for (int i = startRow; i <= dynamicRowSize + startRow - 1; i++) {
                        String formulakey = new StringBuilder(cellKeyVo.getRowMember()).append("#").append(i).append("#").append(cellKeyVo.getColMember()).toString();
                        FormulaVo newFormulaVo = new FormulaVo(formulaVo);
                        newFormulaVo.setFormulaKey(formulakey);
                        cellTypeMap.put(formulakey, newFormulaVo);
                    }
                } else {
                    cellTypeMap.put(formulaVo.getFormulaKey(), formulaVo);
                }
            }

        }
        return cellTypeMap;
    }

    /**
     * 获取单元格样式公式(基于多维度新模板)
     * @param requestModel
     * @return
     */
    public static Map<String, FormulaVo> getCellTypeFormulasByNewTempalte(DeclareRequestModel requestModel,  List<DynamicRowModel> dynamicRowList) {
        List<Long> sheetIds = MultiDiServiceUtils.getTemplateSheetIds(requestModel);
        Map<String, FormulaVo> formulas = MultiDiBusinessRuleHelper.getStyleRuleBySheetIds(sheetIds, requestModel.getDimensions());

        // 大数据模板单元格类型公式走简化逻辑
        if (TemplateTypeBusiness.isBigDataTemplate(requestModel.getTemplateType())) {
            // For a big-data template the rules are wrapped in a CellFormulaVisitor whether or not
            // dynamic rows exist, so neither the cell-type filter nor the per-row copies below are
            // applied.
            return new CellFormulaVisitor(formulas);
        }

        return getCellTypeFormulaVoMap(dynamicRowList,formulas);
    }

    /**
     * 获取校验公式
     * @param templateId
     * @param dynamicRowList
     * @return
     */
    public static Map<String, List<FormulaVo>> getCheckFormulas(Long templateId,List<DynamicRowModel> dynamicRowList)  {
        Map<String, List<FormulaVo>> formulas = MultiDiBusinessRuleHelper.getCheckRuleByTemplate(templateId);
        return getDynamicRowCheckFormulas(formulas,dynamicRowList);
    }

    /**
     * 获取校验公式
     * @param templateId
     * @param checkType
     * @param dynamicRowList
     * @return
     */
    public static Map<String, List<FormulaVo>> getCheckFormulasByCheckType(Long templateId, String checkType,List<DynamicRowModel> dynamicRowList)  {
        Map<String, List<FormulaVo>> formulas = MultiDiBusinessRuleHelper.getCheckRuleByTemplate(templateId,checkType);
        return getDynamicRowCheckFormulas(formulas,dynamicRowList);
    }

    /**
     * 获取校验公式（基于多维度新模板）
     * @param requestModel
     * @return
     */
    public static Map<String, List<FormulaVo>> getCheckFormulasByNewTempalte(DeclareRequestModel requestModel,List<DynamicRowModel> dynamicRowList) {
        // A big-data template with dynamic rows gets a new empty map, so no check formulas are
        // produced for it.
        if(TemplateTypeBusiness.isBigDataTemplate(requestModel.getTemplateType()) && EmptyCheckUtils.isNotEmpty(dynamicRowList)) {
            return new HashMap<>(10);
        }
        List<Long> sheetIds = MultiDiServiceUtils.getTemplateSheetIds(requestModel);
        Map<String, List<FormulaVo>> formulas = MultiDiBusinessRuleHelper.getCheckRuleBySheetIds(sheetIds, requestModel.getDimensions());
        return getDynamicRowCheckFormulas(formulas,dynamicRowList);
    }


    /**
     * 获取校验公式（基于多维度新模板）
     * @param requestModel
     * @param checkType
     * @return
     */
    public static Map<String, List<FormulaVo>> getCheckFormulasByNewTemplateAndCheckType(DeclareRequestModel requestModel,String checkType,List<DynamicRowModel> dynamicRowList) {
        if(TemplateTypeBusiness.isBigDataTemplate(requestModel.getTemplateType()) && EmptyCheckUtils.isNotEmpty(dynamicRowList)) {
            return new HashMap<>(10);
        }

        List<Long> sheetIds = MultiDiServiceUtils.getTemplateSheetIds(requestModel);
        // The check type is applied in the lookup together with the sheet ids and dimensions; the
        // dynamic-row step is the same as in getCheckFormulasByNewTempalte.
        Map<String, List<FormulaVo>> formulas = MultiDiBusinessRuleHelper.getCheckRuleBySheetIds(sheetIds, checkType, requestModel.getDimensions());
        return getDynamicRowCheckFormulas(formulas,dynamicRowList);
    }

    /**
     * 获取动态行校验公式
     * @param originFormulas
     * @param dynamicRowList
     * @return
     */
    private static Map<String, List<FormulaVo>> getDynamicRowCheckFormulas(Map<String, List<FormulaVo>> originFormulas, List<DynamicRowModel> dynamicRowList) {

        Map<String, List<FormulaVo>> result;

        // A null or empty rule map returns a new empty map before the check service is created.
        if(CollectionUtils.isEmpty(originFormulas)) {
            return new HashMap<>(0);
        }
        // 根据 dynamicRowList 生成动态行校验公式
        MultiDynamicRowCheckFormulaService checkService = new MultiDynamicRowCheckFormulaService();

        Map<String, List<FormulaVo>> newFormulas = new HashMap<>(originFormulas.size());
        // 匹配到 动态行后, 重新生成 key,
        for (Map.Entry entry : originFormulas.entrySet()) {
            // Cells whose rule list is null or empty are dropped, so generateDynCheckFormula only
            // sees cells with at least one rule.
            if (entry.getValue() == null || ((List) entry.getValue()).size() == 0) {
                continue;
            }
            String cellKey = entry.getKey().toString();
            // Only the map key is rewritten on this path; unlike the fetch path, the FormulaVo
            // objects in the list keep their own formula keys.
            DynamicRowModel dynamicRow = DeclareCellKeyService.matchDynamicRow(dynamicRowList, cellKey);
            if (dynamicRow != null) {
                // 重新生成cellkey
                cellKey = DeclareCellKeyService.newCellKeyByRowIndex(cellKey,Integer.parseInt(dynamicRow.getStartRow().toString()));
            }
            newFormulas.put(cellKey, (List<FormulaVo>) entry.getValue());
        }

        // result is the map returned by the check service; the deletions below act on it, not on
        // newFormulas.
        result = checkService.generateDynCheckFormula(newFormulas,dynamicRowList);

        //不处理删除的动态行的各项校验规则

        List<String> deleteFormulas = new ArrayList<>();
        // Deleted-row keys are collected from the re-keyed source map first and removed from
        // result afterwards; a key absent from result is ignored by remove.
        for (String key : newFormulas.keySet()) {
            if (MultiDynamicRowService.isDelKey(dynamicRowList, key)) {
                deleteFormulas.add(key);
            }
        }
        deleteFormulas.forEach(e -> {
            List list = result.remove(e);
        });
        return result;
    }

}
