// Stand-in for the host's TreeNodeClickListener: only what the project calls, written from its callers.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent evt);
}
