// Stand-in for the host's Row: only what the project calls, written from its callers.
package kd.bos.algo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** One row of a DataSet: values by column name (a name matches regardless of case). */
public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    /** The value of the column; IllegalArgumentException when the DataSet has no such column. */
    public Object get(String column) {
        int i = columns.indexOf(column);
        if (i < 0) {
            for (int k = 0; k < columns.size(); k++) {
                if (columns.get(k).equalsIgnoreCase(column)) {
                    i = k;
                    break;
                }
            }
        }
        if (i < 0) {
            throw new IllegalArgumentException("no column " + column + " in " + columns);
        }
        return values[i];
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : DynamicObject.toLong(v);
    }

    public String getString(String column) {
        return DynamicObject.toStr(get(column));
    }
}
