// Stand-in for the base module's FormulaUtils: only what the project calls, written from its callers.
// Text-level helpers for declaration formulas, whose cell references read {Q[cellKey]} and whose
// sums read sum(...) (MultiDynamicRowCheckFormulaService expands "sum({Q[T#1#C]})" into
// "sum({Q[T#1#C]}, {Q[T#2#C]})").
package kd.taxc.bdtaxr.common.util.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FormulaUtils {
    private static final Pattern SUM_START = Pattern.compile("(?<![A-Za-z0-9_])sum\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern CELL_KEY = Pattern.compile("\\{Q\\[([^\\]]*)\\]\\}");

    private FormulaUtils() {
    }

    /** Whether formula holds a sum(...) call. */
    public static boolean isSumFormula(String formula) {
        return formula != null && SUM_START.matcher(formula).find();
    }

    /** Each sum(...) call in formula, whole (from "sum(" to its matching ")"), in order. */
    public static List<String> getSumFormula(String formula) {
        List<String> result = new ArrayList<String>();
        if (formula == null) {
            return result;
        }
        Matcher m = SUM_START.matcher(formula);
        int from = 0;
        while (from < formula.length() && m.find(from)) {
            int depth = 0;
            int end = -1;
            for (int i = m.end() - 1; i < formula.length(); i++) {
                char c = formula.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                    if (depth == 0) {
                        end = i;
                        break;
                    }
                }
            }
            if (end < 0) {
                break;
            }
            result.add(formula.substring(m.start(), end + 1));
            from = end + 1;
        }
        return result;
    }

    /** The cell keys referenced as {Q[cellKey]} in formula, in order. */
    public static List<String> getMatchKeyList(String formula) {
        List<String> keys = new ArrayList<String>();
        if (formula == null) {
            return keys;
        }
        Matcher m = CELL_KEY.matcher(formula);
        while (m.find()) {
            keys.add(m.group(1));
        }
        return keys;
    }
}
