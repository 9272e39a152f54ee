/*
 * Drives a two-pane sheet editor: a dimension-member tree of templates, tax categories and sheets
 * on the left, and a tpo_sheet bill embedded in the "billinfo" container on the right. buildTree
 * rebuilds the tree and caches its root in the page cache, where clicks, search and node location
 * read it back. The page cache also holds the last clicked node id (NODEID) and the embedded
 * bill's page id (CHILDPAGEID), which link tree clicks, confirm callbacks and operation
 * forwarding. Toolbar operations in CHILD_OPERATIONS are passed on to the embedded bill.
 * "aftersave" rebuilds the tree, refocuses the saved sheet and may offer to sync dimension changes
 * to bound items.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.DimensionMemberTreeBusiness;
import kd.taxc.tpo.business.multidideclare.MultiSheetBillHelper;
import kd.taxc.tpo.business.multidideclare.MultiSheetBusiness;
import kd.taxc.tpo.business.multidideclare.service.DimensionTreeOptions;
import kd.taxc.tpo.common.vo.DimensionTreeNode;

/**
 * 多维度-报表维护节点
 */
public class MultiSheetConfigPlugin extends AbstractFormPlugin implements TreeNodeClickListener , SearchEnterListener {
    /**
     * Used only in closedCallBack, to log a failed item-dimension sync.
     */
    private static Log logger = LogFactory.getLog(MultiSheetConfigPlugin.class);
    private static final String TREE_VIEW = "treeview";
    private static final String NODEID = "nodeid";
    private static final String CHILDPAGEID = "childpageid";
    /**
     * Operation keys that afterDoOperation forwards to the embedded sheet bill instead of handling
     * here; a toolbar operation meant for the child has no effect on it unless its key is in this
     * list.
     */
    private static final List<String> CHILD_OPERATIONS = Lists.newArrayList("dosave","membersetting", "memberimport"
            , "importformulas", "downloadformulas", "globalmembersetting", "designatedmembersetting", "memberview", "cellmergeview", "cellhideview", "cellsummaryview"
            , "setformula", "deleteformula", "delcalculateformula", "delvalidateformula", "delstyleformula", "dynrowsetting", "deldynrow", "celltipsetting", "cellmergesetting", "cellhidesetting", "cellsummarysetting");

