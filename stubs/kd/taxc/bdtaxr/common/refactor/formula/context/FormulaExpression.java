// The base-module replacement's own small formula evaluator (no counterpart of its own in the host
// API): what the formula contexts use to evaluate a formula text. It reads numbers, the brace pieces
// "{Q[cellKey]}" (a cell's value; a blank cell counts as 0) and "{C[value]}" (a constant), the
// operators + - * /, parentheses, the function sum(a, b, ...) (the total of its arguments, as the
// dynamic-row formulas are expanded), the comparisons > < >= <= = == != <> and the logic && ||. A
// formula with any other piece (parameters, rules, other functions) or a cell that is absent is not
// evaluated: the answer is null and the caller keeps what it had.
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;

final class FormulaExpression {
    private final String text;
    private final Map<String, String> values;
    private int pos;

    private FormulaExpression(String text, Map<String, String> values) {
        this.text = text;
        this.values = values;
    }

    /** The formula's value: a number as plain text, "true" / "false" for a comparison; null when not evaluable. */
    static String evaluate(String formula, Map<String, String> values) {
        if (formula == null || formula.trim().isEmpty()) {
            return null;
        }
        FormulaExpression e = new FormulaExpression(formula, values);
        try {
            Object v = e.or();
            e.skipBlanks();
            if (e.pos != e.text.length()) {
                return null;
            }
            if (v instanceof BigDecimal) {
                BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
                return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
            }
            return String.valueOf(v);
        } catch (NotEvaluable | ArithmeticException ex) {
            return null;
        }
    }

    private static final class NotEvaluable extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private Object or() {
        Object left = and();
        while (take("||")) {
            boolean right = bool(and());
            left = bool(left) || right;
        }
        return left;
    }

    private Object and() {
        Object left = comparison();
        while (take("&&")) {
            boolean right = bool(comparison());
            left = bool(left) && right;
        }
        return left;
    }

    private Object comparison() {
        Object left = sum();
        String[] ops = {">=", "<=", "!=", "<>", "==", ">", "<", "="};
        for (String op : ops) {
            if (take(op)) {
                Object right = sum();
                int c = left instanceof BigDecimal && right instanceof BigDecimal
                        ? ((BigDecimal) left).compareTo((BigDecimal) right)
                        : String.valueOf(left).compareTo(String.valueOf(right));
                switch (op) {
                    case ">=":
                        return c >= 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case "<":
                        return c < 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    default:
                        return c == 0;
                }
            }
        }
        return left;
    }

    private Object sum() {
        Object left = product();
        while (true) {
            if (take("+")) {
                left = number(left).add(number(product()));
            } else if (take("-")) {
                left = number(left).subtract(number(product()));
            } else {
                return left;
            }
        }
    }

    private Object product() {
        Object left = unary();
        while (true) {
            if (take("*")) {
                left = number(left).multiply(number(unary()));
            } else if (take("/")) {
                left = number(left).divide(number(unary()), MathContext.DECIMAL64);
            } else {
                return left;
            }
        }
    }

    private Object unary() {
        if (take("-")) {
            return number(unary()).negate();
        }
        if (take("+")) {
            return number(unary());
        }
        return primary();
    }

    private Object primary() {
        skipBlanks();
        if (take("(")) {
            Object v = or();
            if (!take(")")) {
                throw new NotEvaluable();
            }
            return v;
        }
        if (pos < text.length() && text.charAt(pos) == '{') {
            return piece();
        }
        if (text.regionMatches(true, pos, "sum(", 0, 4)) {
            pos += 4;
            BigDecimal total = number(or());
            while (take(",")) {
                total = total.add(number(or()));
            }
            if (!take(")")) {
                throw new NotEvaluable();
            }
            return total;
        }
        int start = pos;
        while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new NotEvaluable();
        }
        return new BigDecimal(text.substring(start, pos));
    }

    /** A brace piece: {Q[cell]} or {C[constant]}; anything else is not evaluable here. */
    private Object piece() {
        String piece = ParseUtils.parseformula(text.substring(pos)).get(0);
        pos += piece.length();
        Map<String, String> parsed = ParseUtils.parseFormulaZKH(piece);
        String type = ParseUtils.getType(parsed);
        String value;
        if ("C".equals(type)) {
            value = ParseUtils.getValue(parsed);
        } else if ("Q".equals(type) && values != null && values.containsKey(ParseUtils.getValue(parsed))) {
            value = values.get(ParseUtils.getValue(parsed));
        } else {
            throw new NotEvaluable();
        }
        if (value == null || value.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        throw new NotEvaluable();
    }

    private static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        throw new NotEvaluable();
    }

    private boolean take(String token) {
        skipBlanks();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    private void skipBlanks() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}
