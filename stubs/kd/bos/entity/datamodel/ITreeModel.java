// Stand-in for the host's ITreeModel: only what the project calls, written from its callers.
// The tree of a tree list: its root node, the focused node's id, and the filter the list applies
// for that node. The list runtime implements it.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {

    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** The filter the list applies for the focused node. */
    QFilter getListFilter();
}
