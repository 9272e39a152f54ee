// Stand-in for the host's TreeNodeCheckListener: only what the project calls, written from its callers.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
