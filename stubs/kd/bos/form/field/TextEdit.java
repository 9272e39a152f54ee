// Stand-in for the host's TextEdit: only what the project calls, written from its callers.
// A text field editor; it keeps its click and focus listeners for the form runtime to fire.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.InputFocusListener;

public class TextEdit extends FieldEdit {

    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<InputFocusListener> inputFocusListeners = new ArrayList<>();

    public TextEdit(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addInputFocusListener(InputFocusListener listener) {
        inputFocusListeners.add(listener);
    }

    /** Runtime hook: the listeners to call with click(new EventObject(edit)). */
    public List<ClickListener> getClickListeners() {
        return Collections.unmodifiableList(clickListeners);
    }

    /** Runtime hook: the listeners to call with inputFocus(new FireFocusEvent(edit)). */
    public List<InputFocusListener> getInputFocusListeners() {
        return Collections.unmodifiableList(inputFocusListeners);
    }
}
