// Stand-in for the host's TabSelectEvent: only what the project calls, written from its callers.
// A tab page was selected: the Tab control is the source, tabKey the selected page.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {

    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    public String getTabKey() {
        return tabKey;
    }
}
