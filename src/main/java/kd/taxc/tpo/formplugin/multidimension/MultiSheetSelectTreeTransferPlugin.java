/*
 * Fills a two-tree transfer dialog from JSON that the opening form passes in, and sends both trees
 * back when the dialog returns. The left and right node lists come from the "leftTreeData" and
 * "rightTreeData" arrays inside the "paramData" custom parameter. Moving nodes right deletes them
 * from the cached left root and from the left control. Moving nodes back pulls the chosen right
 * nodes and their descendants and hangs them all directly under the left root. handleReturnData
 * returns a map keyed by tree control id.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tpo.formplugin.TreeTransfer.AbstractTreeTransferPlugin;
import kd.taxc.tpo.formplugin.constant.TreeTransferNode;

import org.apache.commons.collections.CollectionUtils;

/**
 * 页签层级选择 树形穿梭插件
 */
public class MultiSheetSelectTreeTransferPlugin extends AbstractTreeTransferPlugin {

    /**
     * Runs after the base class has built both trees, then hides the left root so its children
     * show as top-level entries.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 隐藏根节点
        TreeView letfTreeView = this.getControl("tree_left");
        letfTreeView.setRootVisible(false);
    }

    @Override
    public List<TreeTransferNode> getLeftTreeData() {
        // There is no fallback here: the opener must supply "paramData" holding a "leftTreeData"
        // JSON array whose items map onto TreeTransferNode.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject paramData = (JSONObject) customParams.get("paramData");
        JSONArray leftTreeJson = (JSONArray) paramData.get("leftTreeData");
        List<TreeTransferNode> leftTreeData = leftTreeJson.toJavaList(TreeTransferNode.class);
        return leftTreeData;
    }

    @Override
    public List<TreeTransferNode> getRightTreeData() {
        // Reads from the same "paramData" object as the left tree, but takes the "rightTreeData"
        // array.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONObject paramData = (JSONObject) customParams.get("paramData");
        JSONArray rightTreeJson = (JSONArray) paramData.get("rightTreeData");
        List<TreeTransferNode> rightTreeData = rightTreeJson.toJavaList(TreeTransferNode.class);
        return rightTreeData;
    }

    @Override
    public String getRightTreeRootNodeName() {
        // Both roots use the same localized caption key, so both sides show the same title.
        return ResManager.loadKDString("页签层级选择","MultiSheetSelectTreeTransferPlugin_0", "taxc-tpo", new Object[0]);
    }

    @Override
    public String getLeftTreeRootNodeName() {
        return ResManager.loadKDString("页签层级选择","MultiSheetSelectTreeTransferPlugin_0", "taxc-tpo", new Object[0]);
    }

    @Override
    public void handleReturnData() {
        // The roots are read from the plugin's cached tree state, which afterGoClick and
        // beforeBackClick keep current through setRoot.
        TreeNode leftRoot = getRoot("tree_left");
        TreeNode rightRoot = getRoot("tree_right");

        List<TreeNode> leftChildList = leftRoot.getChildren();
        // The right side is returned as a one-element list holding the root itself, while the left
        // side returns only the root's children.
        List<TreeNode> rightChildList = new ArrayList<>(1);
        rightChildList.add(rightRoot);
        Map<String, List<TreeNode>> treeData = new HashMap<>(2);
        // A left root without children still yields an empty list, so the parent always receives
        // both keys.
        treeData.put("tree_left", leftChildList != null ? leftChildList : new ArrayList<>(1));
        treeData.put("tree_right", rightChildList);
        this.getView().returnDataToParent(treeData);
    }

    @Override
    public void afterGoClick(List<String> selectIds, String rightCurrId) {
        // A null or empty selection leaves both trees untouched.
        if (CollectionUtils.isEmpty(selectIds)) {
            return;
        }
        TreeView leftTreeView = this.getControl("tree_left");
        TreeNode leftRoot = getRoot("tree_left");
        // Each moved node is first removed from the cached left root, which is then stored back.
        // Only after that are the nodes removed from the visible control, so the model and the
        // view agree.
        for (String selectId : selectIds) {
            leftRoot.deleteChildNode(selectId);
        }
        this.setRoot("tree_left", leftRoot);

        leftTreeView.deleteNodes(selectIds);
    }

    @Override
    public void beforeBackClick(List<String> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }

        TreeNode leftRoot = getRoot("tree_left");
        TreeNode rightRoot = getRoot("tree_right");

        List<TreeNode> deleteNodes = new ArrayList<>(10);
        for (String node : nodes) {
            deleteNodes.add( TreeUtils.getTreeNodeById(rightRoot, node) );
        }
        // Descendants are gathered so that whole subtrees come back. For example, moving node A
        // with children B and C yields the list A, B, C.
        List<TreeNode> allChildrenNodes = TreeUtils.getAllChildrenNodes(deleteNodes);
        deleteNodes.addAll(allChildrenNodes);
        // 移除穿梭框的根节点
        deleteNodes.removeIf(node -> node.getId().equals(rightRoot.getId()));

        // Every node is flattened: its children are cleared and its parent is set to the left
        // root's id. buildChildren therefore attaches all of them as direct children of the left
        // root, so A, B and C end up as siblings.
        for (TreeNode deleteNode : deleteNodes) {
            deleteNode.setChildren(null);
            deleteNode.setParentid(getRoot("tree_left").getId());
        }

        TreeUtils.buildChildren(deleteNodes, leftRoot);

        TreeView leftTreeView = this.getControl("tree_left");
        // The cached model is saved before the control gets the nodes, and the root is expanded so
        // the returned nodes are visible.
        this.setRoot("tree_left", leftRoot);

        leftTreeView.addNodes(deleteNodes);
        leftTreeView.expand(leftRoot.getId());
    }
}
