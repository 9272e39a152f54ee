// Stand-in for the host's Button: only what the project calls, written from its callers.
// A button keeps its click listeners; the form runtime fires them when the button is clicked.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Button(String key) {
        super(key);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** Runtime hook: the listeners to call with click(new EventObject(button)). */
    public List<ClickListener> getClickListeners() {
        return Collections.unmodifiableList(clickListeners);
    }
}
