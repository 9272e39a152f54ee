// Stand-in for the base module's CheckFormulaContext: only what the project calls, written from its callers.
// Smallest honest risk check: each check formula is evaluated over the data as FormulaExpression reads
// it; one that gives "false" is a failed check, reported as a map of the formula's key, text, title,
// content and check type. A check formula it cannot read is not reported.
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
        List<Map<String, String>> failed = new ArrayList<>();
        if (formulas == null) {
            return failed;
        }
        Map<String, String> values = new HashMap<>();
        if (businessMap != null) {
            values.putAll(businessMap);
        }
        if (data != null) {
            values.putAll(data);
        }
        for (List<FormulaVo> cellFormulas : formulas.values()) {
            for (FormulaVo formula : cellFormulas) {
                if ("false".equals(FormulaExpression.evaluate(formula.getFormula(), values))) {
                    Map<String, String> check = new LinkedHashMap<>();
                    check.put("formulaKey", formula.getFormulaKey());
                    check.put("formula", formula.getFormula());
                    check.put("title", formula.getTitle());
                    check.put("content", formula.getContent());
                    check.put("checktype", formula.getChecktype());
                    failed.add(check);
                }
            }
        }
        return failed;
    }
}
