// Stand-in for the host's ComboEdit: only what the project calls, written from its callers.
// A combo field editor; it keeps the items it is given.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {

    private final List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    /** Replaces the items offered. */
    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        if (items != null) {
            comboItems.addAll(items);
        }
    }

    /** Runtime hook: the items offered now. */
    public List<ComboItem> getComboItems() {
        return new ArrayList<>(comboItems);
    }
}
