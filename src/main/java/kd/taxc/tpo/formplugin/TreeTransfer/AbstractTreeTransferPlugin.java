/*
 * Runs a two-tree transfer dialog in which the left tree holds source nodes and the right tree
 * holds the target structure being built. On new data, node lists supplied by subclasses are
 * turned into TreeNodes and loaded under a synthetic root with id "-1" in each tree, and then both
 * trees are expanded. The go button copies the selected left nodes under the current right node,
 * and the back button removes the selected right nodes. After each change the updated right root
 * is stored again with setRoot. The OK button runs validate, then handleReturnData, and then
 * closes the view, with overridable hooks around each step.
 */
package kd.taxc.tpo.formplugin.TreeTransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.plugin.AbstractTreePlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.tpo.formplugin.constant.TreeTransferNode;

/**
 * Subclasses must supply both trees' data and handleReturnData. Every other hook has a default
 * that either accepts the action or does nothing.
 */
public abstract class AbstractTreeTransferPlugin extends AbstractTreePlugin {
    private static Log logger = LogFactory.getLog(AbstractTreeTransferPlugin.class);

    private final static String BTN_GO="btngo";
    private final static String BTN_BACK="btnback";
    public final static String BTN_ON="btnok";

    @Override
    public void initialize() {
        // The right tree listens for clicks, which set the current node that goClick later uses as
        // the parent. The left tree listens for checks, and both trees accept drags.
        TreeView treeControl = (TreeView) this.getView().getControl("tree_right");
        treeControl.addTreeNodeClickListener(this);
        TreeView treeLeftControl =  (TreeView) this.getView().getControl("tree_left");
        treeLeftControl.addTreeNodeCheckListener(this);
        addTreeNodeDragListener(new String[]{"tree_right","tree_left"});
    }

