// Stand-in for the base module's ParseUtils: only what the project calls, written from its callers.
// Smallest honest formula splitting: a formula's operands that the engine reads are its brace pieces
// "{X[value]}" (braces may nest, "{F[{Q[a#b]}]}" is one piece); operators, numbers and function names
// between pieces are not split out. A piece is read as type X (the letters before the first '[', "" when
// none) and value (the text between that '[' and the last ']', or the piece's inner text when it has
// no brackets).
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParseUtils {

    private static final String TYPE = "type";
    private static final String VALUE = "value";
    private static final String FORMULA = "formula";

    private ParseUtils() {
    }

    /** The top-level brace pieces of the formula, in order (repeats kept); none for null or blank text. */
    public static List<String> parseformula(String formula) {
        List<String> pieces = new ArrayList<>();
        if (formula == null) {
            return pieces;
        }
        int depth = 0;
        int start = -1;
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);
            if (c == '{') {
                if (depth == 0) {
                    start = i;
                }
                depth++;
            } else if (c == '}' && depth > 0) {
                depth--;
                if (depth == 0) {
                    pieces.add(formula.substring(start, i + 1));
                }
            }
        }
        return pieces;
    }

    /** One piece read as {type, value, formula (the piece)}; type is never null. */
    public static Map<String, String> parseFormulaZKH(String piece) {
        Map<String, String> result = new HashMap<>(4);
        String text = piece == null ? "" : piece.trim();
        result.put(FORMULA, text);
        if (text.startsWith("{") && text.endsWith("}") && text.length() >= 2) {
            text = text.substring(1, text.length() - 1);
        }
        int open = text.indexOf('[');
        int close = text.lastIndexOf(']');
        if (open >= 0 && close > open && isLetters(text.substring(0, open))) {
            result.put(TYPE, text.substring(0, open));
            result.put(VALUE, text.substring(open + 1, close));
        } else {
            result.put(TYPE, "");
            result.put(VALUE, text);
        }
        return result;
    }

    public static String getValue(Map<String, String> parsed) {
        return parsed == null ? null : parsed.get(VALUE);
    }

    public static String getType(Map<String, String> parsed) {
        String type = parsed == null ? null : parsed.get(TYPE);
        return type == null ? "" : type;
    }

    private static boolean isLetters(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isLetter(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
