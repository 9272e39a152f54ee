// Stand-in for the base module's MultiDynamicRowService: only what the project calls, written from its callers.
// The fetch-formula (one formula per cell key) versions of the project's own dynamic-row expansion:
// sum, custom, seq and copy formulas and isDelKey are those of MultiDynamicRowCheckFormulaService,
// called with each formula as a one-formula list; where expansions land on one key, the first is
// kept. No duplicate dynamic-row setting is reported.
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.tpo.business.formula.MultiDynamicRowCheckFormulaService;

public class MultiDynamicRowService {

    private MultiDynamicRowService() {
    }

    public static boolean isDelKey(List<DynamicRowModel> dynRowList, String key) {
        return dynRowList != null && key != null && MultiDynamicRowCheckFormulaService.isDelKey(dynRowList, key);
    }

    public static Optional<String> checkDynRowDuplicate(Long templateId) {
        return Optional.empty();
    }

    public static Map<String, FormulaVo> sumFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        return first(MultiDynamicRowCheckFormulaService.sumFormula(lists(formulas), dynRowList));
    }

    public static Map<String, FormulaVo> getCustomFormulas(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel,
                                                           List<DynamicRowModel> dynRowList) {
        return first(MultiDynamicRowCheckFormulaService.getCustomFormulas(lists(formulas), requestModel, dynRowList));
    }

    public static Map<String, FormulaVo> seqFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        return first(MultiDynamicRowCheckFormulaService.seqFormula(lists(formulas), dynRowList));
    }

    public static Map<String, FormulaVo> copyFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        return first(MultiDynamicRowCheckFormulaService.copyFormula(lists(formulas), dynRowList));
    }

    private static Map<String, List<FormulaVo>> lists(Map<String, FormulaVo> formulas) {
        if (formulas == null) {
            return null;
        }
        Map<String, List<FormulaVo>> result = new HashMap<>();
        formulas.forEach((key, formula) -> result.put(key, Collections.singletonList(formula)));
        return result;
    }

    private static Map<String, FormulaVo> first(Map<String, List<FormulaVo>> formulas) {
        Map<String, FormulaVo> result = new HashMap<>();
        formulas.forEach((key, list) -> result.put(key, list.get(0)));
        return result;
    }
}
