// Stand-in for the host's FormulaEditHelper: only what the project calls, written from its callers.
// Edits a formula text field at its caret. The caret of each field is recorded per view: it is
// where setCursorIndex put it; for a field whose caret was never set it stands after the field's
// text, where typing the text left it. The button key the callers pass names the control whose
// click carried the caret in the host; the recorded caret does not need it.
// insertExpression puts the expression at the caret and moves the caret after it;
// backSpaceExpression deletes the one character before the caret.
package kd.bos.designer.botp;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    private static final Map<IFormView, Map<String, Integer>> CARETS = new WeakHashMap<>();

    private FormulaEditHelper() {
    }

    public static int getCursorIndex(IFormView view, String btnKey, String fieldKey) {
        synchronized (CARETS) {
            Map<String, Integer> carets = CARETS.get(view);
            Integer caret = carets == null ? null : carets.get(fieldKey);
            return caret != null ? caret : text(view, fieldKey).length();
        }
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        synchronized (CARETS) {
            Map<String, Integer> carets = CARETS.get(view);
            if (carets == null) {
                carets = new HashMap<>();
                CARETS.put(view, carets);
            }
            carets.put(fieldKey, index);
        }
    }

    public static void insertExpression(IFormView view, String btnKey, String fieldKey, String expression) {
        String text = text(view, fieldKey);
        int caret = clamp(getCursorIndex(view, btnKey, fieldKey), text.length());
        view.getModel().setValue(fieldKey, text.substring(0, caret) + expression + text.substring(caret));
        setCursorIndex(view, fieldKey, caret + expression.length());
    }

    public static void backSpaceExpression(IFormView view, String btnKey, String fieldKey) {
        String text = text(view, fieldKey);
        int caret = clamp(getCursorIndex(view, btnKey, fieldKey), text.length());
        if (caret == 0) {
            return;
        }
        view.getModel().setValue(fieldKey, text.substring(0, caret - 1) + text.substring(caret));
        setCursorIndex(view, fieldKey, caret - 1);
    }

    private static String text(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    private static int clamp(int caret, int length) {
        return Math.max(0, Math.min(caret, length));
    }
}