    /**
     * 组件注册监听事件
     *
     * @param e 事件源对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Routes toolbar item clicks, tree node clicks and search-box Enter to this plugin;
        // without these registrations treeNodeClick and search never fire.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        TreeView treeView = getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The tree is built first, because defaultClickNode focuses a node inside the returned
        // root and then opens the matching child bill.
        super.afterCreateNewData(e);
        // 构建树型节点
        TreeNode root = buildTree();
        // 默认定位
        defaultClickNode(root);
    }

    /**
     * 树型节点左键点击事件实现
     *
     * @param e 事件源对象
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // 页面编辑标识
        boolean childPageChange = false;
        // 根据当前子页面ID，获取当前子页面
        String childPageId = getPageCache().get(CHILDPAGEID);
        // Unsaved changes are read from the currently embedded bill before anything else, so the
        // decision reflects the sheet shown before this click.
        if(StringUtil.isNotBlank(childPageId)) {
            IFormView childView = getView().getView(childPageId);
            if (childView != null) {
                childPageChange = childView.getModel().getDataChanged();
            }
        }
        // 缓存当前点击节点ID
        getView().getPageCache().remove(NODEID);
        if(StringUtil.isNotBlank(e.getNodeId().toString()) && !"0".equals(e.getNodeId().toString())) {
            getView().getPageCache().put(NODEID, String.valueOf(e.getNodeId()));
        }

        // With unsaved edits the switch is deferred: the prompt's answer arrives in
        // confirmCallBack under id "nodeClick", which finishes or cancels the navigation.
        if(childPageChange){
            // 子页面有未保存的更改时呈现提示
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("nodeClick", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "MultiSheetConfigPlugin_0", "taxc-tpo", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("保存退出", "MultiSheetConfigPlugin_1", "taxc-tpo", new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("直接退出", "MultiSheetConfigPlugin_2", "taxc-tpo", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否需要保存？\r\n" + "若不保存，将丢失这些更改。", "MultiSheetConfigPlugin_3", "taxc-tpo", new Object[0]);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        } else {
            // No unsaved edits: the node is looked up in the cached tree, and only a tpo_sheet
            // node opens a bill; clicking a template or tax category node leaves the current child
            // unchanged.
            String nodeId = e.getNodeId().toString();
            TreeNode root = TreeUtils.getCache(getPageCache(), TREE_VIEW , TreeNode.class);
            TreeNode currentNode = TreeUtils.getTreeNodeById(root, nodeId);

            DimensionTreeNode dimensionTreeNode = new DimensionTreeNode(currentNode);
            if("tpo_sheet".equals(dimensionTreeNode.getDimensionType())){
                // For sheet nodes the dimension member id is the sheet's primary key; Long.valueOf
                // throws NumberFormatException if it is not numeric.
                Long sheetId = Long.valueOf(dimensionTreeNode.getDimensionMemberId());
                edit(sheetId);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Toggling the template-tree option rebuilds the tree with or without template grouping,
        // then relocates and reopens the default node from the form's custom params.
        if(Objects.equals("isshowtemplatetree",e.getProperty().getName())){
            TreeNode root = buildTree();
            defaultClickNode(root);
        }
    }

    /**
     * Performs the same lookup as the no-changes branch of treeNodeClick; it is called after the
     * user chooses to discard edits, and edit() replaces the embedded bill and its stored page id.
     */
    public void changeNode(String nodeId){
        TreeNode root = TreeUtils.getCache(getPageCache(), TREE_VIEW , TreeNode.class);
        TreeNode currentNode = TreeUtils.getTreeNodeById(root, nodeId);

        DimensionTreeNode dimensionTreeNode = new DimensionTreeNode(currentNode);
        if("tpo_sheet".equals(dimensionTreeNode.getDimensionType())){
            Long sheetId = Long.valueOf(dimensionTreeNode.getDimensionMemberId());
            edit(sheetId);
        }
    }


