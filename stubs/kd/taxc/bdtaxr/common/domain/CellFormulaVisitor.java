// Stand-in for the base module's CellFormulaVisitor: only what the project calls, written from its callers.
// The cell-type formulas of a big-data template as a map that answers for expanded dynamic-row
// cells without copying the formulas for every row: a key "row#index#col" that the formulas do
// not hold is answered by the template cell's formula "row#col", as a copy keyed by the asked key
// (as MultiFormulaService builds them for ordinary templates). Writes go to the formulas given.
package kd.taxc.bdtaxr.common.domain;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class CellFormulaVisitor extends AbstractMap<String, FormulaVo> {
    private final Map<String, FormulaVo> formulas;

    public CellFormulaVisitor(Map<String, FormulaVo> formulas) {
        this.formulas = formulas;
    }

    @Override
    public FormulaVo get(Object key) {
        FormulaVo vo = formulas.get(key);
        if (vo != null || !(key instanceof String)) {
            return vo;
        }
        String templateKey = DynamicRowKeys.templateKey((String) key);
        FormulaVo template = templateKey == null ? null : formulas.get(templateKey);
        if (template == null) {
            return null;
        }
        FormulaVo copy = new FormulaVo(template);
        copy.setFormulaKey((String) key);
        return copy;
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null || formulas.containsKey(key);
    }

    @Override
    public FormulaVo put(String key, FormulaVo value) {
        return formulas.put(key, value);
    }

    @Override
    public FormulaVo remove(Object key) {
        return formulas.remove(key);
    }

    @Override
    public Set<Map.Entry<String, FormulaVo>> entrySet() {
        return formulas.entrySet();
    }
}
