// Stand-in for the host's ListFilterParameter: the filters a list (or its tree) is opened with,
// reached through ListShowParameter.getListFilterParameter()/getTreeFilterParameter().
// getQFilters() is a mutable list; setFilter sets the one extra filter (a second call replaces it).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {

    private List<QFilter> qFilters = new ArrayList<>();
    private QFilter filter;

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
