/*
 * List plugin for grouped base data. It refuses the New operation while the tree's root node is
 * current. When the form is opened with the custom parameter "dataSourceFilter" set to true, it
 * narrows the tree to nodes numbered "VAT_JXDK_BQDK" and the list to one fixed group id.
 */
package kd.taxc.tpo.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

/**
 *
 * 描述:交易类型定义列表
 */
public class BizDefListPlugin extends TemplateGroupBaseDataPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation is recognised by the class name of its source, so only the New operation
        // is checked.
        if ("kd.bos.form.operate.New".equals(args.getSource().getClass().getName())) {
            ITreeModel treeModel = this.getTreeModel();
            String currentNodeId = (String)treeModel.getCurrentNodeId();
            TreeNode root = treeModel.getRoot();
            // Compares the current node id with the root's id; a match means the root is selected.
            if (currentNodeId.equals(root.getId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("根节点不能新增数据", "BizDefListPlugin_0", "taxc-tpo", new Object[0]));
                // Cancelling stops the New operation after the error notification is shown.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        //嵌入数据源时 树根只能选增值税
        if (isDataSourceFilter()) {
            TreeListModel treeModel = (TreeListModel) getTreeModel();
            QFilter q = new QFilter("number", "=", "VAT_JXDK_BQDK");
            // The filter is added after the base tree is initialized, narrowing which nodes the
            // tree shows.
            treeModel.getTreeFilter().add(q);
        }
    }

    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();
        //嵌入数据源时 交易类型定义数据范围只能查看[增值税进项抵扣发票-进项发票]
        if(isDataSourceFilter()){
            QFilter q = new QFilter("group", "=", 1376797229121019904L);
            // The group filter is appended to the filters the list already has.
            filters.add(q);
        }
    }

    private Boolean isDataSourceFilter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // A missing "dataSourceFilter" parameter counts as false, so both filters apply only when
        // the opener passes true.
        Boolean isDataSourceFilter = (Boolean) customParams.getOrDefault("dataSourceFilter", false);
        return isDataSourceFilter;
    }
}