    /**
     * 给消息框callBackId设置回调函数
     * @param e
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if("nodeClick".equals(e.getCallBackId())) {
            // "Exit directly": the clicked sheet is opened without saving, so the child's unsaved
            // changes are dropped.
            if (e.getResult() == MessageBoxResult.No) {
                String nodeId = getView().getPageCache().get(NODEID);
                changeNode(nodeId);
            } else if (e.getResult() == MessageBoxResult.Yes) {
                // 保存表单数据按钮
                getView().invokeOperation("dosave");
            } else if (e.getResult() == MessageBoxResult.Cancel) {
                // "Return to editing": only focus is moved to the node stored in NODEID, and no
                // new bill is opened.
                String nodeId = getView().getPageCache().get(NODEID);
                // 加载树节点
                TreeView treeView = getControl(TREE_VIEW);
                // 获取选中节点
                TreeNode root = TreeUtils.getCache(getPageCache(), TREE_VIEW , TreeNode.class);
                TreeNode node = TreeUtils.getTreeNodeById(root, nodeId);
                // 定位到该树节点
                treeView.focusNode(node);
            } else {
                // Any other result: the stored node is focused and a click on it is requested
                // through the tree control, using its parent id and own id.
                String nodeId = getView().getPageCache().get(NODEID);
                // 加载树节点
                TreeView treeView = getControl(TREE_VIEW);
                // 获取选中节点
                TreeNode root = TreeUtils.getCache(getPageCache(), TREE_VIEW , TreeNode.class);
                TreeNode node = TreeUtils.getTreeNodeById(root, nodeId);
                // 定位到该树节点
                treeView.focusNode(node);
                // 点击该树节点
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
        }
        // Answer to the sync prompt raised in afterDoOperation; only Yes proceeds, and only while
        // an embedded bill exists, since the helper works on that bill's model.
        if("dimensionchanged".equals(e.getCallBackId()) && MessageBoxResult.Yes.equals(e.getResult())){
            IFormView childView = getChildView();
            if (childView != null) {
                MultiSheetBillHelper.handleItemDimensionAppendUpdate(this,getView(),childView.getModel());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The option sets isStrict to "false" before the operation runs on the child, and
        // sendFormAction then sends the embedded view's resulting UI actions along with this
        // view's response.
        if (CHILD_OPERATIONS.contains(e.getOperateKey())) {
            IFormView childView = getChildView();
            if (childView != null) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("isStrict", "false");
                childView.invokeOperation(e.getOperateKey(), option);
                getView().sendFormAction(childView);
            }
        } else if ("aftersave".equals(e.getOperateKey())) {
            // 根据保存后的报表ID，定位树节点
            FormOperate source = (FormOperate) e.getSource();
            String sheetId = source.getOption().getVariableValue("sheetId");
            locateNodeAfterSave(sheetId);
            Boolean dimensionchanged = Boolean.valueOf(source.getOption().getVariableValue("dimensionchanged"));
            if(Boolean.TRUE.equals(dimensionchanged)){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dimensionchanged", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(8);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiTemplateEditPlugin_7", "taxc-tpo", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("追加更新", "MultiTemplateEditPlugin_26", "taxc-tpo", new Object[0]));
                getView().showConfirm(ResManager.loadKDString("当前页签维度及维度成员变更，是否向绑定的报表项批量同步？", "MultiSheetEditPlugin_0", "taxc-tpo", new Object[0]), "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The return data is read as the set of selected item numbers; null or empty means nothing
        // to sync. On KDException the error is logged and the method returns without a
        // notification; on success the sheetentry grid is refreshed.
        if ("appendupdateitem".equals(event.getActionId())) {
            Set<String> selectedNumbers = (Set<String>) event.getReturnData();
            if (CollectionUtils.isEmpty(selectedNumbers)) {
                return;
            }
            IFormView childView = getChildView();
            if (childView == null || childView.getModel() == null) {
                return;
            }
            try {
                DimensionMemberBusiness.updateItemDimensionBySingleSheet(childView.getModel().getDataEntity(true), new ArrayList<>(selectedNumbers));
            } catch (KDException e) {
                logger.error("报表项同步维度失败", e);
                return;
            }
            getView().showSuccessNotification(ResManager.loadKDString("报表项同步维度成功。", "MultiTemplateEditPlugin_21", "taxc-tpo", new Object[0]));
            getView().updateView("sheetentry");
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // Search runs against the cached tree root, so results follow the tree as last built.
        TreeView treeView = (TreeView)this.getView().getControl("treeview");
        TreeNode root = TreeUtils.getCache(getPageCache(), TREE_VIEW , TreeNode.class);
        MultiDiUtils.search(this.getView(),treeView, root, evt);
    }

    /**
     * Returns null when no child bill has been opened yet (no stored page id); getView may also
     * give null if that page no longer exists, so callers check for null.
     */
    private IFormView getChildView() {
        String childPageId = getPageCache().get(CHILDPAGEID);
        if (StringUtil.isNotBlank(childPageId)) {
            return getView().getView(childPageId);
        }
        return null;
    }

    /**
     * 构建树型节点
     */
    private TreeNode buildTree() {
        // 加载树控件
        TreeView treeView = getView().getControl(TREE_VIEW);
        // 清空树控件
        treeView.deleteAllNodes();

        // 获取模板维度选中状态
        Boolean isshowtemplatetree = !Objects.isNull(getModel().getValue("isshowtemplatetree")) && (Boolean) getModel().getValue("isshowtemplatetree");

        // 构建树形节点
        DimensionTreeOptions options = DimensionTreeOptions.build().setShowTemplateTree(isshowtemplatetree);
        // Every rebuild replaces the cached root, so later lookups by node id always match the
        // tree on screen.
        TreeNode root = DimensionMemberTreeBusiness.buildSheetEditTree(options);

        treeView.addNode(root);
        TreeUtils.putCache(getPageCache(), TREE_VIEW , root);
        getView().updateView("treeview");
        return root;
    }

