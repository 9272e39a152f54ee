// Stand-in for the base module's MultiDynamicRowService: only what the project calls, written from its callers.
// Smallest honest dynamic-row formula handling: formulas are not expanded per dynamic row; sum, custom,
// seq and copy formulas come back as given (a new map holding the same entries; empty for null), and no
// duplicate dynamic-row setting is reported. isDelKey keeps the rule the project itself uses
// (MultiDynamicRowCheckFormulaService.isDelKey): a key is dropped when it starts with the number of a
// dynamic row block that has no rows.
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class MultiDynamicRowService {

    private MultiDynamicRowService() {
    }

    public static boolean isDelKey(List<DynamicRowModel> dynRowList, String key) {
        if (dynRowList == null || key == null) {
            return false;
        }
        for (DynamicRowModel model : dynRowList) {
            String dynRowNo = model == null ? null : model.getDynRowNo();
            if (dynRowNo != null && key.startsWith(dynRowNo) && (model.getRowList() == null || model.getRowList().isEmpty())) {
                return true;
            }
        }
        return false;
    }

    public static Optional<String> checkDynRowDuplicate(Long templateId) {
        return Optional.empty();
    }

    public static Map<String, FormulaVo> sumFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        return unchanged(formulas);
    }

    public static Map<String, FormulaVo> getCustomFormulas(Map<String, FormulaVo> formulas, DeclareRequestModel requestModel,
                                                           List<DynamicRowModel> dynRowList) {
        return unchanged(formulas);
    }

    public static Map<String, FormulaVo> seqFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        return unchanged(formulas);
    }

    public static Map<String, FormulaVo> copyFormula(Map<String, FormulaVo> formulas, List<DynamicRowModel> dynRowList) {
        return unchanged(formulas);
    }

    private static Map<String, FormulaVo> unchanged(Map<String, FormulaVo> formulas) {
        return formulas == null ? new HashMap<String, FormulaVo>() : new HashMap<>(formulas);
    }
}
