// Stand-in for the host's FilterContainer: only what the project calls, written from its callers.
// A list's filter panel. Runtime hook: the list runtime fires the init listeners it keeps in
// filterContainerInitListeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitListener;

public class FilterContainer extends Control {

    protected final List<FilterContainerInitListener> filterContainerInitListeners = new ArrayList<>();

    public FilterContainer(String key) {
        super(key);
    }

    public void addFilterContainerInitListener(FilterContainerInitListener listener) {
        filterContainerInitListeners.add(listener);
    }

    /** Runtime hook: the init listeners added. */
    public List<FilterContainerInitListener> hostInitListeners() {
        return filterContainerInitListeners;
    }
}
