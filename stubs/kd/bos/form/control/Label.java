// Stand-in for the host's Label: only what the project calls, written from its callers.
// A label records the text set on it.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Runtime hook: the text last set, for the form runtime to show. */
    public String getText() {
        return text;
    }
}
