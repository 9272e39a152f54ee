// Stand-in for the base module's TaxDeclarePluginService: only what the project calls, written from its callers.
// Smallest honest cascade marking: the cells whose formulas refer to the changed cell, directly or
// through other such cells (the reverse index qformulas: referenced cell → referring formula keys), are
// added to variableKeys with an empty value; no value is calculated here (that is
// CalFormulaContext.linkageCal's work) and cells already in variableKeys keep their value.
package kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class TaxDeclarePluginService {

    private TaxDeclarePluginService() {
    }

    public static void calValues(Map<String, Map<String, String>> qformulas, Map<String, FormulaVo> formulaVoMap, String changedKey,
                                 Map<String, String> variableKeys) {
        if (qformulas == null || changedKey == null || variableKeys == null) {
            return;
        }
        Deque<String> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        todo.add(changedKey);
        seen.add(changedKey);
        while (!todo.isEmpty()) {
            Map<String, String> referring = qformulas.get(todo.poll());
            if (referring == null) {
                continue;
            }
            for (String key : referring.keySet()) {
                if (seen.add(key)) {
                    if (!variableKeys.containsKey(key)) {
                        variableKeys.put(key, "");
                    }
                    todo.add(key);
                }
            }
        }
    }
}
