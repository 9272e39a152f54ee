// Stand-in for the host's FilterObject: what FilterBuilder builds; getFilter() is the filter's text.
package kd.bos.entity.filter;

public class FilterObject {

    private final String filter;

    public FilterObject(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
