/*
 * Lets the user pick a table entity from those registered for a template type, and then pick row
 * and column dimension fields from two trees. The picks go back to the calling form.
 * afterCreateNewData fills the entity combo and builds both trees. initTree puts the combo items
 * of the "ewblxh" field under one root and the other fields, sorted by leading number, under a
 * second root. A Boolean in the page cache records which root sits in the row tree, so the swap
 * button flips it and choosing another entity resets it. Submit strips the root from both
 * selections, checks that neither is empty and returns them with the fill flags and the entity's
 * display name.
 */
package kd.taxc.tpo.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

public class EntitySelectPlugin extends AbstractFormPlugin {
    private final static String ENTITY_SELECT = "entity_select";
    private final static String ROW_TREE = "rowtree";
    private final static String COLUMN_TREE = "columntree";
    /**
     * Also the page-cache key of the orientation flag: TRUE puts the "ewblxh" item nodes in the
     * row tree and the other fields in the column tree, FALSE swaps them.
     */
    private final static String BUTTON_CHANGE = "button_change";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BUTTON_CHANGE);
        this.addClickListeners("btn_cancel", "btn_submit");
        this.addClickListeners("allchoose_row", "allclear_row", "allchoose_col", "allclear_col");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // entityid only preselects a combo entry, while templateType decides which entities are
        // offered at all.
        String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityid");
        String templateType = (String) this.getView().getFormShowParameter().getCustomParam("templateType");
        Map<String, String> tableMap = TemplateUtils.queryEntityByTypeId(templateType);
        Set<Map.Entry<String, String>> entitySet = tableMap.entrySet();
        Iterator<Map.Entry<String, String>> it = entitySet.iterator();

        int index = 0;
        List<ComboItem> combos = new ArrayList<>(tableMap.size());
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            ComboItem item = new ComboItem();
            item.setId(entry.getKey());
            item.setValue(entry.getKey());
            item.setCaption(new LocaleString(entry.getValue()));
            combos.add(item);

            // The first entry becomes the default, and a later entry equal to entityid overrides
            // it. Example: entries a, b, c with entityid "b" end on b. With entityid "z", the
            // selection stays on a.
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
        // Start in the default orientation; initTree writes the same flag again from its argument.
        TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, Boolean.TRUE);
        this.initTree(Boolean.TRUE);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BUTTON_CHANGE.equals(key)) {
            this.changeClick();
        }
        if ("btn_submit".equals(key)) {
            String entityId = (String) this.getView().getModel().getValue("entity_select");
            TreeView rowTreeView = (TreeView) this.getView().getControl(ROW_TREE);
            TreeView columnTreeView = (TreeView) this.getView().getControl(COLUMN_TREE);
            // The selected lists include the root node whenever it is checked, so it is removed
            // before validating.
            List<Map<String, Object>> rowListMap = rowTreeView.getTreeState().getSelectedNodes();
            List<Map<String, Object>> columnListMap = columnTreeView.getTreeState().getSelectedNodes();

            int index = 0;
            // Only the first ROOT entry is removed. The break is required because removing from
            // the list inside a for-each and then continuing would throw
            // ConcurrentModificationException.
            for (Map<String, Object> map : rowListMap) {
                if ("ROOT".equals(map.get("id"))) {
                    rowListMap.remove(index);
                    break;
                }
                index++;
            }

            index = 0;
            for (Map<String, Object> map : columnListMap) {
                if ("ROOT".equals(map.get("id"))) {
                    columnListMap.remove(index);
                    break;
                }
                index++;
            }

            // Rows are checked before columns, so at most one error shows per click.
            if (rowListMap.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择行维字段", "EntitySelectPlugin_0", "taxc-tpo"));
                return;
            }

            if (columnListMap.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择列维字段", "EntitySelectPlugin_1", "taxc-tpo"));
                return;
            }

            Map<String, Object> returnData = new HashMap<>();
            returnData.put("row", rowListMap);
            returnData.put("column", columnListMap);
            returnData.put("rowfill", this.getView().getModel().getValue("rowfill"));
            returnData.put("columnfill", this.getView().getModel().getValue("columnfill"));
            returnData.put("entityid", entityId);
            // The display name is read from the entity metadata, not from the combo caption.
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
            returnData.put("entityname", mainEntityType.getDisplayName().getLocaleValue());
            this.getView().setReturnData(returnData);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
            return;
        }
        if ("btn_cancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Rebuilds both trees for the entity currently in the combo and caches showType, so a later
     * changeClick can flip it.
     */
    private void initTree(Boolean showType) {
        TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, showType);
        String entityId = (String) this.getView().getModel().getValue("entity_select");
        EntityInfo entityInfo = MetadataUtil.getEntityById(entityId);

        TreeNode rowRoot = this.createRoot();
        List<TreeNode> ewblNodeList = new ArrayList<>();
        List<TreeNode> otherListNode = new ArrayList<>();

        for (EntityField entityField : entityInfo.getFieldList()) {
            if ("ewblxh".equals(entityField.getFieldId())) {
                List<ValueMapItem> listCombo = entityField.getComboItems();

                for (ValueMapItem item : listCombo) {
                    TreeNode node = new TreeNode();
                    node.setParentid("");
                    // Ids take the form entityId + "#" + item value. For entity E and value 3 the
                    // id is "E#3", which keeps them distinct from the plain field ids used in the
                    // other tree.
                    node.setId(entityId + "#" + item.getValue());
                    node.setText(TemplateUtils.getFieldName(item.getName().getLocaleValue()));
                    ewblNodeList.add(node);
                }
            } else if (!TemplateUtils.getBaseFieldLast().contains(entityField.getFieldId()) &&
                    StringUtils.isNotEmpty(entityField.getFieldName())) {
                TreeNode node = new TreeNode();
                node.setId(entityField.getFieldId());
                node.setParentid("");
                node.setText(TemplateUtils.getFieldName(entityField.getFieldName()));
                otherListNode.add(node);
            }
        }

        // 对字段进行排序
        Collections.sort(otherListNode, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode node1, TreeNode node2) {
                // Sorts by the number a caption starts with. "12 Amount" gives 12 and "Amount 12"
                // or "Amount" gives 1000, so unnumbered fields follow those numbered below 1000.
                // Collections.sort is stable, so ties keep field order.
                Integer i1 = getStartNumber(node1.getText());
                Integer i2 = getStartNumber(node2.getText());
                return i1.compareTo(i2);
            }
        });
        // The "ewblxh" item nodes are not sorted; they keep the combo items' order.
        rowRoot.addChildren(ewblNodeList);
        TreeNode columnRoot = this.createRoot();
        columnRoot.addChildren(otherListNode);

        // The two roots are only swapped between the trees; their contents are built the same way
        // in both orientations.
        if (showType) {
            this.setTreeNode(ROW_TREE, rowRoot);
            this.setTreeNode(COLUMN_TREE, columnRoot);
        } else {
            this.setTreeNode(ROW_TREE, columnRoot);
            this.setTreeNode(COLUMN_TREE, rowRoot);
        }
    }

    /**
     * A null text yields 0, which places it first. A leading digit run too large for an int makes
     * Integer.valueOf throw.
     */
    private Integer getStartNumber(String str) {
        if (str == null) {
            return 0;
        }
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(str);
        if (m.find()) {
            String start = m.group();
            // find() returns the first digit run anywhere in the text, so this check limits it to
            // a run at the very start.
            if (str.startsWith(start)) {
                return Integer.valueOf(m.group());
            } else {
                return 1000;
            }
        }
        return 1000;
    }

    /**
     * Clears the tree before adding, so earlier nodes and selections are dropped, then expands
     * every level under the root.
     */
    private void setTreeNode(String treeName, TreeNode rootNode) {
        TreeView treeView = (TreeView) this.getView().getControl(treeName);
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        TreeUtils.expandAll(treeView, rootNode);
    }

    public void changeClick() {
        // Relies on afterCreateNewData or propertyChanged having cached the flag; a missing value
        // would fail when unboxed by the negation.
        Boolean showType = (Boolean) TreeUtils.getCache(this.getPageCache(), BUTTON_CHANGE, Boolean.class);
        this.initTree(!showType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Selecting another entity rebuilds both trees in the default orientation and discards
        // earlier selections.
        if (ENTITY_SELECT.equals(name)) {
            TreeUtils.putCache(this.getPageCache(), BUTTON_CHANGE, Boolean.TRUE);
            this.initTree(true);
            String entityId = (String) this.getView().getModel().getValue(ENTITY_SELECT);
            TreeUtils.putCache(this.getPageCache(), ENTITY_SELECT, entityId);
        }
    }

    /**
     * The id "ROOT" is the value the submit handler filters out of both selections.
     */
    private TreeNode createRoot() {
        TreeNode columnRoot = new TreeNode();
        columnRoot.setId("ROOT");
        columnRoot.setText(ResManager.loadKDString("根节点", "EntitySelectPlugin_2", "taxc-tpo"));
        columnRoot.setParentid("");
        return columnRoot;
    }
}
