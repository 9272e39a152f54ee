// Stand-in for the base module's TreeUtils (tctb.common.util): only what the project calls, written from its callers.
// The same tree and page-cache rules as kd.taxc.bdtaxr.common.util.tree.TreeUtils, plus
// buildWithChildren (flat list -> nested) and checkNode/checkFirstNode, which select a node the
// way a user's click does (focus it and raise the tree's node click).
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public final class TreeUtils {
    private TreeUtils() {
    }

    /**
     * Hangs each node under the node whose id equals its parent id (in place, in list order) and
     * answers the nodes that have no parent in the list.
     */
    public static List<TreeNode> buildWithChildren(List<TreeNode> nodes) {
        List<TreeNode> tops = new ArrayList<TreeNode>();
        if (nodes == null) {
            return tops;
        }
        java.util.Map<String, TreeNode> byId = new java.util.LinkedHashMap<String, TreeNode>();
        for (TreeNode node : nodes) {
            if (node != null && node.getId() != null && !byId.containsKey(node.getId())) {
                byId.put(node.getId(), node);
            }
        }
        for (TreeNode node : nodes) {
            if (node == null) {
                continue;
            }
            TreeNode parent = node.getParentid() == null ? null : byId.get(node.getParentid());
            if (parent != null && parent != node) {
                parent.addChild(node);
            } else {
                tops.add(node);
            }
        }
        return tops;
    }

    /** As kd.taxc.bdtaxr.common.util.tree.TreeUtils.build. */
    public static TreeNode build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean expandAll) {
        return kd.taxc.bdtaxr.common.util.tree.TreeUtils.build(treeView, nodes, pageCache, expandAll);
    }

    /**
     * Selects the node with this id in the tree kept under the control's key: expands the way to
     * it, focuses it and raises the tree's node click. Nothing happens when the node is not there.
     */
    public static void checkNode(IPageCache pageCache, TreeView treeView, String nodeId) {
        TreeNode root = getCache(pageCache, treeView.getKey(), TreeNode.class);
        TreeNode node = kd.taxc.bdtaxr.common.util.tree.SearchUtil.focus(root, nodeId, treeView);
        if (node == null) {
            return;
        }
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    /** Selects (as checkNode) the first leaf of the tree kept under the control's key, depth first. */
    public static void checkFirstNode(IPageCache pageCache, TreeView treeView) {
        TreeNode root = getCache(pageCache, treeView.getKey(), TreeNode.class);
        if (root == null || root.getChildren() == null || root.getChildren().isEmpty()) {
            return;
        }
        TreeNode node = root.getChildren().get(0);
        while (node.getChildren() != null && !node.getChildren().isEmpty()) {
            node = node.getChildren().get(0);
        }
        checkNode(pageCache, treeView, node.getId());
    }

    public static void expandAll(TreeView treeView, TreeNode root) {
        kd.taxc.bdtaxr.common.util.tree.TreeUtils.expandAll(treeView, root);
    }

    public static void putCache(IPageCache pageCache, String key, Object value) {
        kd.taxc.bdtaxr.common.util.tree.TreeUtils.putCache(pageCache, key, value);
    }

    public static <T> T getCache(IPageCache pageCache, String key, Class<T> clazz) {
        return kd.taxc.bdtaxr.common.util.tree.TreeUtils.getCache(pageCache, key, clazz);
    }

}
