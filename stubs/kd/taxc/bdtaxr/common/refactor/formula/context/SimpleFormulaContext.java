// Stand-in for the base module's SimpleFormulaContext: only what the project calls, written from its callers.
// Smallest honest evaluation of sheet formulas (e.g. a sheet's visibility): the literal "true" or "1"
// gives "1", "false" or "0" (or any zero number) gives "0"; a constant or direct cell reference (as CalFormulaContext reads
// them) gives its value read the same way; any other formula gives the default "1" (visible).
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.SheetFormulaVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class SimpleFormulaContext {

    private final Map<String, String> data = new HashMap<>();

    public SimpleFormulaContext(Map<String, String> currentData, Map<String, String> param, Map<String, EntityField> typeMap) {
        if (param != null) {
            data.putAll(param);
        }
        if (currentData != null) {
            data.putAll(currentData);
        }
    }

    public String calculate(SheetFormulaVo formulaVo) {
        String formula = formulaVo == null ? null : formulaVo.getFormula();
        String value = formula == null ? null : formula.trim();
        if (value != null && !isLiteral(value)) {
            value = CalFormulaContext.evaluate(value, data);
        }
        if (value == null) {
            return "1";
        }
        String text = value.trim();
        if ("false".equalsIgnoreCase(text) || "0".equals(text)) {
            return "0";
        }
        try {
            return new BigDecimal(text).signum() == 0 ? "0" : "1";
        } catch (NumberFormatException e) {
            return "1";
        }
    }

    private static boolean isLiteral(String text) {
        return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) || "1".equals(text) || "0".equals(text);
    }
}
