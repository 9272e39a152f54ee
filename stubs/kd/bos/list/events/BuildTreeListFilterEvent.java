// Stand-in for the host's BuildTreeListFilterEvent: only what the project calls, written from its callers.
// Fired while a tree list builds its tree's filter; the source is the list's TreeListModel.
package kd.bos.list.events;

import java.util.EventObject;

public class BuildTreeListFilterEvent extends EventObject {

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }
}
