/*
 * Backs the sheet list screen: a left tree of dimension members from DimensionMemberTreeBusiness
 * and a right bill list filtered by the selected node. A node click stores the node id in the page
 * cache under "nodeid" and refreshes the list. setFilter reads that id to limit the list to the
 * node's sheet ids, narrowed further to a template's own sheets when the node is a template.
 * Custom new, copy and the number hyperlink open "tpo_sheet_edit" in a new main tab with an
 * "operation" parameter. When that form closes, the tree is rebuilt and the cached node selected
 * again. Delete is checked for preset rows and references before it runs.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tpo.business.multidideclare.DimensionMemberTreeBusiness;
import kd.taxc.tpo.business.multidideclare.MultiSheetBusiness;
import kd.taxc.tpo.business.multidideclare.MultiTemplateBusiness;
import kd.taxc.tpo.common.vo.DimensionTreeNode;

import org.apache.commons.collections4.CollectionUtils;

public class MultiSheetListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {
    private final static String TREE_VIEW = "treeview";
    private final static String BILL_LIST_STAP = "billlistap";
    private final static String BTN_NEW = "btnnew";
    private final static String BTN_EDIT = "btnedit";
    private final static String BTN_DEL = "btndel";
    /**
     * Page-cache key for the selected node id. It is absent when the blank or "0" node was
     * clicked, and then setFilter adds no id filter.
     */
    private final static String NODEID = "nodeid";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Registers the tree click listener so node clicks reach treeNodeClick.
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.buildTree();
        // Raises a click on the root, so the list loads the same way as after a user click.
        this.defaultClickNode(this.getTreeModel().getRoot());
    }

    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        // Hides the standard tree toolbar's new, edit and delete buttons.
        getView().setVisible(Boolean.FALSE, BTN_NEW, BTN_EDIT, BTN_DEL);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs e) {
        // Only the number column is intercepted. The default bill open is cancelled and the custom
        // edit form opens with the current node's context. The primary key is cast to Long.
        if ("number".equals(e.getFieldName())) {
            // 取消默认打开单据事件
            e.setCancel(true);
            BillList list = (BillList)this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            Long sheetId = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
            edit(sheetId);
        }
    }

    private void buildTree() {
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        // Clears old nodes before the rebuilt root is added, so a refresh does not leave two
        // copies of the tree.
        treeView.deleteAllNodes();
        TreeNode root = DimensionMemberTreeBusiness.buildSheetListTree();
        treeView.addNode(root);
        // Keeps the tree model's root and current node in step with the view, because setFilter,
        // edit and locateNode look up nodes from getTreeModel().getRoot().
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        this.getView().updateView("treeview");
    }

    public void search(SearchEnterEvent evt) {
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        TreeNode root = getTreeModel().getRoot();
        MultiDiUtils.search(this.getView(), treeView, root, evt);
    }

    public void treeNodeClick(TreeNodeEvent e) {
        // Removes the cached id first, so the root or a blank node leaves no stale filter.
        // Example: after clicking node "123", clicking "0" clears the cache and the list is
        // unfiltered.
        this.getView().getPageCache().remove(NODEID);
        if (StringUtil.isNotBlank(e.getNodeId().toString()) && !"0".equals(e.getNodeId().toString())) {
            this.getView().getPageCache().put(NODEID, e.getNodeId().toString());
        }
        this.getTreeModel().getListFilter();
        BillList billList = (BillList) this.getControl(BILL_LIST_STAP);
        // The refresh runs setFilter again with the newly cached node id.
        billList.refresh();
    }

    private void refreshTree() {
        buildTree();
        // Reselects the node cached before the rebuild; see locateNode.
        locateNode();
    }

    public void treeToolbarClick(EventObject e) {
    }

    /*
     * 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // With a cached node, sheet ids come from the dimension objects of that node for the
        // list's bill form.
        if (null != getView().getPageCache().get(NODEID)) {
            String nodeId = getView().getPageCache().get(NODEID);
            TreeNode root = getTreeModel().getRoot();
            TreeNode targetNode = TreeUtils.getTreeNodeById(root, nodeId);
            String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
            List<DynamicObject> coll = DimensionMemberTreeBusiness.queryDimensionObjectsByTreeNode(billFormId, targetNode);
            List<Long> sheetIds = coll.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
            DimensionTreeNode dimensionTreeNode = new DimensionTreeNode(targetNode);
            // 如果是模板
            if ("tpo_multi_template".equals(dimensionTreeNode.getDimensionType())) {
                String templateId = dimensionTreeNode.getDimensionMemberId();
                // The member id is parsed with Long.valueOf, so a non-numeric id throws
                // NumberFormatException.
                List<Long> templateSheetIds = MultiTemplateBusiness.queryTemplateSheetIdsById(Long.valueOf(templateId));
                sheetIds.retainAll(templateSheetIds);
            }
            e.getQFilters().add(new QFilter("id", "in", sheetIds));
        }
        // Applied on every call, node or not, so the list only shows rows whose billentityid is
        // "tpo_sheet".
        e.getCustomQFilters().add(new QFilter("billentityid", "=", "tpo_sheet"));
    }

    private void defaultClickNode(TreeNode node) {
        // A missing root leaves the tree unselected and the list is not clicked into loading.
        if (node == null) {
            return;
        }
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        treeView.focusNode(node);
        // Focuses the node and raises a click on it, so the list follows it as it would after a
        // user click.
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Dispatches by operate key; keys not named here get no extra handling.
        if ("customnew".equals(operateKey)) {
            addnew();
        } else if ("customcopy".equals(operateKey)) {
            copy();
        } else if ("refresh".equals(operateKey)) {
            refreshTree();
        } else if ("templatetrace".equals(operateKey)) {
            templatetrace();
        }
    }

    private void templatetrace() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("tpo_template_trace");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The close callback id is not "tpo_sheet_edit", so closing this list does not rebuild the
        // tree.
        showParameter.setCloseCallBack(new CloseCallBack(this, "viewLicenseApply"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operationKey = source.getOperateKey();

        // Checks run in order: an empty selection returns untouched, and so does a user without
        // permission on all orgs. Any preset row cancels the delete, then any reference from
        // another sheet, then any reference from a template. Only when all checks pass are the
        // relations removed before the delete runs.
        if ("delete".equals(operationKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            List<Object> ids = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "tpo_sheet",  "4715e1f1000000ac");
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                return;
            }
            DynamicObjectCollection sheetList = QueryServiceHelper.query("tpo_sheet", "id,syspreset",  new QFilter("id", "in", ids).toArray());
            // Collects the preset flags of the selected rows into a set. Example: rows [false,
            // true] give {false, true}, which contains true, so the delete is cancelled.
            Set<Boolean> syspreset = sheetList.stream().map(m -> m.getBoolean("syspreset")).collect(Collectors.toSet());
            if(syspreset.contains(true)){
                this.getView().showTipNotification(ResManager.loadKDString("请勾选非系统预制页签进行删除。", "MultiSheetListPlugin_0", "taxc-tpo"));
                args.setCancel(true);
                return;
            }

            // Referencing entity keys for all selected ids are merged into one set. Sheet
            // references are reported before template references.
            Set<String> entityNames = new HashSet<>(8);
            for (Object id : ids) {
                List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("tpo_sheet", id);
                entityNames.addAll(allRefs.stream().map(BaseDataRefenceKey::getRefEntityKey).collect(Collectors.toSet()));
            }
            if(entityNames.contains("tpo_sheet")){
                this.getView().showTipNotification(ResManager.loadKDString("存在页签被其他页签引用，请先删除对应页签。", "MultiSheetListPlugin_1", "taxc-tpo"));
                args.setCancel(true);
                return;
            }
            if(entityNames.contains("tpo_multi_template")){
                this.getView().showTipNotification(ResManager.loadKDString("存在页签被模板引用，请先删除对应模板。", "MultiSheetListPlugin_2", "taxc-tpo"));
                args.setCancel(true);
                return;
            }
            // Ids are converted to Long through toString before the relations are removed.
            MultiSheetBusiness.deleteRelationsByTemplateIds(ids.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList()));
        }
    }

    private void addnew() {
        // Opens a blank edit form in ADDNEW status. The "tpo_sheet_edit" callback id makes
        // closedCallBack rebuild the tree afterwards.
        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("operation", "addnew");
        customParams.put("isext", MultiDiUtils.checkIsExt(this.getView()));

        FormShowParameter param = new FormShowParameter();
        param.setFormId("tpo_sheet_edit");
        param.setStatus(OperationStatus.ADDNEW);
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_sheet_edit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }

    private void edit(Long sheetId) {
        // 带维度
        String nodeId = (String)this.getView().getPageCache().get(NODEID);
        TreeNode root = getTreeModel().getRoot();
        TreeNode targetNode = null;
        if (StringUtil.isNotBlank(nodeId)) {
            targetNode = TreeUtils.getTreeNodeById(root, nodeId);
        }

        Map<String, Object> customParams = new HashMap<>(4);
        customParams.put("operation", "edit");
        // The sheet id is passed as a string, like the other custom parameter values here.
        customParams.put("sheetId", String.valueOf(sheetId));
        customParams.put("isext", MultiDiUtils.checkIsExt(this.getView()));
        DimensionTreeNode dimensionTreeNode = new DimensionTreeNode(targetNode);
        if ("tpo_multi_template".equals(dimensionTreeNode.getDimensionType())) {
            customParams.put("templateId", dimensionTreeNode.getDimensionMemberId());
        } else if ("bd_taxcategory".equals(dimensionTreeNode.getDimensionType())) {
            customParams.put("taxtypeId", dimensionTreeNode.getDimensionMemberId());
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("tpo_sheet_edit");
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_sheet_edit");
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }

    private void copy() {
        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        BillList list = (BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Copy needs exactly one selected row that still exists. Null or zero selections show an
        // error, more than one shows a tip, and a row deleted since listing shows an error.
        if (selectedRows == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据。", "MultiSheetListPlugin_3", "taxc-tpo"));
            return;
        }else{
            Object[] pks = selectedRows.getPrimaryKeyValues();
            if (pks.length <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("没有选择任何数据，请先选择数据。", "MultiSheetListPlugin_3", "taxc-tpo"));
                return;
            } else if(pks.length > 1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "MultiSheetListPlugin_4", "taxc-tpo"));
                return;
            } else {
                // Checks the database, not the list, so a row removed by someone else since the
                // list loaded is caught.
                boolean exists = QueryServiceHelper.exists(billFormId, pks[0]);
                if (!exists) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已经不存在，可能被其他人删除了。","MultiSheetListPlugin_5", "taxc-tpo"));
                    return;
                } else {

                    Map<String, Object> customParams = new HashMap<>(4);
                    customParams.put("operation", "copy");
                    customParams.put("sheetId", String.valueOf(pks[0]));
                    customParams.put("isext", MultiDiUtils.checkIsExt(this.getView()));

                    FormShowParameter param = new FormShowParameter();
                    param.setFormId("tpo_sheet_edit");
                    // Copy opens in ADDNEW status with the source sheet id, so saving creates a
                    // new sheet.
                    param.setStatus(OperationStatus.ADDNEW);
                    param.setCustomParams(customParams);
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_sheet_edit");
                    param.setCloseCallBack(closeCallBack);
                    this.getView().showForm(param);
                }
            }

        }

    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // New, edit and copy all use this action id, so closing any of their forms rebuilds the
        // tree and reselects the node.
        if("tpo_sheet_edit".equals(closedCallBackEvent.getActionId())){
            refreshTree();
        }
    }

    private void locateNode() {
        TreeNode root = getTreeModel().getRoot();
        String nodeId = this.getView().getPageCache().get(NODEID);
        // A blank cached id, or one no longer in the rebuilt tree, leaves nothing focused.
        // Otherwise the node is focused and clicked again so the list refreshes.
        if (StringUtil.isNotBlank(nodeId)) {
            TreeNode node = TreeUtils.getTreeNodeById(root, nodeId);
            if(node != null){
                TreeView treeView = this.getView().getControl(TREE_VIEW);
                treeView.focusNode(node);
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
        }
    }
}
