// Stand-in for the host's TreeListModel: only what the project calls, written from its callers.
// A tree list's tree model: its root, the focused node id, the tree's filters and query params
// (both mutable); the list filter is the tree's filters taken together.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {

    private TreeNode root;
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** The list's filter from the tree: the tree's filters and-ed together; null when there are none. */
    @Override
    public QFilter getListFilter() {
        QFilter all = null;
        for (QFilter f : treeFilter) {
            all = all == null ? f.copy() : all.and(f);
        }
        return all;
    }
}
