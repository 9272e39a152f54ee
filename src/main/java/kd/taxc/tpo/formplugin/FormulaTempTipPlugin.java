/*
 * Helps the user build formula text by appending a reference to largetextfield, built from one
 * node picked in each of two trees. At creation it fills the entity_select combo with the entities
 * returned for the templateType parameter, then builds both trees from the chosen entity's
 * metadata. One node set has a node per option of the entity's ewblxh combo property, and the
 * other has a node per displayable property outside BASE_FIELD_LAST. A Boolean page-cache entry
 * under button_change records which tree control holds which node set; initTree writes it, and
 * changeClick and the formulaadd click read it. btn_submit returns the accumulated text to the
 * parent view and closes the form.
 */
package kd.taxc.tpo.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;

/**
 * 公式模板编辑表单插件
 * */
public class FormulaTempTipPlugin extends AbstractFormPlugin{
    /**
     * The combo property whose options become row nodes; it is also one of the properties left out
     * of the field nodes.
     */
    private static final String EWBLXH = "ewblxh";
    private static final String ENTITY_SELECT = "entity_select";
    private static final String ROW_TREE = "rowtree";
    private static final String COLUMN_TREE = "columntree";
    private static final String BUTTON_CHANGE = "button_change";
    /** 以下表字段无使用意义，可根据需要跳过 */
    private static final Set<String> BASE_FIELD_LAST = new HashSet<String>(){
        private static final long serialVersionUID = 1L;
        {
            add("id");
            add(EWBLXH);
            add("ewblname");
            add("sbbid");
        }
    };


