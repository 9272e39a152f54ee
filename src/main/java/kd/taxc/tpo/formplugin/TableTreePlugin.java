/*
 * Lets the user choose a data source table and one of its amount fields, then returns both ids to
 * the calling form. At creation it builds a tree whose top-level nodes are the options of the
 * tctb_custom_datasource type combo and whose leaves are data source records filtered by group and
 * organisation, then checks a node. Clicking a node stores its id in the page cache under
 * current_node and refilters the bill list to that record's entries with isamount 1, reselecting
 * the fieldid passed in. The ok button returns tableid and fieldid from the cached node and the
 * list's first selected row.
 */
package kd.taxc.tpo.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * 选表选字段表单插件
 * */
public class TableTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
    /**
     * Page-cache key written by treeNodeClick and read by refreshByClickTreeNode and
     * returnDataToParent; it holds the last clicked node id.
     */
    private static final String CURRENT_NODE = "current_node";
    private static final String TREE = "treeviewap";
    private static final String BILL_LIST = "billlistap";


    @Override
    public void initialize() {
        // The click listener is attached in initialize so that clicks on the tree reach
        // treeNodeClick.
        TreeView treeView = this.getView().getControl(TREE);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("cancel", "ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Boolean istjsjqs = false;
        // Any non-null istjsjqs parameter switches to the ds_tjsjqs group, whatever its value.
        if(null != map.get("istjsjqs")) {
            istjsjqs = true;
        }
        loadTree(istjsjqs);
        Object nodeId = map.get("tableid");
        // A tableid passed by the caller is checked in the tree after loading, so a table picked
        // earlier is shown again.
        if (null != map.get("tableid")) {
            TreeView treeView = this.getView().getControl(TREE);
            TreeUtils.checkNode(this.getPageCache(), treeView, nodeId.toString());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String)evt.getNodeId();
        this.getPageCache().put(CURRENT_NODE, nodeId);
        refreshByClickTreeNode();
    }

    private void loadTree(Boolean istjsjqs) {
        List<QFilter> qFilters= new ArrayList<>();
        //加载树
        //根据参数做下查询过滤方案分组
        qFilters.add(new QFilter("group.number", "=", istjsjqs?"ds_tjsjqs":"ds_yscj"));
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tctb_custom_datasource");
        ComboProp typeProp = (ComboProp)mainEntityType.getProperty("type");
        List<ValueMapItem> list = typeProp.getComboItems();
        List<TreeNode> nodeList = new ArrayList<>(list.size());
        TreeNode customNode = null;
        for (ValueMapItem item : list) {
            TreeNode node = new TreeNode();
            node.setId(item.getValue());
            node.setText(item.getName().getLocaleValue_zh_CN());
            // Type nodes hang under the parent id "-1", and each record node below uses its type
            // value as its parent id, so records nest under their type.
            node.setParentid("-1");
            // The option with value "0" is held back and appended after the other type nodes, so
            // it is always the last group.
            if ("0".equals(item.getValue())) {
                customNode = node;
            }else {
                nodeList.add(node);
            }
        }
        if (null != customNode) {
            nodeList.add(customNode);
        }
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object orgs = map.get("orgs");
        // orgs is a comma-separated id list, and one base data filter per organisation joins the
        // group filter in the query; a non-numeric entry makes Long.valueOf throw.
        if (StringUtils.isNotBlank(orgs)) {
            String[] orgArr = String.valueOf(orgs).split(",");
            for(String orgId: orgArr){
                qFilters.add(BaseDataServiceHelper.getBaseDataFilter("tctb_custom_datasource", Long.valueOf(orgId)));
            }
        }

        QFilter[] qfilterArr = new QFilter[qFilters.size()];
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource", "id,bizname,type",
                qFilters.toArray(qfilterArr));
        // When no record matches, the tree is left as it was and no node is checked.
        if (collection != null && !collection.isEmpty()) {
            TreeView treeView = this.getView().getControl(TREE);
            treeView.deleteAllNodes();
            for (DynamicObject entry : collection) {
                String id = entry.getString("id");
                String name = entry.getString("bizname");
                String parentid = entry.getString("type");
                TreeNode node = new TreeNode();
                node.setId(id);
                node.setText(name);
                node.setParentid(parentid);
                nodeList.add(node);

            }
            // Type nodes and record nodes go into TreeUtils.build together, and the first node is
            // then checked.
            TreeUtils.build(treeView, nodeList, this.getPageCache(), true);
            TreeUtils.checkFirstNode(this.getPageCache(), treeView);
        }
    }

    private void refreshByClickTreeNode() {
        String nodeId = this.getPageCache().get(CURRENT_NODE);
        BillList billList = this.getView().getControl(BILL_LIST);
        billList.clearSelection();
        // The node id is parsed as a long record id, and only entries flagged isamount 1 are
        // listed, so only amount fields can be picked.
        QFilter filter = new QFilter("id", "=", Long.parseLong(nodeId)).and(new QFilter("entryentity.isamount", "=", "1"));
        billList.setFilter(filter);
        billList.refresh();
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        Object fieldId = map.get("fieldid");
        // After the list binds its data, each row whose entry key equals the fieldid parameter is
        // selected, restoring a field picked earlier.
        billList.addAfterBindDataListener(new AfterBindDataListener() {

            @Override
            public void afterBindData(AfterBindDataEvent event) {
                BillList b = (BillList)event.getSource();
                ListSelectedRowCollection allRows = b.getCurrentListAllRowCollection();
                for(int i = 0; i < allRows.size(); i++) {
                    // Equality is tested with String.equals against the raw parameter, so a
                    // fieldid that is not a String never matches.
                    if (allRows.get(i).getEntryPrimaryKeyValue().toString().equals(fieldId)) {
                        b.selectRows(i);
                    }
                }
            }

        });

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("ok".equalsIgnoreCase(key)) {
            returnDataToParent();
        }else if ("cancel".equalsIgnoreCase(key)) {
            this.getView().close();
        }
    }

    /**
     * A table is checked for first and a field second, and either missing choice shows a message
     * and keeps the form open.
     */
    private void returnDataToParent() {
        String nodeId = this.getPageCache().get(CURRENT_NODE);
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isBlank(nodeId)) {
            this.getView().showMessage(ResManager.loadKDString("请选择表", "TableTreePlugin_0", "taxc-tpo"), "", MessageTypes.Default);
            return;
        }
        BillList billList = this.getView().getControl(BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        String field = "";
        // With several rows selected only the first one's entry key is returned as the field.
        if (selectedRows.size() > 0) {
            field = selectedRows.get(0).getEntryPrimaryKeyValue().toString();
        }
        if (StringUtils.isBlank(field)) {
            this.getView().showMessage(ResManager.loadKDString("请选择字段", "TableTreePlugin_1", "taxc-tpo"), "", MessageTypes.Default);
            return;
        }
        map.put("tableid", nodeId);
        map.put("fieldid", field);
        this.getView().returnDataToParent(map);
        this.getView().close();
    }




}
