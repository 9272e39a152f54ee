// Stand-in for the base module's TreeUtils (util.tree): only what the project calls, written from its callers.
// Trees of kd.bos.entity.tree.TreeNode, and values kept in the page cache as JSON:
// - putCache writes text as it is and anything else as JSON; getCache reads the text back as the
//   asked type (so a Long put reads back as "123" when String is asked, and "123" reads as a Long).
// - build links a flat node list by parent id under one root, shows it in the tree control and
//   keeps the root in the page cache under the control's key (where getCache/SearchUtil find it).
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public final class TreeUtils {
    /** The text of a root that build makes over several top-level nodes. */
    private static final String ROOT_TEXT = "全部";

    private TreeUtils() {
    }

    /** The node with this id: root itself or the first below it (depth first); null when none. */
    public static TreeNode getTreeNodeById(TreeNode root, String id) {
        if (root == null) {
            return null;
        }
        if (id == null ? root.getId() == null : id.equals(root.getId())) {
            return root;
        }
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                TreeNode found = getTreeNodeById(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every node below the given nodes (depth first), the given nodes themselves excluded. */
    public static List<TreeNode> getAllChildrenNodes(List<TreeNode> nodes) {
        List<TreeNode> result = new ArrayList<TreeNode>();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                if (node != null && node.getChildren() != null) {
                    for (TreeNode child : node.getChildren()) {
                        result.add(child);
                        result.addAll(getAllChildrenNodes(java.util.Collections.singletonList(child)));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hangs each node under the node its parent id names, looked up in root's tree and then among
     * the given nodes; a node whose parent is found nowhere goes under root.
     */
    public static void buildChildren(List<TreeNode> nodes, TreeNode root) {
        if (nodes == null || root == null) {
            return;
        }
        Map<String, TreeNode> given = new LinkedHashMap<String, TreeNode>();
        for (TreeNode node : nodes) {
            if (node != null && !given.containsKey(node.getId())) {
                given.put(node.getId(), node);
            }
        }
        for (TreeNode node : nodes) {
            if (node == null) {
                continue;
            }
            TreeNode parent = getTreeNodeById(root, node.getParentid());
            if (parent == null) {
                parent = given.get(node.getParentid());
            }
            if (parent == null || parent == node) {
                parent = root;
                node.setParentid(root.getId());
            }
            parent.addChild(node);
        }
    }

    /** Expands every node of root's tree that has children (root included). */
    public static void expandAll(TreeView treeView, TreeNode root) {
        if (treeView == null || root == null) {
            return;
        }
        if (root.getChildren() != null && !root.getChildren().isEmpty()) {
            treeView.expand(root.getId());
            for (TreeNode child : root.getChildren()) {
                expandAll(treeView, child);
            }
        }
    }

    /**
     * Links nodes by parent id (in place) and shows them in treeView under one root: the only
     * top-level node, or else a new root "全部" whose id is the parent id the top-level nodes share
     * ("" when they share none). The root is kept in the page cache under the control's key and
     * shown expanded; expandAll expands the whole tree. Returns the root.
     */
    public static TreeNode build(TreeView treeView, List<TreeNode> nodes, IPageCache pageCache, boolean expandAll) {
        List<TreeNode> tops = kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.buildWithChildren(nodes);
        TreeNode root;
        if (tops.size() == 1) {
            root = tops.get(0);
        } else {
            String rootId = null;
            boolean shared = true;
            for (TreeNode top : tops) {
                if (rootId == null) {
                    rootId = top.getParentid();
                } else if (!rootId.equals(top.getParentid())) {
                    shared = false;
                }
            }
            root = new TreeNode();
            root.setId(shared && rootId != null ? rootId : "");
            root.setParentid("");
            root.setText(ROOT_TEXT);
            root.setChildren(new ArrayList<TreeNode>(tops));
        }
        root.setIsOpened(true);
        if (treeView != null) {
            treeView.addNode(root);
            treeView.expand(root.getId());
            if (expandAll) {
                expandAll(treeView, root);
            }
            if (pageCache != null) {
                putCache(pageCache, treeView.getKey(), root);
            }
        }
        return root;
    }

    /** Puts value under key: text as it is, anything else as JSON; null removes the key. */
    public static void putCache(IPageCache pageCache, String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else if (value instanceof String) {
            pageCache.put(key, (String) value);
        } else {
            pageCache.put(key, JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect));
        }
    }

    /** The value under key read as clazz (String gives the text as kept); null when none. */
    @SuppressWarnings("unchecked")
    public static <T> T getCache(IPageCache pageCache, String key, Class<T> clazz) {
        String text = pageCache.get(key);
        if (text == null) {
            return null;
        }
        if (clazz == String.class || clazz == Object.class) {
            return (T) text;
        }
        return JSON.parseObject(text, clazz);
    }
}
