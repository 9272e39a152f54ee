// Stand-in for the host's TableValueSetter: only what the project calls, written from its callers.
// Rows of values for adding entry rows in a batch: the field names, then rows holding one value per
// field in the same order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    public List<String> getFields() {
        return fields;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    /** The number of rows added. */
    public int getCount() {
        return rows.size();
    }

    /** The values of the row at index, in the order of getFields(). */
    public Object[] getRow(int index) {
        return rows.get(index);
    }
}
