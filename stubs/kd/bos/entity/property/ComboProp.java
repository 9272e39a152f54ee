// Stand-in for the host's ComboProp: only what the project calls, written from its callers.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A drop-down field: a text value chosen from fixed items. */
public class ComboProp extends VarcharProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    /** The items in metadata order (live list). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
