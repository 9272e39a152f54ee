// Stand-in for the host's FilterContainerInitEvent: only what the project calls, written from its callers.
// A list's filter container is being set up: the container is the source; it carries the common
// filter columns and the fast filter columns, which listeners may change in place.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> commonFilterColumns,
            List<FilterColumn> fastFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.fastFilterColumns = fastFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }
}
