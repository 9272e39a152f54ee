// Stand-in for the host's FilterCondition: only what the project calls, written from its callers.
// A filter as the user built it in a filter grid: its rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private final List<SimpleFilterRow> filterRow = new ArrayList<>();

    /** The rows (mutable). */
    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }
}
