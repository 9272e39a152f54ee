/*
 * Shows a list of sheet trace settings, filtered by a dimension tree built by
 * DimensionMemberTreeBusiness.buildSheetListTree. The clicked node id is cached under "nodeid".
 * setFilter maps that node to tpo_sheet ids, and for a template node keeps only the sheets that
 * belong to that template; it then filters rows on cursheet.id. The refresh operation and the
 * closing of a "tpo_sheet_edit" child both rebuild the tree and click the cached node again. Tree
 * search is handed to MultiDiUtils.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tpo.business.multidideclare.DimensionMemberTreeBusiness;
import kd.taxc.tpo.business.multidideclare.MultiTemplateBusiness;
import kd.taxc.tpo.common.vo.DimensionTreeNode;

/**
 * 预制模板-穿透模板设置 列表插件
 */
public class MultiTemplateTraceListPlugin    extends StandardTreeListPlugin implements TreeNodeClickListener {

    private final static String TREE_VIEW = "treeview";
    private final static String BILL_LIST_STAP = "billlistap";
    private final static String BTN_NEW = "btnnew";
    private final static String BTN_EDIT = "btnedit";
    private final static String BTN_DEL = "btndel";

    /**
     * Page cache key. treeNodeClick writes it; setFilter and locateNode read it.
     */
    private final static String NODEID = "nodeid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // Makes this plugin the tree's click listener, so both user clicks and the simulated
        // clicks from defaultClickNode and locateNode reach treeNodeClick.
        treeView.addTreeNodeClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree, then clicks the root so that the list is refreshed through
        // treeNodeClick.
        buildTree();
        // 默认选中根节点
        defaultClickNode(getTreeModel().getRoot());
    }


    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏掉默认的树节点的 增\删\改
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
    }


    private void buildTree() {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // Old nodes are deleted first so that a rebuild does not add a second root.
        treeView.deleteAllNodes();
        TreeNode root = DimensionMemberTreeBusiness.buildSheetListTree();
        treeView.addNode(root);
        // The model's root and current node are reset; setFilter and locateNode look nodes up
        // under this root.
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        this.getView().updateView(TREE_VIEW);
    }


    public void search(final SearchEnterEvent evt) {
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        TreeNode root = getTreeModel().getRoot();
        // Searches from the current model root in the tree control.
        MultiDiUtils.search(this.getView(), treeView, root, evt);
    }

    /**
     * The cache is cleared first, so clicking the root id "0" or a blank id removes the filter.
     * Any other id is stored before the list refresh triggers setFilter.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // 移除旧的nodeId
        this.getView().getPageCache().remove(NODEID);
        // 如果选择其他节点
        if (StringUtil.isNotBlank(e.getNodeId().toString()) && !"0".equals(e.getNodeId().toString()) ) {
            // 保存到缓存中
            this.getView().getPageCache().put(NODEID, e.getNodeId().toString());
        }
        // 设置过滤条件
        this.getTreeModel().getListFilter();

        // 刷新列表
        BillList billList = this.getControl(BILL_LIST_STAP);
        billList.refresh();
    }


    /**
     * 刷新树
     */
    private void refreshTree(){
        // The rebuild resets the current node to the root, so locateNode has to run afterwards to
        // reselect the cached node.
        buildTree();
        locateNode();
    }



    /**
     * The base handler is replaced with nothing, so tree toolbar clicks perform no action.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        // 去除新增
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With no cached id, no condition is added and every row passes this filter.
        if (null != this.getView().getPageCache().get(NODEID)) {
            String nodeId = this.getView().getPageCache().get(NODEID);
            TreeNode root = getTreeModel().getRoot();
            TreeNode targetNode = TreeUtils.getTreeNodeById(root, nodeId);
            // Unlike the template list, this always queries tpo_sheet, whatever the list's form.
            List<DynamicObject> coll = DimensionMemberTreeBusiness.queryDimensionObjectsByTreeNode("tpo_sheet", targetNode);
            List<Long> sheetIds = coll.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            // 如果是预制模板，需要去反查这是存在于模板下的sheet
            DimensionTreeNode dimensionTreeNode = new DimensionTreeNode(targetNode);
            // Example: if the node maps to sheets 1, 2 and 3 and template 7 owns sheets 2 and 4,
            // only sheet 2 remains.
            if ( "tpo_multi_template".equals(dimensionTreeNode.getDimensionType()) ) {
                String templateId = dimensionTreeNode.getDimensionMemberId();
                List<Long> templateSheetIds = MultiTemplateBusiness.queryTemplateSheetIdsById(Long.valueOf(templateId));
                sheetIds.retainAll(templateSheetIds);
            }
            // 按页签id过滤
            e.getQFilters().add(new QFilter("cursheet.id", "in", sheetIds));
        }
    }


    private void defaultClickNode(TreeNode node) {
        // A null root is ignored, so no click fires.
        if (node == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("refresh".equals(operateKey)) {
            refreshTree();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "tpo_sheet_edit" child triggers a rebuild. Other callbacks leave the tree as it
        // is.
        if ( "tpo_sheet_edit".equals(closedCallBackEvent.getActionId()) ){
            refreshTree();
        }
    }


    /**
     * 定位树节点
     */
    private void locateNode() {
        TreeNode root = getTreeModel().getRoot();
        // 选中之前维护的唯一节点id
        String nodeId = this.getView().getPageCache().get(NODEID);
        // If the cached node is not found in the rebuilt tree, nothing is clicked.
        if (StringUtil.isNotBlank(nodeId)) {
            TreeNode node = TreeUtils.getTreeNodeById(root, nodeId);
            if (node != null) {
                TreeView treeView = this.getView().getControl(TREE_VIEW);
                treeView.focusNode(node);
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
        }
    }


}
