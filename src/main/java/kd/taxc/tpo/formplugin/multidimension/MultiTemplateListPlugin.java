/*
 * Shows a list of multi-dimension templates, filtered by the node picked in a dimension tree, and
 * adds a template copy action. The tree is rebuilt from DimensionMemberTreeBusiness. The id of the
 * clicked node is kept in the page cache under "nodeid". setFilter reads that id and limits the
 * list to the ids of the objects the node maps to. The refresh operation rebuilds the tree and
 * clicks the cached node again. The copy_template operation copies one preset template that has no
 * source bill, provided no non-preset template already has its number plus "_copy".
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tpo.business.multidideclare.DimensionMemberTreeBusiness;
import kd.taxc.tpo.business.multidideclare.MultiTemplateCopyService;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 多维度申报管理-预制模板 列表
 */
public class MultiTemplateListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {

    /**
     * Control keys of the tree, the bill list and the three default tree buttons hidden in
     * initTreeToolbar.
     */
    private final static String TREE_VIEW = "treeview";
    private final static String BILL_LIST_STAP = "billlistap";
    private final static String BTN_NEW = "btnnew";
    private final static String BTN_EDIT = "btnedit";
    private final static String BTN_DEL = "btndel";

    /**
     * Page cache key. treeNodeClick writes it; setFilter and locateNode read it.
     */
    private final static String NODEID = "nodeid";
    public static final String TOOL_BAR_AP="toolbarap";
    public final static String REFRESH = "refresh";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers toolbar item clicks and this plugin as the tree's click listener, so
        // treeNodeClick receives clicks, including the simulated ones.
        addItemClickListeners(TOOL_BAR_AP);
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }



    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // 隐藏掉默认的树节点的 增\删\改
        this.getView().setVisible(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Builds the tree, then clicks the root. The click goes through treeNodeClick, which
        // refreshes the list.
        buildTree();
        // 默认选中根节点
        defaultClickNode(getTreeModel().getRoot());
    }


    /**
     * 刷新树
     */
    private void refreshTree(){
        // buildTree resets the current node to the root, so locateNode has to run afterwards to
        // reselect the cached node.
        buildTree();
        locateNode();
    }

    /**
     * 定位节点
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


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With no cached id (the root or a blank id was clicked), no extra condition is added and
        // every row passes this filter. For example, after clicking node "12", the list is limited
        // to id in the ids returned for node 12.
        if (null != this.getView().getPageCache().get(NODEID)) {
            String nodeId = this.getView().getPageCache().get(NODEID);
            TreeNode root = getTreeModel().getRoot();
            TreeNode targetNode = TreeUtils.getTreeNodeById(root, nodeId);
            // The list's own bill form id is the entity queried for the node's members.
            String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
            List<DynamicObject> coll = DimensionMemberTreeBusiness.queryDimensionObjectsByTreeNode(billFormId,targetNode);
            List<Long> templateIds = coll.stream().map(object -> object.getLong("id")).collect(Collectors.toList());
            e.getQFilters().add(new QFilter("id", "in", templateIds));
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (REFRESH.equals(operateKey)) {
            refreshTree();
        } else if ("copy_template".equalsIgnoreCase(operateKey)){
            BillList billlist = this.getControl(BILL_LIST_STAP);
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            // An empty selection does nothing and shows no message.
            if (CollectionUtils.isNotEmpty(selectedRows)){
                if (selectedRows.size()>1){
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择单条预制模板进行复制。", "MultiTemplateListPlugin_1", "taxc-tpo", new Object[0]));
                    return;
                }
                DynamicObject templateType = BusinessDataServiceHelper.loadSingle(billlist.getSelectedRows().get(0).getPrimaryKeyValue(), "tpo_multi_template");
                // Only a template that exists, has no sourcebill, and is flagged ispreset may be
                // copied.
                if (templateType==null ||templateType.getDynamicObject("sourcebill")!=null || !templateType.getBoolean("ispreset")){
                    this.getView().showErrorNotification(ResManager.loadKDString("只能复制预制模板。", "MultiTemplateListPlugin_2", "taxc-tpo", new Object[0]));
                    return;
                }
                // For a template numbered "X", this looks for a non-preset "X_copy". If one
                // exists, the copy is refused, so each preset can be copied once until that copy
                // is removed.
                QFilter qFilter = new QFilter("number", "=", templateType.getString("number")+"_copy").and("ispreset","=",false);
                boolean exists = QueryServiceHelper.exists("tpo_multi_template", qFilter.toArray());
                if (exists){
                    this.getView().showErrorNotification(ResManager.loadKDString("复制模板已存在。", "MultiTemplateListPlugin_3", "taxc-tpo", new Object[0]));
                    return;
                }
                // When the service returns false, no message is shown and the list is not
                // refreshed.
                boolean result = MultiTemplateCopyService.copyTemplateById(false,billlist.getSelectedRows().get(0).getPrimaryKeyValue());
                if (result){
                    this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "MultiTemplateListPlugin_4", "taxc-tpo", new Object[0]));
                    billlist.refresh();
                }
            }
        }
    }

    /**
     * 默认选中某个树节点
     */
    private void defaultClickNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        // Focuses the node and then fires a click for it, which runs treeNodeClick.
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }


    /**
     * The cache is cleared first, so clicking the root id "0" or a blank id leaves no cached id
     * and removes the tree filter. Any other id is stored, and the list refresh that follows
     * triggers setFilter.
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
     * The base handler is replaced with nothing, so tree toolbar clicks perform no action.
     */
    @Override
    public void treeToolbarClick(EventObject e) {
        // 去除新增
    }


    /**
     * 添加树
     */
    private void buildTree(){
        TreeView tv1 = this.getView().getControl(TREE_VIEW);
        // Old nodes are deleted first so that a rebuild does not add a second root.
        tv1.deleteAllNodes();
        TreeNode root = DimensionMemberTreeBusiness.buildTemplateListTree();
        tv1.addNode(root);
        // The model's root and current node are reset to the new root, and setFilter and
        // locateNode search this root.
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        this.getView().updateView(TREE_VIEW);
    }
}
