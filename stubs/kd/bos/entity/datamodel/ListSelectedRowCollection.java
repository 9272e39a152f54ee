// Stand-in for the host's ListSelectedRowCollection: only what the project calls, written from its callers.
// The rows selected in a list, in selection order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;

    /** The primary keys of the rows, in order. */
    public Object[] getPrimaryKeyValues() {
        Object[] values = new Object[size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = get(i).getPrimaryKeyValue();
        }
        return values;
    }
}
