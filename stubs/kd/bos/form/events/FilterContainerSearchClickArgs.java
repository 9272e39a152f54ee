// Stand-in for the host's FilterContainerSearchClickArgs: only what the project calls, written from its callers.
// A search started from a list's filter panel (the panel is the source).
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