    private void defaultClickNode(TreeNode root) {
        // 获取定位单据及单据操作
        String operation = (String)this.getView().getFormShowParameter().getCustomParam("operation");
        String templateId = (String) this.getView().getFormShowParameter().getCustomParam("templateId");
        String taxtypeId = (String) this.getView().getFormShowParameter().getCustomParam("taxtypeId");
        String sheetId = (String) this.getView().getFormShowParameter().getCustomParam("sheetId");

        // 定位节点
        locateNode(root, templateId, taxtypeId, sheetId);

        //传递过来的tab页
        String sourceFrom = (String) this.getView().getFormShowParameter().getCustomParam("sourceFrom");
        // The tab key is stored in the page cache before doAction opens the child bill, so it is
        // already there when that bill loads.
        if ("ctrl_alt_k".equals(sourceFrom) ){
            getView().getPageCache().put("currentTab","tabsheetstyle");
        }
        // 执行按钮动作(编辑/新建)
        doAction(operation, sheetId);
    }

    /**
     * 根据保存后的报表ID，定位树节点
     *
     * @param sheetId 报表ID
     */
    private void locateNodeAfterSave(String sheetId) {
        // A blank sheetId leaves both the tree and the child untouched.
        if (StringUtil.isBlank(sheetId)) {
            return;
        }
        // 构建树型节点
        TreeNode root = buildTree();
        // 获取当前选择节点的模板ID和税种ID
        String nodeId = (String)getView().getPageCache().get(NODEID);
        String templateId = null;
        String taxTypeId = null;
        if (StringUtil.isNotBlank(nodeId)) {
            TreeNode currentNode = TreeUtils.getTreeNodeById(root, nodeId);
            TreeNode parentNode = TreeUtils.getTreeNodeById(root, currentNode.getParentid());

            DimensionTreeNode dimensionTreeNode = new DimensionTreeNode(currentNode);
            DimensionTreeNode parentDimensionTreeNode = new DimensionTreeNode(parentNode);
            if("tpo_sheet".equals(dimensionTreeNode.getDimensionType())){
                String type = parentDimensionTreeNode.getDimensionType();
                if("tpo_multi_template".equals(type)){ // 模板
                   templateId = parentDimensionTreeNode.getDimensionMemberId();
                } else if("bd_taxcategory".equals(type)){ // 税种
                    taxTypeId = parentDimensionTreeNode.getDimensionMemberId();
                }
            }
        }

        // 定位节点
        locateNode(root, templateId, taxTypeId, sheetId);
        // The saved sheet is always reopened in edit mode; after an addnew this loads the newly
        // saved record as an existing bill.
        doAction("edit", sheetId);
    }

    /**
     * 定位指定报表节点
     *
     * @param root       树型数据的根
     * @param templateId 报表的模板ID
     * @param taxtypeId  报表的税种ID
     * @param sheetId    报表ID
     */
    private void locateNode(TreeNode root, String templateId, String taxtypeId, String sheetId) {
        // Keys have the form type_memberId, and a sheet may appear under several parents, so each
        // key maps to a list. Example: sheet 1001 under template 5 and tax category 7 with
        // templateId "5" gives the node whose parent is template 5's node. A template id takes
        // precedence over a tax type id. If filtering finds nothing, the first occurrence is used,
        // and if the sheet is absent the root is focused.
        Map<String, List<DimensionTreeNode>> memberIdTreeMap = DimensionMemberTreeBusiness.getMemberIdTreeMap(root);
        TreeNode node = null;
        if (StringUtil.isNotBlank(sheetId)) {
            List<DimensionTreeNode> sheetTreeNodes = memberIdTreeMap.get("tpo_sheet" + "_" + sheetId);
            if (EmptyCheckUtils.isNotEmpty(sheetTreeNodes)) {
                // 按模板ID/税种ID过滤节点是否存在
                List<DimensionTreeNode> filterTreeNodes = null;
                if (StringUtil.isNotBlank(templateId)) {
                    List<DimensionTreeNode> templateNodes = memberIdTreeMap.get("tpo_multi_template" + "_" + templateId);
                    if (EmptyCheckUtils.isNotEmpty(templateNodes)) {
                        String parentId = templateNodes.get(0).getId();
                        filterTreeNodes = sheetTreeNodes.stream().filter(v -> v.getParentid().equals(parentId)).collect(Collectors.toList());
                    }
                } else if (StringUtil.isNotBlank(taxtypeId)) {
                    List<DimensionTreeNode> taxTypeNodes = memberIdTreeMap.get("bd_taxcategory" + "_" + taxtypeId);
                    if (EmptyCheckUtils.isNotEmpty(taxTypeNodes)) {
                        String parentId = taxTypeNodes.get(0).getId();
                        filterTreeNodes = sheetTreeNodes.stream().filter(v -> v.getParentid().equals(parentId)).collect(Collectors.toList());
                    }
                }
                if (filterTreeNodes != null && EmptyCheckUtils.isNotEmpty(filterTreeNodes)) {
                    node = filterTreeNodes.get(0).getTreeNode();
                } else {
                    node = sheetTreeNodes.get(0).getTreeNode();
                }
            }
        }
        if (node == null) {
            node = root;
        }
        TreeView treeView = getView().getControl("treeview");
        treeView.focusNode(node);
    }