    @Override
    public void registerListener(EventObject e) {
        // Enter listeners drive tree search, and the searchbefore_/searchnext_ buttons are passed
        // on to the base class in click.
        super.addEnterListener(new String[] {"tree_left","tree_right"});
        addClickListeners(new String[]{BTN_GO,BTN_BACK,BTN_ON});
        addClickListeners(new String[] { "searchbefore_tree_left","searchnext_tree_left","searchbefore_tree_right",
                "searchnext_tree_right"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Loading must come before expanding, because the roots that expandAll starts from are
        // only set while each tree is loaded.
        List<TreeTransferNode> leftTreeData=getLeftTreeData();
        List<TreeTransferNode> rightTreeData=getRightTreeData();
        //初始化树
        loadLeftTree(leftTreeData);
        loadRightTree(rightTreeData);
        TreeUtils.expandAll((TreeView)this.getView().getControl("tree_left"),
                this.getRoot("tree_left"));
        TreeUtils.expandAll((TreeView)this.getView().getControl("tree_right"),
                this.getRoot("tree_right"));
    }

    @Override
    public void click(EventObject evt){
        // Any key that matches no branch is ignored.
        String key=((Control) evt.getSource()).getKey();
        if (BTN_GO.equals(key)){
            //执行移动
            goClick();
        }else if (BTN_BACK.equals(key)){
            //执行移除
            backClick();
        }
        else if (key.startsWith("searchbefore_")||key.startsWith("searchnext_")) {
            super.click(evt);
        }else if (BTN_ON.equals(key)){
            //点确定
            if (!validate()) {
                // 验证未通过 允许扩展自定义异常提示信息
                afterValidateFailure();
                return;
            }
            handleReturnData();
            this.getView().close();
        }
    }
    /**
     * 验证点击确定后未通过时 调用此事件
     */
    public void afterValidateFailure() {
    }

    /**
     * 处理返回值
     */
    public abstract void handleReturnData();
    /**
     * 点确定后校验
     * @return
     */
    public boolean validate() {
        return Boolean.TRUE;
    }
    /**
     * 左树数据
     * @return
     */
    public abstract List<TreeTransferNode> getLeftTreeData();
    /**
     * 右树数据
     * @return
     */
    public abstract List<TreeTransferNode> getRightTreeData();

    public String getRightTreeRootNodeName() {
        return "fakeRightTreeRootNode";
    }
    public String getLeftTreeRootNodeName() {
        return "fakeRightTreeRootNode";
    }
    /**
     * The root is registered with setRoot and added to the view first, so nodes whose parent is
     * blank, mapped to "-1", can attach beneath it.
     */
    public void loadLeftTree(List<TreeTransferNode> leftTreeData) {
        List<TreeNode> nodeList=getTreeNodes(leftTreeData);
        TreeView treeView=(TreeView) getControl("tree_left");
        TreeNode rootLeft= new TreeNode();
        rootLeft.setId("-1");
        rootLeft.setText(getLeftTreeRootNodeName());
        rootLeft.setParentid("");
        rootLeft.setIsOpened(Boolean.TRUE);
        this.setRoot("tree_left",rootLeft);
        treeView.addNode(rootLeft);
        for(TreeNode treeNode:nodeList){
            String parentId=StringUtil.isEmpty(treeNode.getParentid())?"-1":treeNode.getParentid();
            this.addNode("tree_left",parentId,treeNode);
        }
    }
    /**
     * Unlike the left tree, the right tree is bound in one call with the root first in the list.
     * It then focuses and clicks the root, so the root starts as the current node for goClick.
     */
    public void loadRightTree(List<TreeTransferNode> rightTreeData) {
        List<TreeNode> listNode = getTreeNodes(rightTreeData);
        //添加一个 根节点
        TreeNode rootRight= new TreeNode();
        rootRight.setId("-1");
        rootRight.setText(getRightTreeRootNodeName());
        rootRight.setParentid("");
        rootRight.setIsOpened(Boolean.TRUE);
        List<TreeNode> nodeList = new ArrayList<>(listNode.size() +1 );
        nodeList.add(rootRight);
        nodeList.addAll(listNode);
        this.bind("tree_right",nodeList);;
        TreeView treeView = (TreeView)this.getControl("tree_right");
        treeView.focusNode(rootRight);
        treeView.treeNodeClick(null, rootRight.getId());
    }

    /**
     * A null or empty input yields an empty list. A blank parent id becomes "-1", so a node with
     * parentId "" hangs directly under the synthetic root. Name and number are also kept in the
     * node's data map.
     */
    private List<TreeNode> getTreeNodes(List<TreeTransferNode> treeData) {
        if (CollectionUtils.isEmpty(treeData)) {
            return new ArrayList<>(1);
        }
        List<TreeNode> listNode = new ArrayList<>(treeData.size());
        for (TreeTransferNode nodeData : treeData) {
            TreeNode node = new TreeNode();
            String id = nodeData.getId();
            String name = nodeData.getName();
            String parentId = StringUtil.isEmpty(nodeData.getParentId()) ? "-1" : nodeData.getParentId();
            node.setId(id);
            node.setText(name);
            node.setParentid(parentId);
            Map<String, String> data = new HashMap<>(10);
            data.put("name", nodeData.getName());
            data.put("number", nodeData.getNumber());
            node.setData(data);
            listNode.add(node);
        }
        return listNode;
    }

    /**
     * Checks run in a fixed order: a left selection is required, then validateAfterGoClick, then
     * exactly one checked right node.
     */
    public void goClick(){
        TreeView leftTreeView=(TreeView)this.getView().getControl("tree_left");
        TreeView rightTreeView=(TreeView)this.getView().getControl("tree_right");
        List<String> selectIds=leftTreeView.getTreeState().getSelectedNodeId();
        if(selectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择左树节点。", "AbstractTreeTransferPlugin_0", "taxc-tpo", new Object[0]));
            return;
        }
        if (!validateAfterGoClick()) {
            handleValidationAfterGoClickFailure();
            return;
        }
        // The checked count only gates the action. The parent actually used is the right tree's
        // current node from getCurrentNodeId.
        List<String> currIds=((TreeView)this.getView().getControl("tree_right")).getTreeState().getCheckedNodeIds();
        if (currIds.size()>1) {
            this.getView().showTipNotification(ResManager.loadKDString("右树最多选择一个节点作为上级，请修改。", "AbstractTreeTransferPlugin_1", "taxc-tpo", new Object[0]));
            return;
        }

        if(EmptyCheckUtils.isEmpty(currIds)){
            this.getView().showTipNotification(ResManager.loadKDString("请在右侧选择一个节点作为上级。", "AbstractTreeTransferPlugin_2", "taxc-tpo", new Object[0]));
            return;
        }
        String currId=this.getCurrentNodeId("tree_right");
        // The hook sees the selection before the root id is removed from it.
        beforeGoClick(selectIds,currId);
        TreeNode rightRoot = this.getRoot("tree_right");
        TreeNode leftRoot = this.getRoot("tree_left");
        TreeNode currNode=TreeUtils.getTreeNodeById(rightRoot,currId);
        // Both synthetic roots have id "-1", so selecting the left root never copies a root into
        // the right tree.
        selectIds.remove(rightRoot.getId());
        // Each copy keeps the left node's id, text and data. It is attached both to the in-memory
        // current node and to the view, and the current node is then refreshed in the view.
        for(String nodeId:selectIds){
            TreeNode treeMode= TreeUtils.getTreeNodeById(leftRoot,nodeId);
            TreeNode node=new TreeNode();
            if(treeMode==null){
                return;
            }
            node.setId(treeMode.getId());
            node.setText(treeMode.getText());
            node.setParentid(currNode.getId());
            node.setData(treeMode.getData());
            currNode.addChild(node);
            this.addNode("tree_right",currId,node);
            rightTreeView.updateNode(currNode);
        }
        this.setRoot("tree_right", rightRoot); // 设置树根节点
        expand("tree_right", currId);
        afterGoClick(selectIds,currId);;
    }

    /**
     * go前执行,可重写做修改
     * @param selectIds
     * @param currId
     */
    public void beforeGoClick(List<String> selectIds,String currId){

    };

    /**
     * go后执行，可做修改
     * @param selectIds
     * @param rightCurrId
     */
    public void afterGoClick(List<String> selectIds,String rightCurrId){

    };

    /**
     * Returning false makes goClick call handleValidationAfterGoClickFailure and stop before
     * anything is copied.
     */
    public Boolean validateAfterGoClick(){
        return Boolean.TRUE;
    }

    /**
     * go后执行，选择错误时执行
     */
    public void handleValidationAfterGoClickFailure(){

    };


    public void backClick(){
        TreeView rightTreeView=(TreeView)this.getView().getControl("tree_right");
        List<String> selectIds=rightTreeView.getTreeState().getSelectedNodeId();
        // The hook receives the same list object that is later removed, so changing it in place
        // changes what is deleted, unless the root is selected and the list is rebuilt.
        beforeBackClick(selectIds);//提供一个前置钩子事件，由外部选择是否需要进行操作
        TreeNode root = this.getRoot("tree_right"); // 根节点
        if (selectIds.contains(root.getId())) {
            // Selecting the root means clearing the whole tree, so the selection is replaced by
            // the ids of all nodes under the root.
            List<TreeNode> allChildrenNodes = TreeUtils.getAllChildrenNodes(Collections.singletonList(root));
            selectIds = allChildrenNodes.stream().map(TreeNode::getId).collect(Collectors.toList());
        }
        // The root id is removed in every case, so the synthetic root always stays.
        selectIds.remove(root.getId());
        //把树选中的点移除
        rightTreeView.deleteNodes(selectIds);
        for(String id:selectIds){
            root.deleteChildNode(id);
        }
        this.setRoot("tree_right", root); // 设置树根节点
        // Clicking "-1" again makes the root the current node, since the previous current node may
        // just have been deleted.
        rightTreeView.treeNodeClick("", "-1");
        afterBackClick(selectIds);
    }

    /**
     * 提供给子类 返回之前的钩子事件，可以要不要进行移动
     * @param nodes
     */
    public void beforeBackClick(List<String> nodes) {
    }

    /**
     * 提供给子类 返回之后的钩子事件
     * @param nodes
     */
    public void afterBackClick(List<String> nodes) {
    }

}
