// Stand-in for the host's Control: only what the project calls, written from its callers.
// A control keeps its key and the view it belongs to.
// How the form runtime uses it: it creates each control with new X(key) (every control class has a
// public constructor taking the key) and then calls setView(view) to attach the view that owns it.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {

    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The view this control belongs to, as attached by the form runtime. */
    public IFormView getView() {
        if (view == null) {
            throw new IllegalStateException("Control.getView: control '" + key + "' is not attached to a view");
        }
        return view;
    }

    /** Runtime hook: the form runtime attaches the view that owns this control. */
    public void setView(IFormView view) {
        this.view = view;
    }
}
