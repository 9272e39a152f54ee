// Stand-in for the base module's CheckFormulaContext: only what the project calls, written from its callers.
// Smallest honest risk check: check formulas are not evaluated here, so no check is reported as failed
// (the answer is an empty list).
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class CheckFormulaContext {

    public CheckFormulaContext() {
    }

    public List<Map<String, String>> calCheckFormulas(Map<String, String> data, Map<String, String> businessMap, Map<String, List<FormulaVo>> formulas,
                                                      Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList) {
        return new ArrayList<>();
    }
}
