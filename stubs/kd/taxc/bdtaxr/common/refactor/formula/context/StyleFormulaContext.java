// Stand-in for the base module's StyleFormulaContext: only what the project calls, written from its callers.
// Smallest honest style calculation: style formulas are not evaluated here, so no cell gets a computed
// style (the answer is an empty, mutable map).
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class StyleFormulaContext {

    public StyleFormulaContext() {
    }

    public Map<String, String> cal(Map<String, String> data, Map<String, ?> param, Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList,
                                   List<FormulaVo> formulaVos) {
        return new HashMap<>();
    }
}