    /**
     * 执行操作
     */
    private void doAction(String operation, String sheetId) {
        // Example: sheetId "1001" exists and operation is blank, so edit runs; with operation
        // "copy", copy runs. A blank or unknown sheetId forces addnew whatever the operation. An
        // existing sheet with any other operation opens nothing.
        if (!StringUtil.isBlank(sheetId) && MultiSheetBusiness.existSheet(Long.valueOf(sheetId))) {
            // 有sheetId，且系统中存在该报表，按传入operation / edit操作执行
            if (StringUtil.isNotBlank(sheetId) && StringUtil.isBlank(operation)) {
                operation = "edit";
            }
        } else {
            // 操作为新增
            operation = "addnew";
        }
        if("addnew".equals(operation)){
            addnew();
        }else if ("edit".equals(operation)) {
            edit(sheetId);
        } else if ("copy".equals(operation)) {
            copy(sheetId);
        }
    }

    private void edit(Object pkId){
        // Copies the parent's custom params so the child gets the same context, adds the isext
        // flag, and opens the sheet in edit status inside "billinfo". The new page id replaces
        // CHILDPAGEID so getChildView and forwarded operations reach this bill.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(pkId);
        billShowParameter.setFormId("tpo_sheet");
        billShowParameter.setCustomParams(new HashMap<>(this.getView().getFormShowParameter().getCustomParams()));
        billShowParameter.setCustomParam("isext", MultiDiUtils.checkIsExt(getView()));
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.setStatus(OperationStatus.EDIT);
        billShowParameter.getOpenStyle().setTargetKey("billinfo");
        this.getView().showForm(billShowParameter);
        getPageCache().put(CHILDPAGEID, billShowParameter.getPageId());
    }

    private void addnew(){
        // Opens an empty tpo_sheet in add-new status in the same container, carrying the parent's
        // custom params and the dimensionMemberIdMap param when present; CHILDPAGEID is then
        // pointed at this new page.
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setCustomParams(new HashMap<>(this.getView().getFormShowParameter().getCustomParams()));
        billShowParameter.setCustomParam("isext", MultiDiUtils.checkIsExt(getView()));
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("dimensionMemberIdMap")) {
            billShowParameter.setCustomParam("dimensionMemberIdMap", this.getView().getFormShowParameter().getCustomParams().get("dimensionMemberIdMap"));
        }
        billShowParameter.setPkId(null);
        billShowParameter.setFormId("tpo_sheet");
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.getOpenStyle().setTargetKey("billinfo");
        this.getView().showForm(billShowParameter);
        getPageCache().put(CHILDPAGEID, billShowParameter.getPageId());
    }

    private void copy(Object pkId){
        // The id is turned into a Long through toString, so both Long and String ids work; a
        // non-numeric id throws NumberFormatException.
        BillShowParameter billShowParameter = new BillShowParameter();
        // Copy opens the existing sheet's id as a new bill (a copy of it) with the iscopy flag.
        billShowParameter.setPkId(Long.valueOf(pkId.toString()));
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        billShowParameter.setCustomParams(new HashMap<>(this.getView().getFormShowParameter().getCustomParams()));
        billShowParameter.getCustomParams().put("iscopy", true);
        billShowParameter.setCustomParam("isext", MultiDiUtils.checkIsExt(getView()));
        billShowParameter.setFormId("tpo_sheet");
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.getOpenStyle().setTargetKey("billinfo");
        this.getView().showForm(billShowParameter);
        getPageCache().put(CHILDPAGEID, billShowParameter.getPageId());
    }
}