    @Override
    public void registerListener(EventObject e) {
        // Registered on its own because click rebuilds the trees, with the sides swapped, for this
        // key.
        this.addClickListeners(BUTTON_CHANGE);
        this.addClickListeners("btn_cancel", "btn_submit", "add", "minu",
                "miv", "div", "khz", "khs", "wh", "mh", "formulaadd","buttonap","buttonap1","buttonap2","buttonap3","buttonap4","buttonap5","buttonap6","buttonap7","buttonap8","buttonap9");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // These fields are hidden on every new form; only the type change handler later shows
        // tablecontent again.
        this.getView().setVisible(false, "tablecontent", "tableid", "fieldid", "filterjson", "mainid","ischild","condition");
        // An optional entity id passed by the caller is preselected here, and the loop below keeps
        // it only if it is among the offered entities.
        String entityId = (String)getView().getFormShowParameter().getCustomParam("entityid");
        if (entityId != null) {
            this.getModel().setValue(ENTITY_SELECT, entityId);
        }
        String templateType = (String)getView().getFormShowParameter().getCustomParam("templateType");
        Map<String, String> tableMap = TemplateUtils.queryEntityByTypeId(templateType);
        // The loop ends with the passed entityId selected when it is a key of tableMap, else the
        // first key; with entityId "b" and keys a, b, c, the value goes a, then b. With an empty
        // map the value set above stays.
        int index = 0;
        Iterator<Map.Entry<String, String>> it = tableMap.entrySet().iterator();
        List<ComboItem> combos = new ArrayList<>(tableMap.size());
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            ComboItem item = new ComboItem();
            item.setId(entry.getKey());
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            combos.add(item);
            if (index == 0) {
                this.getModel().setValue(ENTITY_SELECT, entry.getKey());
            }
            if (entry.getKey().equals(entityId)) {
                this.getModel().setValue(ENTITY_SELECT, entityId);
            }
            index++;
        }
        ComboEdit comboEdit = this.getView().getControl(ENTITY_SELECT);
        comboEdit.setComboItems(combos);
        // The layout starts unswapped (true), with row nodes in rowtree and field nodes in
        // columntree.
        TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, true);
        initTree(true);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BUTTON_CHANGE.equals(key)) {
            changeClick();
        }
        // Only the text field is handed back; it is set as return data and sent to the parent
        // before the view closes.
        if ("btn_submit".equals(key)) {
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("largetextfield", getView().getModel().getValue("largetextfield"));
            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
        else if ("formulaadd".equals(key)) {
            String templateType = (String)getView().getFormShowParameter().getCustomParam("templateType");
            // Without a templateType parameter the button does nothing.
            if (null != templateType) {
                // After a swap the two trees hold each other's nodes, so the row pick is read
                // from columntree and the field pick from rowtree.
                boolean swapped = !TreeUtils.getCache(this.getPageCache(), BUTTON_CHANGE, Boolean.class);
                TreeView rowTreeView = this.getView().getControl(swapped ? COLUMN_TREE : ROW_TREE);
                TreeView columnTreeView = this.getView().getControl(swapped ? ROW_TREE : COLUMN_TREE);
                List<Map<String, Object>> rowListMap = rowTreeView.getTreeState().getSelectedNodes();
                List<Map<String, Object>> columnListMap = columnTreeView.getTreeState().getSelectedNodes();
                // Both trees need a selection, and only the first selected node of each is used; a
                // selected root node contributes the id "ROOT".
                if (rowListMap.size() > 0 && columnListMap.size() > 0) {
                    String row = (String)rowListMap.get(0).get("id");
                    String column = (String)columnListMap.get(0).get("id");
                    String formulatype = (String)getView().getFormShowParameter().getCustomParam("formulatype");
                    if (null != formulatype && formulatype.equals("2")) {
                        // Row ids look like entity#value, so with row "e#1" and column "amt" this
                        // appends "{F[{Q[e#1#amt]}]}".
                        this.setValue("{F[{Q[" + row + "#" + column + "]}]}");
                    }else {
                        // Other formula types get the underscore form, so row "e#1" and column
                        // "amt" append "{{e_1_amt}}".
                        this.setValue("{{" + row.replace('#', '_') + '_' + column + "}}");
                    }
                }
            }
        }
    }

    /**
     * Appends to the current text instead of replacing it, so repeated formulaadd clicks build up
     * one expression.
     */
    private void setValue(String values) {
        this.getModel().setValue("largetextfield",  this.getModel().getValue("largetextfield") + values);
    }


    /**
     * Writes showType to the cache before building, so the cached flag always matches the layout
     * drawn below. Both node sets are rebuilt from the entity currently in entity_select.
     */
    private void initTree(Boolean showType) {
        TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, showType);
        String entityId = (String)this.getView().getModel().getValue(ENTITY_SELECT);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
        ComboProp ewblxhProp = (ComboProp)mainPros.get(EWBLXH);
        TreeNode rowRoot = new TreeNode();
        rowRoot.setId("ROOT");
        rowRoot.setText(ResManager.loadKDString("根节点", "FormulaTempTipPlugin_0", "taxc-tpo"));
        rowRoot.setParentid("");
        List<TreeNode> ewblNodeList = new ArrayList<>();
        // An entity without an ewblxh property gets a row tree that holds only the root.
        if (null != ewblxhProp) {
            List<ValueMapItem> listItem = ewblxhProp.getComboItems();
            for (ValueMapItem item : listItem) {
                TreeNode node = new TreeNode();
                node.setParentid("");
                // The row id joins the entity id and the option value with '#', which is the row
                // part formulaadd writes into the text.
                node.setId(entityId + '#' + item.getValue());
                node.setText(item.getName().getLocaleValue());
                ewblNodeList.add(node);
            }
        }
        rowRoot.addChildren(ewblNodeList);
        List<TreeNode> childListNode = new ArrayList<>();

        TreeNode columnRoot = new TreeNode();
        columnRoot.setId("ROOT");
        columnRoot.setText(ResManager.loadKDString("根节点", "FormulaTempTipPlugin_0", "taxc-tpo"));
        columnRoot.setParentid("");
        for (IDataEntityProperty property : mainPros) {
            // Properties with no display name are left out, as are the ones in BASE_FIELD_LAST.
            if (!BASE_FIELD_LAST.contains(property.getName()) && null != property.getDisplayName()) {
                TreeNode propertyNode = new TreeNode();
                propertyNode.setId(property.getName());
                propertyNode.setParentid("");
                propertyNode.setText(property.getDisplayName().getLocaleValue());
                childListNode.add(propertyNode);
            }
        }

        columnRoot.addChildren(childListNode);

        // With true the row nodes go into rowtree and the field nodes into columntree; with false
        // the same node sets go into the opposite controls.
        if (showType) {
            TreeView rowTreeView = this.getView().getControl(ROW_TREE);
            // Existing nodes are deleted first so that a rebuild does not stack a second root onto
            // the tree.
            rowTreeView.deleteAllNodes();
            rowTreeView.addNode(rowRoot);
            TreeView columnTreeView = this.getView().getControl(COLUMN_TREE);
            columnTreeView.deleteAllNodes();
            columnTreeView.addNode(columnRoot);
            TreeUtils.expandAll(rowTreeView, rowRoot);
            TreeUtils.expandAll(columnTreeView, columnRoot);
        }else {
            TreeView rowTreeView = this.getView().getControl(COLUMN_TREE);
            rowTreeView.deleteAllNodes();
            rowTreeView.addNode(rowRoot);
            TreeUtils.expandAll(rowTreeView, rowRoot);
            TreeView columnTreeView = this.getView().getControl(ROW_TREE);
            columnTreeView.deleteAllNodes();
            columnTreeView.addNode(columnRoot);
            TreeUtils.expandAll(columnTreeView, columnRoot);
        }

    }


    /**
     * Reads the cached layout flag and rebuilds with its inverse, so each click swaps which
     * control shows rows and which shows fields.
     */
    public void changeClick() {
        Boolean showType = TreeUtils.getCache(this.getPageCache(), BUTTON_CHANGE, Boolean.class);
        initTree(!showType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // A non-blank entity change rebuilds both trees in the unswapped layout and stores the
        // entity id in the page cache under entity_select.
        if (ENTITY_SELECT.equals(name)) {
            String entityId = (String)this.getView().getModel().getValue(ENTITY_SELECT);
            if (StringUtils.isNotBlank(entityId)) {
                TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, true);
                initTree(true);
                TreeUtils.putCache(this.getPageCache(), ENTITY_SELECT, entityId);
            }
        }else if ("type".equals(name)) {
            String type = (String)this.getModel().getValue("type");
            // The value "{S[values]}" shows tablecontent and hides flexpanelap3; any other type,
            // including null, does the reverse.
            if ("{S[values]}".equals(type)) {
                this.getView().setVisible(true, "tablecontent");
                this.getView().setVisible(false, "flexpanelap3");
            }else {
                this.getView().setVisible(true, "flexpanelap3");
                this.getView().setVisible(false, "tablecontent");
            }

        }
    }
}
