/*
 * Runs a dialog where the user picks row and column dimension members of one model from two
 * check-box trees, then returns the picked leaf members to the calling form. buildTree fills each
 * tree by querying a member entity with the getDefaultFilters list, then stores the built root in
 * the page cache under the tree key. A search or an F7 pick adds to those filters and rebuilds one
 * tree, which also empties that side's selected-rows entry. Checking nodes updates the
 * selected-rows entry and its count label, and deleting entry rows unchecks the matching leaves.
 * The submit button checks both sides and returns them as row and column lists.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description 维度选择
 */
public class DimensionSelectPlugin extends AbstractFormPlugin implements AfterF7SelectListener,
        BeforeF7SelectListener,TreeNodeCheckListener,SearchEnterListener {
    /**
     * Tree control keys. loadSelectedList and loadTreeSelected build these keys as the flag "row"
     * or "column" plus "tree", so the two spellings must stay in step.
     */
    private static final String ROW_TREE = "rowtree";
    private static final String COLUMN_TREE = "columntree";
    /**
     * Number of rows held in one TableValueSetter before they are flushed to the entry as a single
     * batch.
     */
    private static final int BATCHSIZE = 1000;
    /**
     * Maps each F7 member field and search box to the tree it rebuilds: the plain keys go to the
     * row tree and the keys ending in "1" go to the column tree. A key missing from this map gives
     * a null tree id.
     */
    private static Map<String,String> SEARCH_MAP = new HashMap<String,String>(4){
        {
            put("mulbasedatafield",ROW_TREE);
            put("mulbasedatafield1",COLUMN_TREE);
            put("searchap",ROW_TREE);
            put("searchap1",COLUMN_TREE);
        }
    };
    /**
     * Maps a tree key to the member entity that is queried to fill that tree.
     */
    private static Map<String,String> TREE_MAP = new HashMap<String,String>(4){
        {
            put(ROW_TREE,"tpo_row_member");
            put(COLUMN_TREE,"tpo_col_member");
        }
    };
    /**
     * Wires the two buttons, node-check events on both trees, enter on both search boxes, and
     * before and after F7 events on both member fields. Every one of these controls must exist on
     * the form, because the results of getControl are used without a null check.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btn_cancel", "btn_submit");
        TreeView rowTree = this.getView().getControl(ROW_TREE);
        rowTree.addTreeNodeCheckListener(this);
        TreeView colomnTree = this.getView().getControl(COLUMN_TREE);
        colomnTree.addTreeNodeCheckListener(this);

        Search search = this.getControl("searchap");
        Search search1 =this.getControl("searchap1");

        search.addEnterListener(this);
        search1.addEnterListener(this);
        for (String key : new String[]{"mulbasedatafield", "mulbasedatafield1"}) {
            BasedataEdit memberEdit = this.getControl(key);
            memberEdit.addBeforeF7SelectListener(this);
            memberEdit.addAfterF7SelectListener(this);
        }

    }

    /**
     * Rebuilds the tree linked to the search box. It uses the default filters, plus a prefix match
     * on number when the text is not blank, so "101" becomes like "101%". Blank text rebuilds with
     * the default filters only. Rebuilding also clears that side's selected list.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search edit = (Search)evt.getSource();
        String key = edit.getKey();
        String treeViewId = SEARCH_MAP.get(key);
        ArrayList<QFilter> defaultFilters = getDefaultFilters();
        if(StringUtil.isNotBlank(evt.getText())){
            defaultFilters.add(new QFilter("number","like",evt.getText()+"%"));
        }
        buildTree(treeViewId, TREE_MAP.get(treeViewId),defaultFilters);
        TreeView treeView = this.getView().getControl(treeViewId);
        // Reads back the root that buildTree just cached, then expands each of its top-level
        // children so the matches are visible.
        TreeNode root = TreeUtils.getCache(this.getPageCache(), treeViewId, TreeNode.class);
        root.getChildren().forEach(v -> treeView.expand(v.getId()));
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView treeView = (TreeView) event.getSource();
        String key = treeView.getKey();
        // Any tree other than the row tree is handled as the column side.
        if(ROW_TREE.equalsIgnoreCase(key)){
            loadSelectedList("row");
        }else{
            loadSelectedList("column");
        }
    }

    /**
     * Brings entryentity_<flag> in line with the tree's checked nodes. Rows whose id is no longer
     * checked are removed. Each checked leaf that has no row yet is appended, and rows that
     * already exist keep their order.
     */
    private void loadSelectedList(String flag){
        TreeView treeView = this.getView().getControl(flag + "tree");
        TreeView.TreeState treeState = treeView.getTreeState();
        List<Map<String, Object>> selectNodes = treeState.getCheckedNodes();
        List<String> selectNodeIds = treeState.getCheckedNodeIds();
        // A node counts as a leaf when it is not ROOT and its isParent value is not TRUE, so a
        // node with no isParent value also counts as a leaf.
        List<Map<String, Object>> leafNodes = selectNodes.stream().filter(v -> !"ROOT".equals(v.get("id")) && !Boolean.TRUE.equals(v.get("isParent"))).collect(Collectors.toList());
        Label label = this.getControl("label_" + flag);
        // The label counts checked leaves, not entry rows.
        label.setText(String.format(ResManager.loadKDString("已选（%s）","DimensionSelectPlugin_5","taxc-tpo", new Object[0]), leafNodes.size()));
        // The rows are changed directly inside beginInit and endInit, so updateView at the end is
        // what refreshes the grid.
        getModel().beginInit();
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_" + flag);
        // Kept rows are matched against every checked id, including parents and ROOT. A row
        // survives only if its id is still checked.
        DynamicObjectCollection removeEntries = entries.stream().filter(entry -> !selectNodeIds.contains(entry.getString("id_" + flag))).collect(Collectors.toCollection(DynamicObjectCollection::new));
        entries.removeAll(removeEntries);
        // Ids already present. Each new id is added after it is queued, so a leaf that appears
        // twice among the checked nodes gives only one row.
        Set<String> idSet = entries.stream().map(entry -> entry.getString("id_" + flag)).collect(Collectors.toSet());
        TreeNode root = TreeUtils.getCache(getPageCache(),flag + "tree",TreeNode.class);
        IDataModel dataModel = this.getModel();
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        TableValueSetter vs = getTableValueSetter(flag);
        int rowCount = 0;
        int size = leafNodes.size();
        // Flushes every BATCHSIZE queued rows. For example, 2500 new leaves are written as 1000
        // and 1000 inside the loop, and the remaining 500 are written after it.
        for (int i = 0; i < size; i++) {
            Map<String, Object> data = leafNodes.get(i);
            String id = (String)data.get("id");
            if(!idSet.contains(id)){
                loadRowData(data,vs);
                rowCount = vs.getCount();
                if(rowCount >= BATCHSIZE){
                    model.batchCreateNewEntryRow("entryentity_" + flag, vs);
                    // A fresh setter after each flush keeps the rows already written from being
                    // submitted again.
                    vs = getTableValueSetter(flag);
                }
                idSet.add(id);
            }
        }
        // Writes whatever is left from the last partial batch. If nothing is left, no batch call
        // is made.
        rowCount = vs.getCount();
        if(rowCount > 0){
            model.batchCreateNewEntryRow("entryentity_" + flag, vs);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity_" + flag);
    }

    /**
     * The field order (id, name, parentid) must match the order in which loadRowData fills each
     * row.
     */
    private TableValueSetter getTableValueSetter(String flag){
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id_" + flag);
        vs.addField("name_" + flag);
        vs.addField("parentid_" + flag);
        return vs;
    }

    /**
     * Fills one row by position from a checked-node map: its id, text and parentid go into the id,
     * name and parentid fields.
     */
    private void loadRowData(Map<String, Object> data,TableValueSetter vs){
        List<String> fields = vs.getFields();
        Object[] container = new Object[fields.size()];
        int index = 0;
        container[index++] = data.get("id");
        container[index++] = data.get("text");
        container[index++] = data.get("parentid");
        vs.addRow(container);
    }

    /**
     * Empties the selected-rows entry and resets its label to zero. The tree's check state is not
     * touched here.
     */
    private void clearSelectedList(String flag){
        this.getModel().deleteEntryData("entryentity_" + flag);
        Label label = this.getControl("label_" + flag);
        label.setText(String.format(ResManager.loadKDString("已选（%s）","DimensionSelectPlugin_5","taxc-tpo", new Object[0]), 0));
    }

    /**
     * Operation keys carry the side after the underscore. For example, "deleteentry_row" gives
     * "row" and "movetop_column" gives "column". Only the second part of split("_") is used.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.startsWith("deleteentry_")) {
            loadTreeSelected(operateKey.split("_")[1]);
        }else if (operateKey.startsWith("movetop_")){
            setEntryRowTop(operateKey.split("_")[1]);
        }else if (operateKey.startsWith("movebuttom_")){
            setEntryRowBottom(operateKey.split("_")[1]);
        }
    }

    /**
     * Runs after entry rows are deleted. The label shows the remaining row count, and each checked
     * leaf whose id no longer has a row is unchecked. Parent nodes are not unchecked here.
     */
    private void loadTreeSelected(String flag){
        TreeView treeView = this.getView().getControl(flag + "tree");
        TreeView.TreeState treeState = treeView.getTreeState();
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_"+flag);
        Label label = this.getControl("label_" + flag);
        label.setText(String.format(ResManager.loadKDString("已选（%s）","DimensionSelectPlugin_5","taxc-tpo", new Object[0]), entries.size()));
        Set<String> idSet = entries.stream().map(entry -> entry.getString("id_" + flag)).collect(Collectors.toSet());
        List<Map<String, Object>> selectNodes = treeState.getCheckedNodes();
        List<String> removeNodes = selectNodes.stream().filter(v -> !"ROOT".equals(v.get("id")) && !Boolean.TRUE.equals(v.get("isParent")) && !idSet.contains(v.get("id"))).map(v -> (String) v.get("id")).collect(Collectors.toList());
        treeView.uncheckNodes(removeNodes);
    }

    /**
     * Moves the selected grid rows of entryentity_<flag> to the top. When no row is selected, an
     * error notification is shown.
     */
    private void setEntryRowTop(String flag){
        EntryGrid entryGrid = this.getView().getControl("entryentity_" + flag);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。","DimensionSelectPlugin_6","taxc-tpo", new Object[0]));
        }
        this.getModel().setEntryRowTop("entryentity_" + flag,selectRows);
    }

    /**
     * Moves the selected grid rows of entryentity_<flag> to the bottom. When no row is selected,
     * an error notification is shown.
     */
    private void setEntryRowBottom(String flag){
        EntryGrid entryGrid = this.getView().getControl("entryentity_" + flag);
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。","DimensionSelectPlugin_6","taxc-tpo", new Object[0]));
        }
        this.getModel().setEntryRowBottom("entryentity_" + flag,selectRows);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        // Without a modelid custom parameter, neither tree is built and both stay empty.
        if(modelid == null){
            return;
        }
        // buildTree only reads the filter list, so one list can be shared by both trees.
        ArrayList<QFilter> qFilters = getDefaultFilters();

        buildTree(ROW_TREE, "tpo_row_member",qFilters);
        buildTree(COLUMN_TREE, "tpo_col_member",qFilters);
    }

    /**
     * Returns a new mutable list on each call, so a caller can append filters without affecting
     * other callers. It limits results to status C, enable 1 and the modelid model. When the
     * number custom parameter is not blank, it also requires number to start with that value.
     */
    private ArrayList<QFilter> getDefaultFilters(){
        Object modelid = this.getView().getFormShowParameter().getCustomParam("modelid");
        ArrayList<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("status","=", "C"));
        qFilters.add(new QFilter("enable","=","1"));
        qFilters.add(new QFilter("model","=",modelid));
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        if(StringUtil.isNotBlank(number)){
            qFilters.add(new QFilter("number","like",number +"%"));
        }
        return qFilters;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_submit".equals(key)) {
            TreeView rowTreeView = this.getView().getControl(ROW_TREE);
            TreeView columnTreeView = this.getView().getControl(COLUMN_TREE);

            // Checked ids are member numbers, because buildTree uses the number as the node id.
            // These lists can also include parent nodes and ROOT.
            List<String> rowids = rowTreeView.getTreeState().getCheckedNodeIds();
            List<String> columids = columnTreeView.getTreeState().getCheckedNodeIds();
            if (EmptyCheckUtils.isEmpty(rowids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择行维成员", "DimensionSelectPlugin_0","taxc-tpo", new Object[0]));
                return;
            }

            if (EmptyCheckUtils.isEmpty(columids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择列维成员", "DimensionSelectPlugin_1", "taxc-tpo", new Object[0]));
                return;
            }
            // Keeps only checked numbers that are leaf members. For example, checked ROOT, A and
            // A01, where only A01 is a leaf, gives rowSet {A01}.
            QFilter qFilter = new QFilter("isleaf", "=", Boolean.TRUE);
            DynamicObjectCollection rowQuery = QueryServiceHelper.query("tpo_row_member", "number", new QFilter[]{new QFilter("number", "in", rowids), qFilter});
            DynamicObjectCollection colQuery = QueryServiceHelper.query("tpo_col_member", "number", new QFilter[]{new QFilter("number", "in", columids), qFilter});
            Set<String> rowSet = rowQuery.stream().map(item -> item.getString("number")).collect(Collectors.toSet());
            Set<String> colSet = colQuery.stream().map(item -> item.getString("number")).collect(Collectors.toSet());
            // The returned lists come from the entry rows rather than the tree, so they keep the
            // order set by move top and move bottom. Only leaf numbers are kept.
            DynamicObjectCollection rowEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_row");
            DynamicObjectCollection columnEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity_column");
            List<Map<String, Object>> rowList = rowEntries.stream().map(entry -> {
                Map<String, Object> map1 = new HashMap<>(4);
                map1.put("id", entry.getString("id_row"));
                map1.put("text", entry.getString("name_row"));
                map1.put("parentid", entry.getString("parentid_row"));
                map1.put("isParent", Boolean.FALSE);
                return map1;
            }).collect(Collectors.toList());
            List<Map<String, Object>> columnList = columnEntries.stream().map(entry -> {
                Map<String, Object> map1 = new HashMap<>(4);
                map1.put("id", entry.getString("id_column"));
                map1.put("text", entry.getString("name_column"));
                map1.put("parentid", entry.getString("parentid_column"));
                map1.put("isParent", Boolean.FALSE);
                return map1;
            }).collect(Collectors.toList());
            List<Map<String, Object>> rowListMap = rowList.stream().filter(item -> rowSet.contains(item.get("id"))).collect(Collectors.toList());
            List<Map<String, Object>> columnListMap = columnList.stream().filter(item -> colSet.contains(item.get("id"))).collect(Collectors.toList());
            // This fails when none of the entry rows is a leaf member, even if the tree has
            // checked nodes.
            if (EmptyCheckUtils.isEmpty(rowListMap)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择行维成员叶子节点", "DimensionSelectPlugin_3", "taxc-tpo", new Object[0]));
                return;
            }
            if (EmptyCheckUtils.isEmpty(columnListMap)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择列维成员叶子节点", "DimensionSelectPlugin_4", "taxc-tpo", new Object[0]));
                return;
            }
            // Drops any ROOT or parent entry before the list is returned.
            List<Map<String, Object>> rowListMap1 = new ArrayList<>(rowListMap.size());
            for (Map<String, Object> map : rowListMap) {
                if ("ROOT".equals(map.get("id"))) {
                    continue;
                }
                if(Boolean.TRUE.equals(map.get("isParent"))){
                    continue;
                }
                rowListMap1.add(map);
            }
            rowListMap = rowListMap1;
            List<Map<String, Object>> rowListMap2 = rowListMap;

            List<Map<String, Object>> columnListMap1 = new ArrayList<>(rowListMap2.size());
            for (Map<String, Object> map : columnListMap) {
                if ("ROOT".equals(map.get("id"))) {
                    continue;
                }
                if(Boolean.TRUE.equals(map.get("isParent"))){
                    continue;
                }
                columnListMap1.add(map);
            }
            columnListMap = columnListMap1;
            List<Map<String, Object>> columnListMap2 = columnListMap;
            if (rowListMap2.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择行维成员", "DimensionSelectPlugin_0", "taxc-tpo", new Object[0]));
                return;
            }
            if (columnListMap2.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择列维成员", "DimensionSelectPlugin_1", "taxc-tpo", new Object[0]));
                return;
            }
            // The parent receives a map with "row" and "column" keys. Each holds maps with id (the
            // member number), text, parentid (the parent number) and isParent.
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("row", rowListMap2);
            returnData.put("column", columnListMap2);
            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        } else if ("btn_cancel".equals(key)) {
            // Cancel closes the dialog without setting return data.
            this.getView().close();
        }
    }

    /**
     * Queries the member entity ordered by id. It makes one node per member, using the number as
     * id, the name as text and the parent's number as parent id. TreeUtils.buildWithChildren links
     * these nodes, and the top-level result hangs under a synthetic ROOT. The tree's nodes are
     * then replaced, the root is cached under treeViewId, and that side's selected list is
     * cleared.
     */
    private void buildTree(String treeViewId, String dimensionEntityId,List<QFilter> filters) {
        DynamicObjectCollection dcs = QueryServiceHelper.query(dimensionEntityId, "isleaf,id,number,name,parent.number as parent",
                filters.toArray(new QFilter[filters.size()]), "id");
        List<TreeNode> nodeList = new ArrayList<TreeNode>();
        for (DynamicObject obj : dcs){
            TreeNode leftRoot = new TreeNode();
            String number = obj.getString("number");
            String name = obj.getString("name");
            String parentid = obj.getString("parent");
            leftRoot.setId(number);
            leftRoot.setText(name);
            leftRoot.setParentid(parentid);
            nodeList.add(leftRoot);
        }
        List<TreeNode> treeNodes = TreeUtils.buildWithChildren(nodeList);
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        // When the dialog was opened with a number prefix, the top-level nodes are shown expanded.
        if(StringUtil.isNotBlank(number)){
            treeNodes.forEach(v -> v.setIsOpened(true));
        }
        TreeNode leftRoot = createRoot();
        leftRoot.addChildren(treeNodes);
        setTreeNode(treeViewId, leftRoot);
        TreeUtils.putCache(this.getPageCache(),treeViewId,leftRoot);
        // Clears the selected list so it does not keep members from the nodes that were just
        // replaced. Any key other than the row tree clears the column side.
        clearSelectedList(treeViewId.equalsIgnoreCase(ROW_TREE) ? "row" : "column");
    }

    /**
     * The synthetic root has the id "ROOT". loadSelectedList, loadTreeSelected and click skip this
     * id.
     */
    private TreeNode createRoot() {
        TreeNode columnRoot = new TreeNode();
        columnRoot.setId("ROOT");
        columnRoot.setText(ResManager.loadKDString("根节点", "DimensionSelectPlugin_2", "taxc-tpo", new Object[0]));
        columnRoot.setParentid("");
        return columnRoot;
    }

    private void setTreeNode(String treeName, TreeNode rootNode) {
        TreeView treeView = this.getView().getControl(treeName);
        // Removes all existing nodes before the new root is added, so nodes from an earlier build
        // are not mixed with the new ones.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        rootNode.setIsOpened(true);

    }

    /**
     * Rebuilds one tree from an F7 pick, narrowing the default filters by the first source that
     * has values. The order is: selected row primary keys, then input values read as longs, then
     * input texts split on commas and matched as numbers. For example, "R01,R02" gives number in
     * (R01, R02). If no source has values, the tree is left as it is.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        ArrayList<QFilter> defaultFilters = getDefaultFilters();
        BasedataEdit edit = (BasedataEdit)afterF7SelectEvent.getSource();
        String key = edit.getKey();
        String treeViewId = SEARCH_MAP.get(key);
        ListSelectedRowCollection selectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
        List<Object> inputValues = afterF7SelectEvent.getInputValues();
        List<String> inputTexts = afterF7SelectEvent.getInputTexts();
        if(selectedRowCollection != null && selectedRowCollection.size() > 0){
            defaultFilters.add(new QFilter("id","in",selectedRowCollection.getPrimaryKeyValues()));
            buildTree(treeViewId, TREE_MAP.get(treeViewId),defaultFilters);
        }else if(inputValues != null && inputValues.size() > 0){
            // Each input value is parsed with Long.parseLong on its string form, so a non-numeric
            // value throws NumberFormatException.
            List<Long> collect = inputValues.stream().map(item -> Long.parseLong(item.toString())).collect(Collectors.toList());
            defaultFilters.add(new QFilter("id","in",collect));
            buildTree(treeViewId, TREE_MAP.get(treeViewId),defaultFilters);
        }else if(EmptyCheckUtils.isNotEmpty(inputTexts)){
            List<String> numbers = new ArrayList<>(16);
            for (String inputText : inputTexts) {
                if(inputText != null){
                    String[] split = inputText.split(",");
                    numbers.addAll(Arrays.asList(split));
                }
            }
            if (numbers.size() > 0) {
                defaultFilters.add(new QFilter("number", "in", numbers));
                buildTree(treeViewId, TREE_MAP.get(treeViewId),defaultFilters);
            }
        }
    }

    /**
     * Gives the F7 list's tree filter and list filter the same default filters. Picks are then
     * limited to approved, enabled members of the same model and, when the number parameter is
     * set, to numbers with that prefix.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ArrayList<QFilter> defaultFilters = getDefaultFilters();
        ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        formShowParameter.getTreeFilterParameter().setQFilters(defaultFilters);
        formShowParameter.getListFilterParameter().setQFilters(defaultFilters);

    }
}
