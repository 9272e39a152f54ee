// Stand-in for the host's RichTextEditor: only what the project calls, written from its callers.
// The editor records the text set on it; the form runtime sets the user's text the same way.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public RichTextEditor(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
