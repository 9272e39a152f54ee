/*
 * Shows a tree next to a bill list of common dimension members. Each tree click first clears the
 * "nodeid" page-cache entry. It stores the clicked node's id only when that id is neither blank
 * nor the root id "0", and then refreshes the list. After new data the model's root is focused and
 * clicked, so the list loads once with no node cached. The tree toolbar's new, edit and delete
 * buttons are made visible.
 */
package kd.taxc.tpo.formplugin.commondimension;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;

public class CommonDimensionMemberListPlugin extends StandardTreeListPlugin implements TreeNodeClickListener {
    //树结构
    private static final String TREE_VIEW = "treeview";
    //工具栏
    public static final String TOOL_BAR_AP = "toolbarap";
    /**
     * 新增一个节点
     */
    private static final String BTN_NEW = "btnnew";

    /**
     * 修改树节点
     */
    private static final String BTN_EDIT = "btnedit";

    /**
     * 删除树节点
     */
    private static final String BTN_DEL = "btndel";

    /**
     * Page-cache key for the clicked node id. It is missing whenever the root was clicked last.
     */
    private static final String NODEID = "nodeid";

    private static final String BILL_LIST_STAP = "billlistap";

    // 分割符
    public static final String SPLIT = "_";

    public static final String ROOTID = "0";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        addItemClickListeners(new String[]{TOOL_BAR_AP});
        TreeView treeView = (TreeView) this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }


    @Override
    public void initTreeToolbar(EventObject eventObject) {
        super.initTreeToolbar(eventObject);
        getView().setVisible(Boolean.TRUE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.buildTree();
        // Clicking the root here goes through treeNodeClick, which clears the cache and refreshes
        // the list.
        this.defaultClickNode(getTreeModel().getRoot());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    private void defaultClickNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    /**
     * 点击节点时，缓存节点id并刷新列表
     *
     * @param e 事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // The entry is removed first so that a previously cached id does not remain after a root
        // click.
        getView().getPageCache().remove(NODEID);
        if (StringUtil.isNotBlank(e.getNodeId().toString()) && (!ROOTID.equals(e.getNodeId().toString()))) {
            getView().getPageCache().put(NODEID, e.getNodeId().toString());
        }
        this.getTreeModel().getListFilter();
        BillList billList = this.getControl(BILL_LIST_STAP);
        billList.refresh();
    }

    /**
     * The empty body means the base class's tree toolbar click handling does not run.
     */
    @Override
    public void treeToolbarClick(EventObject evt) {
    }

    private void buildTree() {
    }
}
