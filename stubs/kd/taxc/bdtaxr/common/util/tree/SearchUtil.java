// Stand-in for the base module's SearchUtil: only what the project calls, written from its callers.
// Search in a tree whose root is kept in the page cache under the tree control's key (TreeUtils.build,
// AbstractTreePlugin.setRoot). searchMember finds the nodes whose id or text holds the text (or
// equals it, when exact), ignoring case, and focuses the first; getLeftOrRight steps to the
// previous or next one, going round at either end. The matches are kept in the page cache
// ("_resultlist" as a JSON list of ids, "_resultindex", "_resulttree").
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public final class SearchUtil {
    private static final String RESULT_LIST = "_resultlist";
    private static final String RESULT_INDEX = "_resultindex";
    private static final String RESULT_TREE = "_resulttree";

    private static final String NOT_FOUND = "未找到匹配的节点。";
    private static final String SEARCH_FIRST = "请输入编码或名称后按回车键。";

    private SearchUtil() {
    }

    public static void searchMember(String text, boolean exact, IFormView view, IPageCache pageCache, TreeView treeView,
            String treeKey) {
        TreeNode root = TreeUtils.getCache(pageCache, treeKey, TreeNode.class);
        List<String> ids = new ArrayList<String>();
        String wanted = text == null ? "" : text.trim().toLowerCase();
        if (root != null && !wanted.isEmpty()) {
            collect(root, wanted, exact, ids);
        }
        if (ids.isEmpty()) {
            pageCache.remove(RESULT_LIST);
            pageCache.remove(RESULT_INDEX);
            pageCache.remove(RESULT_TREE);
            view.showTipNotification(NOT_FOUND);
            return;
        }
        pageCache.put(RESULT_LIST, JSON.toJSONString(ids));
        pageCache.put(RESULT_INDEX, "0");
        pageCache.put(RESULT_TREE, treeKey);
        focus(root, ids.get(0), treeView);
    }

    /** key is the button pressed: btns[0] steps back, btns[1] steps forward. */
    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String key, TreeView treeView, String[] btns,
            String treeKey) {
        String list = pageCache.get(RESULT_LIST);
        if (list == null || list.isEmpty() || !treeKey.equals(pageCache.get(RESULT_TREE))) {
            view.showTipNotification(SEARCH_FIRST);
            return;
        }
        List<String> ids = JSON.parseArray(list, String.class);
        if (ids == null || ids.isEmpty()) {
            view.showTipNotification(SEARCH_FIRST);
            return;
        }
        String kept = pageCache.get(RESULT_INDEX);
        int index = kept == null || kept.isEmpty() ? 0 : Integer.parseInt(kept);
        if (btns != null && btns.length > 0 && btns[0].equals(key)) {
            index = (index - 1 + ids.size()) % ids.size();
        } else if (btns != null && btns.length > 1 && btns[1].equals(key)) {
            index = (index + 1) % ids.size();
        } else {
            return;
        }
        pageCache.put(RESULT_INDEX, String.valueOf(index));
        focus(TreeUtils.getCache(pageCache, treeKey, TreeNode.class), ids.get(index), treeView);
    }

    private static void collect(TreeNode node, String wanted, boolean exact, List<String> ids) {
        if (matches(node.getId(), wanted, exact) || matches(node.getText(), wanted, exact)) {
            ids.add(node.getId());
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, wanted, exact, ids);
            }
        }
    }

    private static boolean matches(String value, String wanted, boolean exact) {
        if (value == null) {
            return false;
        }
        String v = value.toLowerCase();
        return exact ? v.equals(wanted) : v.contains(wanted);
    }

    /** Expands the way down to the node and focuses it; answers the node, null when the tree has none. */
    public static TreeNode focus(TreeNode root, String id, TreeView treeView) {
        List<TreeNode> path = new ArrayList<TreeNode>();
        if (!pathTo(root, id, path)) {
            return null;
        }
        for (int i = 0; i < path.size() - 1; i++) {
            treeView.expand(path.get(i).getId());
        }
        TreeNode node = path.get(path.size() - 1);
        treeView.focusNode(node);
        return node;
    }

    private static boolean pathTo(TreeNode node, String id, List<TreeNode> path) {
        if (node == null) {
            return false;
        }
        path.add(node);
        if (id == null ? node.getId() == null : id.equals(node.getId())) {
            return true;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                if (pathTo(child, id, path)) {
                    return true;
                }
            }
        }
        path.remove(path.size() - 1);
        return false;
    }
}
