// Stand-in for the host's FilterContainerInitArgs: only what the project calls, written from its callers.
// A list's filter panel being set up, as told to list plugins: the panel's own init event.
package kd.bos.form.events;

import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }
}
