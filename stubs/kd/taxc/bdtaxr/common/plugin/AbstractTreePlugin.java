// Stand-in for the base module's AbstractTreePlugin: only what the project calls, written from its callers.
// A form-plugin base for forms with tree controls (extended by the project's tree-transfer dialog).
// - Each tree's root is kept in the page cache as JSON under the tree control's key (so getRoot
//   hands out a fresh copy; change it and setRoot it back). SearchUtil finds it there too.
// - The node last clicked in a tree is that tree's current node (page cache "<key>_currentnodeid";
//   before any click, the tree's focused node).
// - addEnterListener wires each tree's search box "searchap_<key>" to SearchUtil; click handles
//   the buttons "searchbefore_<key>" / "searchnext_<key>" (previous / next match).
// - addTreeNodeDragListener records the trees whose nodes may be dragged; the stand-in host raises
//   no drag events, so nothing more happens for them.
package kd.taxc.bdtaxr.common.plugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;

public abstract class AbstractTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {
    private static final String SEARCH_PREFIX = "searchap_";
    private static final String SEARCH_BEFORE_PREFIX = "searchbefore_";
    private static final String SEARCH_NEXT_PREFIX = "searchnext_";
    private static final String CURRENT_NODE_SUFFIX = "_currentnodeid";
    private static final String EMPTY_SEARCH = "请输入编码或名称后按回车键。";

    private final Set<String> dragTreeKeys = new LinkedHashSet<String>();

    /** The root of the tree shown by control key (a copy read from the page cache); null when none was set. */
    public TreeNode getRoot(String key) {
        return TreeUtils.getCache(getPageCache(), key, TreeNode.class);
    }

    /** Keeps root as the root of the tree shown by control key. */
    public void setRoot(String key, TreeNode root) {
        TreeUtils.putCache(getPageCache(), key, root);
    }

    /** Adds node under the node parentId of tree key: in the kept root and in the tree control. */
    public void addNode(String key, String parentId, TreeNode node) {
        node.setParentid(parentId);
        TreeNode root = getRoot(key);
        TreeNode parent = TreeUtils.getTreeNodeById(root, parentId);
        if (parent != null) {
            parent.addChild(node);
            setRoot(key, root);
        }
        TreeView treeView = getControl(key);
        treeView.addNode(node);
    }

    /**
     * Shows nodes (a flat list linked by parent id) in tree key: the first node without a parent in
     * the list becomes the kept root; the control is cleared first.
     */
    public void bind(String key, List<TreeNode> nodes) {
        List<TreeNode> tops = kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils.buildWithChildren(nodes);
        TreeView treeView = getControl(key);
        treeView.deleteAllNodes();
        if (tops.isEmpty()) {
            return;
        }
        setRoot(key, tops.get(0));
        for (TreeNode top : tops) {
            treeView.addNode(top);
        }
    }

    /** The id of the node last clicked in tree key, else of its focused node; null when neither. */
    public String getCurrentNodeId(String key) {
        String id = getPageCache().get(key + CURRENT_NODE_SUFFIX);
        if (id != null) {
            return id;
        }
        TreeView treeView = getControl(key);
        Map<String, Object> focus = treeView == null ? null : treeView.getTreeState().getFocusNode();
        return focus == null || focus.get("id") == null ? null : String.valueOf(focus.get("id"));
    }

    /** Expands node nodeId of tree key. */
    public void expand(String key, String nodeId) {
        TreeView treeView = getControl(key);
        treeView.expand(nodeId);
    }

    /** Makes the search box "searchap_<key>" of each tree search that tree (SearchUtil). */
    public void addEnterListener(String[] treeKeys) {
        if (treeKeys == null) {
            return;
        }
        for (final String treeKey : treeKeys) {
            Control control = getControl(SEARCH_PREFIX + treeKey);
            if (!(control instanceof Search)) {
                continue;
            }
            ((Search) control).addEnterListener(new SearchEnterListener() {
                @Override
                public void search(SearchEnterEvent evt) {
                    String text = evt.getText();
                    if (text == null || text.trim().isEmpty()) {
                        getView().showTipNotification(EMPTY_SEARCH);
                        return;
                    }
                    TreeView treeView = getControl(treeKey);
                    SearchUtil.searchMember(text.toLowerCase().trim(), false, getView(), getPageCache(), treeView, treeKey);
                }
            });
        }
    }

    /** Records the trees whose nodes may be dragged (the stand-in host raises no drag events). */
    public void addTreeNodeDragListener(String[] treeKeys) {
        if (treeKeys != null) {
            Collections.addAll(dragTreeKeys, treeKeys);
        }
    }

    /** The buttons "searchbefore_<key>" / "searchnext_<key>" step through the matches of tree key. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String treeKey = null;
        if (key.startsWith(SEARCH_BEFORE_PREFIX)) {
            treeKey = key.substring(SEARCH_BEFORE_PREFIX.length());
        } else if (key.startsWith(SEARCH_NEXT_PREFIX)) {
            treeKey = key.substring(SEARCH_NEXT_PREFIX.length());
        }
        if (treeKey == null) {
            return;
        }
        TreeView treeView = getControl(treeKey);
        SearchUtil.getLeftOrRight(getPageCache(), getView(), key, treeView,
                new String[]{SEARCH_BEFORE_PREFIX + treeKey, SEARCH_NEXT_PREFIX + treeKey}, treeKey);
    }

    /** Records the clicked node as the current node of its tree. */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object source = evt.getSource();
        if (source instanceof Control && evt.getNodeId() != null) {
            getPageCache().put(((Control) source).getKey() + CURRENT_NODE_SUFFIX, String.valueOf(evt.getNodeId()));
        }
    }

    /** The checked ids are kept by the tree control itself; nothing more to do. */
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    }

}
