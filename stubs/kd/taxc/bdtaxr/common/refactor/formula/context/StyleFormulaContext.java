// Stand-in for the base module's StyleFormulaContext: only what the project calls, written from its callers.
// Smallest honest style calculation: each style formula is evaluated over the data as FormulaExpression
// reads it; a cell whose formula gives "true" gets the style its rule names (cell key -> the formula's
// name, the form MultiDataService.calStyleFormulas and the style extension read). A formula that gives
// anything else, or that FormulaExpression cannot read, gives its cell no style. The answer is mutable.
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
        Map<String, String> styles = new HashMap<>();
        for (FormulaVo formula : formulaVos) {
            if ("true".equals(FormulaExpression.evaluate(formula.getFormula(), data))) {
                styles.put(formula.getFormulaKey(), formula.getFormulaName());
            }
        }
        return styles;
    }
}
