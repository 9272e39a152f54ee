// Stand-in for the host's TreeNodeCheckEvent: only what the project calls, written from its callers.
// A tree node was checked or unchecked: the TreeView is the source; the tree's state already holds
// the checked ids when the event is raised.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source, parentNodeId, nodeId);
    }
}
