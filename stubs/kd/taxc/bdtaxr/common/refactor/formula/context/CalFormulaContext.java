// Stand-in for the base module's CalFormulaContext: only what the project calls, written from its callers.
// Smallest honest calculation: a formula is evaluated when it is a constant (a number, or one
// "{C[value]}" piece), a direct cell reference (one "{Q[cellKey]}" piece whose cell has a value), or
// arithmetic, sum(...) and comparisons over those (FormulaExpression); references are followed through
// other such formulas, in as many passes as needed. A formula of any other syntax (other functions,
// parameters, rules) is not calculated: its cell keeps its value.
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;

public class CalFormulaContext {

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    public CalFormulaContext() {
    }

    /**
     * Full calculation: the fetched data of the model and dataMap, with every evaluable formula's
     * value put on its cell.
     */
    public Map<String, String> initCal(FormulaCalVo formulaModel, Map<String, String> dataMap, Map<String, FormulaVo> formulas,
                                       Map<String, String> rformulas, Map<String, String> mformulas) {
        Map<String, String> values = new HashMap<>();
        if (formulaModel != null && formulaModel.getDataMap() != null) {
            values.putAll(formulaModel.getDataMap());
        }
        if (dataMap != null) {
            values.putAll(dataMap);
        }
        calculate(formulas, formulas == null ? null : formulas.keySet(), values, null);
        return values;
    }

    /** Cascade after an edit: the evaluable formulas of the keys in variableKeys, key → new value. */
    public Map<String, String> linkageCal(Map<String, String> variableKeys, Map<String, String> dataMap, FormulaCalVo formulaCalVo,
                                          Map<String, FormulaVo> formulaVoMap, Map<String, String> rformulaMap) {
        Map<String, String> changed = new HashMap<>();
        if (variableKeys == null || variableKeys.isEmpty()) {
            return changed;
        }
        Map<String, String> values = new HashMap<>();
        if (dataMap != null) {
            values.putAll(dataMap);
        }
        calculate(formulaVoMap, variableKeys.keySet(), values, changed);
        return changed;
    }

    private static void calculate(Map<String, FormulaVo> formulas, Set<String> keys, Map<String, String> values, Map<String, String> changed) {
        if (formulas == null || keys == null) {
            return;
        }
        for (int pass = 0; pass <= keys.size(); pass++) {
            boolean again = false;
            for (String key : keys) {
                FormulaVo vo = formulas.get(key);
                String value = vo == null ? null : evaluate(vo.getFormula(), values);
                if (value != null && !value.equals(values.get(key))) {
                    values.put(key, value);
                    again = true;
                }
                if (value != null && changed != null) {
                    changed.put(key, value);
                }
            }
            if (!again) {
                return;
            }
        }
    }

    /** The value of a constant or direct-reference formula, or null when it is neither (or unresolved). */
    static String evaluate(String formula, Map<String, String> values) {
        if (formula == null) {
            return null;
        }
        String text = formula.trim();
        if (NUMBER.matcher(text).matches()) {
            return text;
        }
        List<String> pieces = ParseUtils.parseformula(text);
        if (pieces.size() != 1 || !pieces.get(0).equals(text)) {
            return FormulaExpression.evaluate(text, values);
        }
        Map<String, String> piece = ParseUtils.parseFormulaZKH(text);
        String type = ParseUtils.getType(piece);
        if ("C".equals(type)) {
            return ParseUtils.getValue(piece);
        }
        if ("Q".equals(type) && values != null) {
            return values.get(ParseUtils.getValue(piece));
        }
        return null;
    }
}
