/*
 * Tree list plugin that listens to the list toolbar and to node clicks on the tree view, and
 * blocks the new operation while the root node is selected. In that case it shows an error and
 * cancels, so a new record can only be started under a node other than the root.
 */
package kd.taxc.tpo.formplugin.grsds;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;

/**
 * 个人所得税自定义项目树形列表插件
 */
public class GrsdsBizdefListPlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
        TreeView tree = (TreeView) this.getView().getControl("treeview");
        // Registers this plugin as the node-click listener of the tree view named treeview.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationKey = formOperate.getOperateKey();
        if ("new".equals(operationKey)) {
            String currentNodeId = (String) this.getTreeModel().getCurrentNodeId();
            TreeNode root = this.getTreeModel().getRoot();
            // Resolves the current node id to a node under the root so that its id can be compared
            // with the root's own id.
            TreeNode currentNode = root.getTreeNode(currentNodeId, 100);
            if (root.getId().equals(currentNode.getId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("根节点不能新增数据。", "GrsdsBizdefListPlugin_0", "taxc-tpo", new Object[0]));
                // Cancelling stops the new operation, and the return ends the handler once the
                // error has been shown.
                args.setCancel(true);
                return;
            }
        }
    }
}
