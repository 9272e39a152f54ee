// Stand-in for the host's TreeView: only what the project calls, written from its callers.
// The tree view keeps the nodes it is given (a flat record per node id: parent id and text, taken
// when the node is added, children included), which nodes are expanded, whether the root is
// shown, and in its TreeState the focused, selected and checked node ids. Node maps handed out by
// the state carry "id", "parentid", "text" and "isParent" (true when the view holds children of
// the node).
// treeNodeClick(parentId, nodeId) fires the click listeners at once, as the host's server-side
// click does. Runtime hooks: the form runtime records a user's focus, selection and checks through
// getTreeState().setFocusNodeId / setSelectedNodeIds / setCheckedNodeIds, then fires
// getTreeNodeClickListeners() (or calls treeNodeClick) and getTreeNodeCheckListeners() with
// new TreeNodeCheckEvent(tree, parentId, nodeId); getNodes(), getExpandedNodeIds() and
// isRootVisible() let it show the tree.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {

    /** One node as the view shows it. */
    private static final class NodeRecord {
        private final String id;
        private final String parentId;
        private String text;

        private NodeRecord(String id, String parentId, String text) {
            this.id = id;
            this.parentId = parentId;
            this.text = text;
        }
    }

    private final Map<String, NodeRecord> nodes = new LinkedHashMap<>();
    private final Set<String> expandedNodeIds = new LinkedHashSet<>();
    private boolean rootVisible = true;
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** Runtime hook: the listeners to call with treeNodeClick(TreeNodeEvent). */
    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return Collections.unmodifiableList(clickListeners);
    }

    /** Runtime hook: the listeners to call with treeNodeCheck(TreeNodeCheckEvent). */
    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return Collections.unmodifiableList(checkListeners);
    }

    /** Adds the node, with its children, under the parent its parent id names. */
    public void addNode(TreeNode node) {
        put(node, node.getParentid());
    }

    public void addNodes(List<TreeNode> nodeList) {
        for (TreeNode node : nodeList) {
            addNode(node);
        }
    }

    /** Removes every node and clears the expanded, focused, selected and checked ids. */
    public void deleteAllNodes() {
        nodes.clear();
        expandedNodeIds.clear();
        treeState.focusNodeId = null;
        treeState.selectedNodeIds.clear();
        treeState.checkedNodeIds.clear();
    }

    /** Removes the nodes with these ids and everything under them. */
    public void deleteNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            if (nodes.containsKey(id)) {
                for (String removed : subtreeIds(id)) {
                    nodes.remove(removed);
                }
            }
        }
        dropMissingFromState();
    }

    /**
     * Takes the node's new text; when the node carries children they replace the ones shown under
     * it. A node the view does not hold is not added.
     */
    public void updateNode(TreeNode node) {
        NodeRecord record = nodes.get(node.getId());
        if (record == null) {
            return;
        }
        record.text = node.getText();
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            List<String> old = subtreeIds(record.id);
            old.remove(record.id);
            for (String id : old) {
                nodes.remove(id);
            }
            for (TreeNode child : children) {
                put(child, record.id);
            }
            dropMissingFromState();
        }
    }

    /** Focuses and selects the node. A node the view does not hold is not focused. */
    public void focusNode(TreeNode node) {
        String id = node.getId();
        if (!nodes.containsKey(id)) {
            return;
        }
        treeState.focusNodeId = id;
        treeState.selectedNodeIds.clear();
        treeState.selectedNodeIds.add(id);
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.checkedNodeIds.removeAll(nodeIds);
    }

    /** Clicks the node: every click listener gets a TreeNodeEvent with these ids. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(clickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Runtime hook: every node the view holds, as a node map, in the order they were added. */
    public List<Map<String, Object>> getNodes() {
        List<Map<String, Object>> list = new ArrayList<>(nodes.size());
        for (String id : nodes.keySet()) {
            list.add(nodeMap(id));
        }
        return list;
    }

    /** Runtime hook: the ids of the expanded nodes. */
    public List<String> getExpandedNodeIds() {
        return new ArrayList<>(expandedNodeIds);
    }

    /** Runtime hook: whether the root node is shown. */
    public boolean isRootVisible() {
        return rootVisible;
    }

    private void put(TreeNode node, String parentId) {
        String id = node.getId();
        nodes.put(id, new NodeRecord(id, parentId, node.getText()));
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                if (child != null) { // a null child is no node
                    put(child, id);
                }
            }
        }
    }

    /** The id and the ids of all nodes under it. */
    private List<String> subtreeIds(String rootId) {
        List<String> ids = new ArrayList<>();
        ids.add(rootId);
        for (int i = 0; i < ids.size(); i++) {
            String parent = ids.get(i);
            for (NodeRecord record : nodes.values()) {
                if (parent.equals(record.parentId) && !ids.contains(record.id)) {
                    ids.add(record.id);
                }
            }
        }
        return ids;
    }

    private void dropMissingFromState() {
        if (treeState.focusNodeId != null && !nodes.containsKey(treeState.focusNodeId)) {
            treeState.focusNodeId = null;
        }
        treeState.selectedNodeIds.retainAll(nodes.keySet());
        treeState.checkedNodeIds.retainAll(nodes.keySet());
        expandedNodeIds.retainAll(nodes.keySet());
    }

    private Map<String, Object> nodeMap(String id) {
        NodeRecord record = nodes.get(id);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", record.id);
        map.put("parentid", record.parentId);
        map.put("text", record.text);
        boolean isParent = false;
        for (NodeRecord other : nodes.values()) {
            if (id.equals(other.parentId)) {
                isParent = true;
                break;
            }
        }
        map.put("isParent", isParent);
        return map;
    }

    private List<Map<String, Object>> nodeMaps(List<String> ids) {
        List<Map<String, Object>> list = new ArrayList<>(ids.size());
        for (String id : ids) {
            list.add(nodeMap(id));
        }
        return list;
    }

    private void checkHeld(String id) {
        if (!nodes.containsKey(id)) {
            throw new IllegalArgumentException("TreeView '" + getKey() + "' holds no node with id " + id);
        }
    }

    /** The focused, selected and checked nodes of the tree. Lists handed out are copies. */
    public class TreeState {

        private String focusNodeId;
        private final List<String> selectedNodeIds = new ArrayList<>();
        private final List<String> checkedNodeIds = new ArrayList<>();

        /** The focused node as a node map, or null while no node has the focus. */
        public Map<String, Object> getFocusNode() {
            return focusNodeId == null ? null : nodeMap(focusNodeId);
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selectedNodeIds);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return nodeMaps(selectedNodeIds);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            return nodeMaps(checkedNodeIds);
        }

        /** Runtime hook: the user put the focus on this node (null: on none). */
        public void setFocusNodeId(String nodeId) {
            if (nodeId != null) {
                checkHeld(nodeId);
            }
            focusNodeId = nodeId;
        }

        /** Runtime hook: the user selected these nodes. */
        public void setSelectedNodeIds(List<String> nodeIds) {
            for (String id : nodeIds) {
                checkHeld(id);
            }
            selectedNodeIds.clear();
            addDistinct(selectedNodeIds, nodeIds);
        }

        /** Runtime hook: these nodes are checked now. */
        public void setCheckedNodeIds(List<String> nodeIds) {
            for (String id : nodeIds) {
                checkHeld(id);
            }
            checkedNodeIds.clear();
            addDistinct(checkedNodeIds, nodeIds);
        }

        private void addDistinct(List<String> target, List<String> ids) {
            for (String id : ids) {
                if (!target.contains(id)) {
                    target.add(id);
                }
            }
        }
    }
}
