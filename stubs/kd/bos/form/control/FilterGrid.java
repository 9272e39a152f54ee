// Stand-in for the host's FilterGrid: only what the project calls, written from its callers.
// The grid keeps the entity it filters, its filter columns (maps as the callers build them) and, in
// its FilterGridState, the filter condition it shows. It starts with an empty condition; SetValue
// (called by plugins, and by the form runtime with the user's condition) replaces it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {

    private final FilterGridState filterGridState = new FilterGridState();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private String entityNumber;

    public FilterGrid(String key) {
        super(key);
    }

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    /** The filter columns last set, as given. */
    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** Runtime hook: the entity whose fields the grid filters. */
    public String getEntityNumber() {
        return entityNumber;
    }

    /** Shows the given condition: it becomes the grid state's condition. */
    public void SetValue(FilterCondition filterCondition) {
        filterGridState.filterCondition = filterCondition;
    }

    /** The state of the grid: the filter condition it holds. */
    public static class FilterGridState {

        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
