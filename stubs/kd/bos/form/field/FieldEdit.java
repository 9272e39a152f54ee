// Stand-in for the host's FieldEdit: only what the project calls, written from its callers.
// The editor of one field. Its field key is its control key. It records whether input is required
// and the visibility set on it (by key).
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;
    private final Map<String, Boolean> visibility = new LinkedHashMap<>();

    public FieldEdit(String key) {
        super(key);
    }

    /** The key of the field the editor is bound to. */
    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Runtime hook: whether the field must be filled. */
    public boolean isMustInput() {
        return mustInput;
    }

    /** Records the visibility given for the key. */
    public void setVisible(String key, boolean visible) {
        visibility.put(key, visible);
    }

    /** Runtime hook: the visibility last set for the key, or null when none was set. */
    public Boolean getVisible(String key) {
        return visibility.get(key);
    }
}
