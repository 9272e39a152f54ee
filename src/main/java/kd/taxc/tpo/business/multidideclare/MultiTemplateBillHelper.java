/*
 * Static helpers for a form plugin that edits a multi-dimension template together with its
 * "sheetentry" rows of sheets and its "dimensionentry" rows of dimensions. Most methods build a
 * FormShowParameter or a confirm box and attach a CloseCallBack or ConfirmCallBackListener under a
 * string key, so the answer comes back to the calling plugin's callback. Other methods write
 * dialog results back into the entry rows: right-tree rows get seq, pid, level text and parent
 * sheet in depth-first order, and left-tree rows are reset to unlevelled. The dimension-sync
 * methods compare template type, template, sheet and report item dimensions through
 * DimensionCollectionVo subtract and addAll, and turn the results into display strings for preview
 * rows. No fields are kept; state lives in the view, the model and one page-cache flag read by
 * checkProperty.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.templatetype.TemplateTypeBusiness;
import kd.taxc.tpo.formplugin.constant.TreeTransferNode;
import kd.taxc.tpo.formplugin.multidimension.MultiDiUtils;
import kd.taxc.tpo.formplugin.multidimension.MultiTemplateEditPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 多维填报模板及页签基础数据实体辅助类
 */
public class MultiTemplateBillHelper {


    /**
     * Writes a display alias into the entryDimension field of each given row. The ids come from
     * the field named by entrySheet and are fetched in one batch for "tpo_sheet". Each row's
     * lookup key is the id string of its "entrysheet" object. For example, with the map {"101" ->
     * "CN"}, a row whose sheet id is 102 gets "".
     */
    public static void handleSheetDimensionMemberShowItemForFormPlugin(List<DynamicObject> sheets, String entryDimension, String entrySheet) {
        // The ids are collected as Object values so they can be handed straight to the batch alias
        // lookup.
        List<Object> ids = sheets.stream().map(item -> item.getDynamicObject(entrySheet).get("id")).collect(Collectors.toList());
        Map<String, String> dimensionMemberAliasMap = DimensionMemberBusiness.getBatchDimensionMemberAliasMap("tpo_sheet", ids);
        // An empty or null map leaves every row's current value in place rather than blanking it.
        if(EmptyCheckUtils.isNotEmpty(dimensionMemberAliasMap)) {
            for(DynamicObject sheet : sheets) {
                String sheetId = sheet.getDynamicObject("entrysheet").getString("id");
                // A blank or missing alias becomes "", so the field is never set to null here.
                String dimensionMemberAlias = StringUtil.isBlank(dimensionMemberAliasMap.get(sheetId))?"":dimensionMemberAliasMap.get(sheetId);
                //维度成员
                sheet.set(entryDimension, dimensionMemberAlias);
            }
        }
    }

    /**
     * Applies the right-hand tree from the sheet-level dialog to the sheet entry rows. An empty
     * tree, or a null or empty map, leaves the rows untouched. Returns the seq that follows the
     * right tree's rows.
     */
    public static int handleTreeRightCallBack(Map<String, DynamicObject> entryEntity, List<TreeNode> treeRight,int sheetEntryIndex) {
        if (CollectionUtils.isEmpty(treeRight) || entryEntity == null || entryEntity.isEmpty()) return sheetEntryIndex;
        // 保存右侧树数据
        TreeNode rootNode = treeRight.get(0);
        List<TreeNode> children = rootNode.getChildren();
        if (CollectionUtils.isEmpty(children)) return sheetEntryIndex;
        for(TreeNode child : children) {
            handleSheetEntryChildLevel(child, entryEntity, rootNode,1, sheetEntryIndex);
            // The counter moves past the whole subtree, not one row. For example, starting at 0, a
            // child A with two leaf children gives A=0 and its children 1 and 2, and
            // countTreeNodes(A)=3, so the next sibling B starts at 3.
            sheetEntryIndex += countTreeNodes(child);
        }
        return sheetEntryIndex;
    }

    /**
     * Writes one node's row and then recurses into its children with level+1. Each tree node id is
     * expected to be a key of entryEntity, because the row fetched for it is used without a null
     * check. Only the parent's row is allowed to be absent, and then pid and parentsheet are set
     * to null.
     */
    private static void handleSheetEntryChildLevel(TreeNode child, Map<String, DynamicObject> entryEntity, TreeNode parentRoot,int level, int sheetEntryIndex) {
        if (child == null || entryEntity == null || entryEntity.isEmpty() || parentRoot == null) return;
        String id = child.getId();
        String pid = parentRoot.getId();
        DynamicObject curDynamicObject = entryEntity.get(id);
        DynamicObject parentDynamicObject = entryEntity.get(pid);
        // The counter is an int passed by value. This row takes the current value, and its
        // children follow in order, each one starting after the whole subtree of the sibling
        // before it.
        curDynamicObject.set("seq", sheetEntryIndex++);
        // pid holds the parent row's own "id" field, which is the value that
        // handleConfigSheetLevel later matches against other rows' ids to find a parent.
        curDynamicObject.set("pid", parentDynamicObject != null ? parentDynamicObject.getString("id") : null);
        // 层级
        curDynamicObject.set("sheetlevel", String.format(ResManager.loadKDString("层级 %s", "MultiTemplateEditPlugin_13", "taxc-tpo")
                , level));
        // parentsheet stores the parent row's sheet object, not its row, so both the row link
        // (pid) and the sheet link are kept.
        curDynamicObject.set("parentsheet", parentDynamicObject != null ? parentDynamicObject.getDynamicObject("entrysheet") : null);
        List<TreeNode> children = child.getChildren();
        // The increment happens before the leaf check, so it only matters for the children below.
        // A node at level 1 passes level 2 to each of its children.
        level ++;
        if (CollectionUtils.isEmpty(children)) return;
        for(TreeNode treeNode:children) {
            // This child starts at the already incremented counter, one past the current row. Each
            // later sibling then starts after the full subtree of the one before it.
            handleSheetEntryChildLevel(treeNode, entryEntity, child,level,sheetEntryIndex);
            sheetEntryIndex += countTreeNodes(treeNode);
        }
    }

    /**
     * Counts a node plus all of its descendants recursively. A null node counts as 0, and a null
     * child list is treated as a leaf. For example, a node with children [leaf, node with one
     * leaf] gives 1 + 1 + (1 + 1) = 4.
     */
    private static int countTreeNodes(TreeNode node) {
        if (node == null) return 0;
        int count = 1;
        List<TreeNode> nodeChildren = node.getChildren();
        if (nodeChildren != null) {
            for (TreeNode nodeChild : nodeChildren) {
                count += countTreeNodes(nodeChild);
            }
        }
        return count;
    }

    /**
     * Builds the dimension set for a newly chosen template type. The type's own dimensions are the
     * base, and the members currently in the template's dimension rows are added on top with
     * addAll. The returned object is the type's collection after the merge.
     */
    public static DimensionCollectionVo handleTemplateTypeChanged(String templateTypeId, DynamicObjectCollection dimensionEntryEntity) {
        DynamicObject templateTypeObj = TemplateTypeBusiness.queryTemplateTypeById(templateTypeId);
        DimensionCollectionVo templateTypeDimension = DimensionMemberBusiness.getDimensionByDynObject(templateTypeObj);
        DimensionCollectionVo curTemplateDimensionMember = DimensionMemberBusiness.getDimensionFromDynCollection(dimensionEntryEntity);
        templateTypeDimension.addAll(curTemplateDimensionMember);
        return templateTypeDimension;
    }

    /**
     * Resets each left-tree row to unlevelled: seq continues from sheetEntryIndex, and pid and
     * sheetlevel become "" while parentsheet becomes 0. The empty sheetlevel is what
     * handleSaveItem and handleConfigSheetLevel read as unlevelled. If the caller passes the value
     * returned by handleTreeRightCallBack, the left rows follow the right ones. Each node id must
     * be a key of the map, since the row is not null-checked.
     */
    public static void handleTreeLeftCallBack(Map<String, DynamicObject> entryEntityMap, List<TreeNode> treeLeft,int sheetEntryIndex) {
        for (TreeNode treeNode : treeLeft) {
            String id = treeNode.getId();
            DynamicObject curDynamicObject = entryEntityMap.get(id);
            curDynamicObject.set("seq", sheetEntryIndex++);
            curDynamicObject.set("pid", "");
            curDynamicObject.set("sheetlevel", "");
            curDynamicObject.set("parentsheet", 0);
        }
    }

    /**
     * Builds the parameter that opens "tpo_sheet_edit" as a new main tab in add-new status with
     * operation "addnew". The caller attaches its own close callback, as handleCreateNewSheet
     * does.
     */
    public static FormShowParameter addNewSheet(DimensionCollectionVo dimensionMemberIdMap, Boolean isExt) {
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.getCustomParams().put("operation", "addnew");
        // The dimension map is only passed when it has content, so the opened form sees no key at
        // all for an empty template dimension.
        if (EmptyCheckUtils.isNotEmpty(dimensionMemberIdMap)) {
            billShowParameter.getCustomParams().put("dimensionMemberIdMap", dimensionMemberIdMap);
        }
        // "isext" is only put when true, so the receiving form sees the key as absent rather than
        // false.
        if (isExt) {
            billShowParameter.getCustomParams().put("isext", isExt);
        }
        billShowParameter.setFormId("tpo_sheet_edit");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        return billShowParameter;
    }


    /**
     * Opens the same "tpo_sheet_edit" form as addNewSheet, also in ADDNEW status. It differs by
     * the "iscopy" flag, operation "copy" and the source sheet id. The opened form therefore
     * starts a new record and uses sheetId as its source.
     */
    public static FormShowParameter copySheet(Object primaryKeyValue,Boolean isExt) {
        FormShowParameter billShowParameter = new FormShowParameter();
        billShowParameter.getCustomParams().put("iscopy", true);
        billShowParameter.getCustomParams().put("operation", "copy");
        // The id is passed as a string; handleCopySheet supplies it from getLong, so it arrives as
        // a decimal number text.
        billShowParameter.getCustomParams().put("sheetId", primaryKeyValue.toString());
        if (isExt) {
            billShowParameter.getCustomParams().put("isext", isExt);
        }
        // 设置标识
        billShowParameter.setFormId("tpo_sheet_edit");
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        billShowParameter.setStatus(OperationStatus.ADDNEW);
        // 设置弹出新页签
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return billShowParameter;
    }

    /**
     * Reports whether a property change is real and should be handled. It returns false once after
     * a template type change set the page-cache flag, when both values are null, or when both are
     * DynamicObjects with equal id strings. It returns true otherwise, including null to value and
     * value to null. For example, old id "5" and new id "5" give false, and null to id "5" gives
     * true.
     */
    public static boolean checkProperty(IFormView view, Object oldProject, Object newProject) {
        Boolean templateTypeChangeKey = (Boolean) TreeUtils.getCache(view.getPageCache(),"templateTypeChangeKey", Boolean.class);
        if (templateTypeChangeKey != null && templateTypeChangeKey) {
            // The flag is removed when it is read, so it suppresses only the one change check that
            // follows the template type change.
            view.getPageCache().remove("templateTypeChangeKey");
            return false;
        }
        if (oldProject == null && newProject == null) {
            return false;
        }
        // Both values are cast to DynamicObject, so the caller must pass the old and new values of
        // a base-data field.
        if (oldProject != null && newProject != null && ((DynamicObject)oldProject).getString("id").equals(((DynamicObject)newProject).getString("id"))) {
            return false;
        }
        return true;
    }

    /**
     * Copies exactly one selected sheet row by opening the copy form. The grid must be an
     * EntryGrid, otherwise the method returns without a message. No selection and more than one
     * selection each show their own error.
     */
    public static void handleCopySheet(IFormPlugin plugin,IFormView view, IDataModel model) {
        if (!(view.getControl("sheetentry") instanceof EntryGrid)) return;
        EntryGrid control = (EntryGrid) view.getControl("sheetentry");
        int[] selectRows = control.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            view.showErrorNotification(ResManager.loadKDString("请选择一行数据再执行复制。", "MultiTemplateEditPlugin_3", "taxc-tpo"));
            return;
        }
        // 只允许复制一行数据
        if (selectRows.length > 1) {
            view.showErrorNotification(ResManager.loadKDString("请选择最多一行数据再执行复制。", "MultiTemplateEditPlugin_4", "taxc-tpo"));
            return;
        }
        // 复制一行数据，对应打开一个添加页面，并回写页签信息
        int selectRow = selectRows[0];
        // The grid's selected index is used directly as the index into the model's "sheetentry"
        // collection, so the two must be in the same order.
        DynamicObject curSheet = ((DynamicObject)model.getEntryEntity("sheetentry").get(selectRow)).getDynamicObject("entrysheet");
        if (curSheet == null) {
            view.showErrorNotification(ResManager.loadKDString("页签编码为空，无法复制。", "MultiTemplateEditPlugin_5", "taxc-tpo"));
            return;
        }
        // The ext flag is read from the current view, so a copy keeps the same ext mode as the
        // template being edited.
        FormShowParameter billShowParameter = copySheet(
                curSheet.getLong("id"),
                MultiDiUtils.checkIsExt(view));
        // The callback key equals the form id "tpo_sheet_edit"; the plugin's close handler tells
        // this copy result apart by that key.
        CloseCallBack closeCallBack = new CloseCallBack(
                plugin,
                "tpo_sheet_edit");
        billShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(billShowParameter);
    }

    /**
     * Opens the new-sheet form preset with the template's current dimension rows, so the new sheet
     * starts with the template's dimensions. The result returns under the key "createnewsheet".
     */
    public static void handleCreateNewSheet(IFormPlugin plugin,IFormView view, IDataModel model) {
        DimensionCollectionVo templateTypeDimensionMember = DimensionMemberBusiness.getDimensionFromDynCollection(model.getEntryEntity("dimensionentry"));
        FormShowParameter billShowParameter = addNewSheet(
                templateTypeDimensionMember,
                MultiDiUtils.checkIsExt(view));
        CloseCallBack closeCallBack = new CloseCallBack(
                plugin,
                "createnewsheet");
        billShowParameter.setCloseCallBack(closeCallBack);
        view.showForm(billShowParameter);
    }

    public static boolean handleSaveItem(IFormPlugin plugin, IFormView view, IDataModel model) {
        DynamicObjectCollection sheetEntry = model.getDataEntity(true).getDynamicObjectCollection("sheetentry");
        // A row counts as unlevelled when its sheetlevel text is empty. handleTreeLeftCallBack
        // writes exactly that empty value, and rows never given a level also have it.
        List<DynamicObject> sheetWithNoLevel = sheetEntry.stream()
                .filter(sheet -> kd.taxc.bdtaxr.common.util.string.StringUtil.isEmpty(sheet.getString("sheetlevel"))).collect(Collectors.toList());
        // Any unlevelled row triggers a confirmation, and the answer reaches the plugin under the
        // "savecheck" key, and false tells the caller to hold the save. Otherwise the model's
        // changed flag is cleared.
        if (!CollectionUtils.isEmpty(sheetWithNoLevel)) {
            saveCheckSheetLevel(plugin, view);
            return false;
        } else {
            model.setDataChanged(false);
        }
        return true;
    }

    /**
     * Shows an OK/Cancel confirm that asks whether every sheet should be set to level 1. The
     * button captions are remapped through the Cancel and Yes result values, and the choice
     * returns to the plugin under "savecheck".
     */
    private static void saveCheckSheetLevel(IFormPlugin plugin, IFormView view) {
        ConfirmCallBackListener confirmCallBacks  = new ConfirmCallBackListener("savecheck", plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiTemplateEditPlugin_7", "taxc-tpo"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MultiTemplateEditPlugin_8", "taxc-tpo"));
        view.showConfirm(ResManager.loadKDString("尚未配置页签层级，是否将模板中所有页签配置为1级？", "MultiTemplateEditPlugin_9", "taxc-tpo")
                , "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                confirmCallBacks, btnNameMaps);
    }

    /**
     * Splits the sheet rows into two lists for the level dialog: rows with a level go to the right
     * tree and the rest go to the left tree. Each node carries the row id, sheet name and number,
     * parent row id and parent sheet number, with "-1" marking no parent. Rows without a sheet are
     * skipped. The modal "tpo_config_sheet_level" reports back under "configsheetlevel".
     */
    public static void handleConfigSheetLevel(IFormPlugin plugin, IFormView view, IDataModel model) {
        DynamicObjectCollection sheetEntryData = model.getEntryEntity("sheetentry");
        Map<String, List<TreeTransferNode>> paramData = new HashMap<>(2);
        List<TreeTransferNode> rightListNode = new ArrayList<>(10);
        List<TreeTransferNode> leftListNode = new ArrayList<>(10);
        for (DynamicObject sheetEntryDatum : sheetEntryData) {
            DynamicObject entrysheet = sheetEntryDatum.getDynamicObject("entrysheet");
            if (entrysheet == null) continue;
            String id = sheetEntryDatum.getString("id");
            String name = entrysheet.getString("name");
            String number = entrysheet.getString("number");
            DynamicObject parentSheetEntry = null;
            DynamicObject parentSheet = null;
            String pid = sheetEntryDatum.getString("pid");
            // The parent is found by a linear scan over all rows, and the first row whose id
            // equals pid wins. For example, pid "88" picks the row with id "88" and takes its
            // sheet as the parent sheet.
            if (!kd.taxc.bdtaxr.common.util.string.StringUtil.isEmpty(pid)) {
                for (DynamicObject entryDatum : sheetEntryData) {
                    if (entryDatum.getString("id").equals(pid)) {
                        parentSheet = entryDatum.getDynamicObject("entrysheet");
                        parentSheetEntry = entryDatum;
                        break;
                    }
                }
            }
            if (!kd.taxc.bdtaxr.common.util.string.StringUtil.isEmpty(sheetEntryDatum.getString("sheetlevel"))) {
                // A levelled row whose pid matches no row falls back to "-1" for both parent
                // fields, so it is sent as a top-level node.
                String parentSheetId = parentSheetEntry != null ? parentSheetEntry.getString("id") : "-1";
                String parentSheetNumber = parentSheet != null ? parentSheet.getString("number") : "-1";
                TreeTransferNode node = new TreeTransferNode(id, name, number, parentSheetId, parentSheetNumber);
                rightListNode.add(node);
            } else {
                // Unlevelled rows are always sent without a parent, even when an old pid is still
                // set on them.
                TreeTransferNode node = new TreeTransferNode(id, name, number, "-1", "-1");
                leftListNode.add(node);
            }
        }
        paramData.put("leftTreeData", leftListNode);
        paramData.put("rightTreeData", rightListNode);
        CloseCallBack closeCallBack = new CloseCallBack(plugin, "configsheetlevel");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("paramData", paramData);
        showParameter.setFormId("tpo_config_sheet_level");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }

    /**
     * First drops rows that have no sheet, then appends one new row per selected sheet. Each new
     * row gets display and calculate set to "1" and a localized use-case text.
     * batchCreateNewEntryRow returns one index per sheet, and sheet i goes into newEntryRow[i].
     * For example, three sheets give three indexes filled in the same order.
     */
    public static void handleSheetSelectCallBack(List<DynamicObject> sheets, IFormPlugin plugin, IFormView view, IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity("sheetentry");
        entryEntity.removeIf(sheetRow -> sheetRow.get("entrysheet") == null);
        // The filtered collection is pushed back into the model before new rows are appended.
        model.updateEntryCache(entryEntity);
        int[] newEntryRow = model.batchCreateNewEntryRow("sheetentry", sheets.size());
        for (int i=0;i<newEntryRow.length;i++) {
            DynamicObject sheet = sheets.get(i);
            model.setValue("entrysheet", sheet, newEntryRow[i]);
            model.setValue("entryisdisplay", "1", newEntryRow[i]);
            model.setValue("entryiscalculate", "1", newEntryRow[i]);
            model.setValue("entryusecase", ResManager.loadKDString("页签详情", "MultiTemplateEditPlugin_12", "taxc-tpo")
                    , newEntryRow[i]);
        }
    }

    /**
     * Warns that changing the template type will clear the dimension rows. The OK or Cancel answer
     * returns under "templateTypeChanged", so any clearing depends on what the plugin does with
     * that answer, for example calling clearDimension.
     */
    public static void handleTemplateTypeChangedWithOldValue(IFormPlugin plugin, IFormView view) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("templateTypeChanged", plugin);
        Map<Integer, String> btnNameMaps = new HashMap<>(8);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiTemplateEditPlugin_7", "taxc-tpo"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MultiTemplateEditPlugin_8", "taxc-tpo"));
        view.showConfirm(ResManager.loadKDString("模版类型修改会清空维度信息。", "MultiTemplateEditPlugin_10", "taxc-tpo")
                , "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                confirmCallBacks, btnNameMaps);
    }

    /**
     * Empties every dimension row and writes the empty collection back into the model's entry
     * cache.
     */
    public static void clearDimension(IDataModel model) {
        DynamicObjectCollection entryEntity = model.getEntryEntity("dimensionentry");
        entryEntity.clear();
        model.updateEntryCache(entryEntity);
    }

    /**
     * Previews adding the template type's missing dimensions to the template without changing the
     * model. When subtract leaves nothing, a tip says the template already holds all of the type's
     * dimensions, and no dialog opens. Otherwise the modal "tpo_sync_tpl_dimension" shows the
     * before, after and changed texts plus the type id, and answers under "appendupdate".
     */
    public static void handleTemplateDimensionAppendUpdate(MultiTemplateEditPlugin multiTemplateEditPlugin, IFormView view, IDataModel model) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_tpl_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DimensionCollectionVo templateDimension = DimensionMemberBusiness.getDimensionByDynObject(model.getDataEntity(true));
        DimensionCollectionVo templateTypeDimension = DimensionMemberBusiness.getDimensionByEntityNumberAndId("tpo_template_type",
                model.getDataEntity().getDynamicObject("templatetype").get("id"));
        // The subtract result is the part of the type's dimensions that the template lacks, and it
        // alone becomes the "changed" text of the preview.
        DimensionCollectionVo appendDimension = templateTypeDimension.subtract(templateDimension);
        if (appendDimension.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前模板已包含所有模板类型维度。","MultiTemplateEditPlugin_16", "taxc-tpo"));
            return;
        }
        // The before text must be read before addAll, because addAll changes templateDimension
        // itself, and the after text below is read from that changed object.
        String dimensionBeforeShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                templateDimension);
        // step1: 将模板维度中的成员与模板类型维度合并
        templateDimension.addAll(appendDimension);
        // step2: 将模板类型的维度成员填充进去
        String dimensionAfterShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                templateDimension);
        String appendDimensionShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                appendDimension);
        formshowParameter.getCustomParams().put("dimensionbefore", dimensionBeforeShowName);
        formshowParameter.getCustomParams().put("dimensionafter", dimensionAfterShowName);
        formshowParameter.getCustomParams().put("dimensionchanged", appendDimensionShowName);
        formshowParameter.getCustomParams().put("templatetype", model.getDataEntity().getDynamicObject("templatetype").getString("id"));
        CloseCallBack closeCallBack = new CloseCallBack(multiTemplateEditPlugin, "appendupdate");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

    /**
     * 处理页签维度同步(更新所有页签)
     * @param multiTemplateEditPlugin 插件
     * @param view 视图
     * @param model 视图模型
     */
    public static void handleSheetDimensionAppendUpdate(MultiTemplateEditPlugin multiTemplateEditPlugin
                                                        , IFormView view, IDataModel model) {
        // For each sheet in the entry, reloads the sheet and adds a preview row only when the
        // template has dimensions the sheet lacks. Each row also lists the names of every template
        // whose sheet list holds the same sheet number. The rows go to the modal
        // "tpo_sync_sheet_dimension" as one JSON string and answer under "appendupdatesheet".
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_sheet_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, String>> sheetDimensionParams = new ArrayList<>(10);
        DimensionCollectionVo templateDimension = DimensionMemberBusiness.getDimensionByDynObject(model.getDataEntity(true));
        Map<String, List<DynamicObject>> templateSheetMap = MultiTemplateBusiness.queryTemplateSheetMap();
        // Turns the template-to-sheets map into template id to sheet numbers, so that templates
        // referencing a sheet are found by sheet number rather than by sheet id.
        Map<String, List<String>> templateSheetNumberMap = templateSheetMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                .map(sheet -> sheet.getString("number")).collect(Collectors.toList())));
        // Every sheet row must have a sheet set here, since its id is read without a null check.
        List<Long> sheetIds = model.getEntryEntity("sheetentry").stream()
                .map(sheetRow -> sheetRow.getDynamicObject("entrysheet")
                        .getLong("id")).collect(Collectors.toList());
        MultiSheetBusiness.querySheetsByIds(sheetIds).forEach(sheetRow -> {
            DimensionCollectionVo sheetDimension = DimensionMemberBusiness.getDimensionByDynObject(sheetRow);
            DimensionCollectionVo appendDimension = templateDimension.subtract(sheetDimension);
            if ((!appendDimension.isEmpty())) {
                String dimensionBeforeShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                        sheetDimension);
                // 将模板维度中页签缺少的成员合并到页签维度
                sheetDimension.addAll(appendDimension);
                String dimensionAfterShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                        sheetDimension);
                String appendDimensionShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                        appendDimension);
                List<Long> referencedTemplateIds = new ArrayList<>(10);
                // Scans every template for each sheet. The map key is parsed with Long.valueOf, so
                // the keys must be numeric id strings.
                templateSheetNumberMap.forEach((templateId, sheetNumbers) -> {
                    if (sheetNumbers.contains(sheetRow.getString("number"))) {
                        referencedTemplateIds.add(Long.valueOf(templateId));
                    }
                });
                DynamicObject[] templates = MultiTemplateBusiness.queryTemplateByIds(referencedTemplateIds);
                StringBuilder referencedTemplate = new StringBuilder();
                if (templates != null && templates.length > 0) {
                    Arrays.stream(templates).forEach(template -> {
                        // Names are joined with a trailing ";", for example templates A and B give
                        // "A;B;".
                        referencedTemplate.append(template.getString("name")).append(";");
                    });
                }
                // The row map is an anonymous HashMap subclass filled in an instance initializer,
                // and it reads the lambda's local values captured above.
                sheetDimensionParams.add(new HashMap<String, String>() {
                    {
                        put("sheetnumber", sheetRow.getString("number"));
                        put("sheetname", sheetRow.getString("name"));
                        put("dimensionbefore", dimensionBeforeShowName);
                        put("dimensionafter", dimensionAfterShowName);
                        put("dimensionchanged", appendDimensionShowName);
                        put("referencedtemplate", referencedTemplate.toString());
                    }
                });
            }
        });
        // The list is empty only when no sheet lacks any template dimension, and then a tip
        // replaces the dialog.
        if (sheetDimensionParams.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前模板所有页签已包含所有模板维度。",
                    "MultiTemplateEditPlugin_17", "taxc-tpo"));
            return;
        }
        formshowParameter.getCustomParams().put("sheetDimensionParams",
                SerializationUtils.toJsonString(sheetDimensionParams));
        CloseCallBack closeCallBack = new CloseCallBack(multiTemplateEditPlugin, "appendupdatesheet");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

    /**
     * 处理页签维度同步(更新所有页签)
     * @param multiTemplateEditPlugin 插件
     * @param view 视图
     * @param model 视图模型
     */
    public static void handleSheetDimensionOverrideUpdate(MultiTemplateEditPlugin multiTemplateEditPlugin
            , IFormView view, IDataModel model) {
        // Override variant of the sheet sync: every reloaded sheet gets a preview row, with no
        // subtract. The after and changed texts both show the full template dimension, and the
        // before text shows the sheet's current one. The empty check below therefore only fires
        // when no sheet comes back for the entry's ids. The result returns under
        // "overrideupdatesheet".
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_sheet_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, String>> sheetDimensionParams = new ArrayList<>(10);
        DimensionCollectionVo templateDimension = DimensionMemberBusiness.getDimensionByDynObject(model.getDataEntity(true));
        Map<String, List<DynamicObject>> templateSheetMap = MultiTemplateBusiness.queryTemplateSheetMap();
        Map<String, List<String>> templateSheetNumberMap = templateSheetMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream()
                        .map(sheet -> sheet.getString("number")).collect(Collectors.toList())));
        List<Long> sheetIds = model.getEntryEntity("sheetentry").stream()
                .map(sheetRow -> sheetRow.getDynamicObject("entrysheet")
                        .getLong("id")).collect(Collectors.toList());
        MultiSheetBusiness.querySheetsByIds(sheetIds).forEach(sheetRow -> {
            // The sheet's dimension is used only for the before text; it is not merged or compared
            // in this variant.
            DimensionCollectionVo sheetDimension = DimensionMemberBusiness.getDimensionByDynObject(sheetRow);
                String dimensionBeforeShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                        sheetDimension);
            String dimensionAfterShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                    templateDimension);
                String appendDimensionShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                        templateDimension);
            List<Long> referencedTemplateIds = new ArrayList<>(10);
            templateSheetNumberMap.forEach((templateId, sheetNumbers) -> {
                if (sheetNumbers.contains(sheetRow.getString("number"))) {
                    referencedTemplateIds.add(Long.valueOf(templateId));
                }
            });
            DynamicObject[] templates = MultiTemplateBusiness.queryTemplateByIds(referencedTemplateIds);
            StringBuilder referencedTemplate = new StringBuilder();
            if (templates != null && templates.length > 0) {
                Arrays.stream(templates).forEach(template -> {
                    referencedTemplate.append(template.getString("name")).append(";");
                });
            }
            sheetDimensionParams.add(new HashMap<String, String>() {
                {
                    put("sheetnumber", sheetRow.getString("number"));
                    put("sheetname", sheetRow.getString("name"));
                    put("dimensionbefore", dimensionBeforeShowName);
                    put("dimensionafter", dimensionAfterShowName);
                    put("dimensionchanged", appendDimensionShowName);
                    put("referencedtemplate", referencedTemplate.toString());
                }
            });
        });
        if (sheetDimensionParams.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前模板所有页签已包含所有模板维度。",
                    "MultiTemplateEditPlugin_17", "taxc-tpo"));
            return;
        }
        formshowParameter.getCustomParams().put("sheetDimensionParams",
                SerializationUtils.toJsonString(sheetDimensionParams));
        CloseCallBack closeCallBack = new CloseCallBack(multiTemplateEditPlugin, "overrideupdatesheet");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

    /**
     * 处理报表项维度同步(以页签为单位,提供更新项维度)
     */
    public static void handleItemDimensionAppendUpdate(MultiTemplateEditPlugin multiTemplateEditPlugin
            , IFormView view, IDataModel model) {
        // Works on exactly one selected sheet row; zero or several selections show a tip and
        // return. The sheet is reloaded and its report items are compared in append mode. The
        // preview list is passed as an object, not as JSON, to "tpo_sync_item_dimension", and the
        // answer returns under "appendupdateitem".
        EntryGrid sheetEntry = (EntryGrid) view.getControl("sheetentry");
        int[] selectRows = sheetEntry.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("只能勾选单个页签向报表项同步维度。"
                    , "MultiTemplateEditPlugin_18", "taxc-tpo"));
            return;
        }
        int selectRow = selectRows[0];
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_item_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject sheetRow = (DynamicObject)model.getEntryEntity("sheetentry").get(selectRow);
        // The query must return the sheet, because its first element is taken without a size
        // check.
        DynamicObject sheetDynamicObj = MultiSheetBusiness.querySheetsByIds(
                Collections.singletonList(sheetRow.getDynamicObject("entrysheet")
                        .getLong("id"))).get(0);
        // The map is filled by the call below as a second output next to the returned preview
        // rows.
        Map<String, DimensionCollectionVo> itemDimensionMapNeedChange = new HashMap<>(10);
        List<Map<String, String>> itemDimensionParams = handleItemDimensionAppendUpdateForSingleSheet(
                sheetDynamicObj, itemDimensionMapNeedChange, false);
        if (itemDimensionParams.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前页签所有报表项已包含所有页签维度。",
                    "MultiTemplateEditPlugin_19", "taxc-tpo"));
            return;
        }
        formshowParameter.getCustomParams().put("dimensionParams", itemDimensionParams);
        CloseCallBack closeCallBack = new CloseCallBack(multiTemplateEditPlugin, "appendupdateitem");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

    /**
     * Compares each report item of one sheet with the sheet's dimensions and returns one preview
     * row per item that lacks some of them, or with override, per item, each taking the sheet's
     * dimensions as they are. itemDimensionMapNeedChange is filled as an output.
     */
    public static List<Map<String, String>> handleItemDimensionAppendUpdateForSingleSheet(DynamicObject sheetDynamicRow,
                                                                                          Map<String, DimensionCollectionVo> itemDimensionMapNeedChange,
                                                                                          boolean override) {
        // The result is built in four steps: collect the sheet's report item ids, read which
        // sheets reference each item from the relation table, gather those sheet names per item,
        // then load each item and compare its dimension with the sheet's. A sheet without report
        // items returns an empty list early and leaves itemDimensionMapNeedChange untouched.
        List<Map<String, String>> itemDimensionParams = new ArrayList<>(10);
        DimensionCollectionVo sheetDimension = DimensionMemberBusiness
                .getDimensionByDynObject(sheetDynamicRow);
        DynamicObjectCollection itemEntry = sheetDynamicRow.getDynamicObjectCollection("entryentity");
        List<Long> reportItemList = new ArrayList<>(10);
        for (DynamicObject item : itemEntry) {
            reportItemList.add(item.getDynamicObject("reportitem").getLong("id"));
        }
        if (CollectionUtils.isEmpty(reportItemList)) {
            return new ArrayList<>(0);
        }
        List<Map<String, Long>> itemEntryList = new ArrayList<>(10);
        // appendIn expands the item id list into an IN condition on freportitemid.
        SqlBuilder sql = new SqlBuilder();
        sql
                .append("select fid,freportitemid from t_tpo_temp_rep_relation where ")
                .appendIn("freportitemid", reportItemList.toArray());
        // try-with-resources closes the DataSet after the rows are copied out, so nothing later
        // depends on the open result set.
        try (DataSet itemRowSet = DB.queryDataSet("MultiTemplateBillHelper", DBRoute.of("taxc"), sql)) {
            for (Row row : itemRowSet) {
                itemEntryList.add(new HashMap<String, Long>() {
                    {
                        put("id", row.getLong("fid"));
                        put("reportitemid", row.getLong("freportitemid"));
                    }
                });
            }
        }
        // The relation's fid values are used as tpo_sheet ids, and only id and name are read for
        // the "referenced" text.
        DynamicObjectCollection sheets = QueryServiceHelper.query("tpo_sheet", "id,name", new QFilter[]{
                new QFilter("id", "in", itemEntryList.stream().map(entryRow -> (entryRow.get("id"))).toArray())
        });
        Map<Long, StringBuilder> itemReferencedSheetMap = new HashMap<>(10);
        for (Map<String, Long> itemEntryRow : itemEntryList) {
            Long reportItemId = itemEntryRow.get("reportitemid");
            Long sheetId = itemEntryRow.get("id");
            // getLong returns a primitive, so sheetId is unboxed and the match is by numeric
            // value. Relation rows whose sheet is not found are skipped.
            DynamicObject sheet = sheets.stream().filter(sheetObj -> sheetObj.getLong("id") == sheetId).findFirst().orElse(null);
            if (sheet == null) {
                continue;
            }
            // One builder per report item collects the sheet names. For example, item 7 linked to
            // sheets S1 and S2 gets "S1;S2;".
            StringBuilder referencedSheet = itemReferencedSheetMap.get(reportItemId);
            if (referencedSheet == null) {
                referencedSheet = new StringBuilder();
            }
            referencedSheet.append(sheet.getString("name")).append(";");
            itemReferencedSheetMap.put(reportItemId, referencedSheet);
        }
        // The report items are loaded in full by id, because their number, name and dimension data
        // are needed below.
        DynamicObject[] itemDynamicObjects = BusinessDataServiceHelper.load(reportItemList.toArray(), MetadataServiceHelper.getDataEntityType("tpo_report_item"));

        Arrays.stream(itemDynamicObjects).forEach(itemDynamicObject -> {
            DimensionCollectionVo itemDimension = DimensionMemberService
                    .getDimensionByDynObject(itemDynamicObject);
            // Only items that lack some sheet dimension are listed, unless override lists every
            // item with the whole sheet dimension as the change. Before and changed are read
            // before addAll, and after is read after it. The new dimension is also stored in
            // itemDimensionMapNeedChange under the item number.
            DimensionCollectionVo appendDimension = override ? sheetDimension : sheetDimension.subtract(itemDimension);
            if (override || !appendDimension.isEmpty()) {
                String dimensionBeforeShowName = DimensionMemberBusiness
                        .getDimensionMembersShowName(itemDimension);
                // 报表项需要更新的维度数据
                String dimensionChangedShowName = DimensionMemberBusiness
                        .getDimensionMembersShowName(appendDimension);
                itemDimension.addAll(appendDimension);
                DimensionCollectionVo afterDimension = override ? sheetDimension : itemDimension;
                itemDimensionMapNeedChange.put(
                        itemDynamicObject.getString("number"), afterDimension
                );
                String dimensionAfterShowName = DimensionMemberBusiness
                        .getDimensionMembersShowName(afterDimension);
                // An item that no sheet references gets "" as its referenced text.
                String referenced = itemReferencedSheetMap.getOrDefault(itemDynamicObject.getLong("id")
                ,new StringBuilder()).toString();

                itemDimensionParams.add(new HashMap<String, String>() {
                    {
                        put("number", itemDynamicObject.getString("number"));
                        put("name", itemDynamicObject.getString("name"));
                        put("dimensionbefore", dimensionBeforeShowName);
                        put("dimensionafter", dimensionAfterShowName);
                        put("dimensionchanged", dimensionChangedShowName);
                        put("referenced", referenced);
                    }
                });
            }
        });
        return itemDimensionParams;
    }


    /**
     * Runs two checks in order, and the first failure shows its error and returns false. Step one
     * needs all five listed type numbers among the rows' dimension types; rows without a type are
     * ignored, and duplicates collapse in the HashSet. Step two fails on any row whose member text
     * is null or "". For example, rows with country, taxation system, tax category and "rwlx" but
     * no currency fail step one.
     */
    public static Boolean checkDimensionBeforeSave(IDataModel model, IFormView view) {
        DynamicObjectCollection dimensionTypeEntry = model.getEntryEntity("dimensionentry");
        List<String> typeNumbers = Arrays.asList("bd_country", "bd_taxationsys", "bd_taxcategory", "rwlx", "bd_currency");
        // step1: 校验是否包含默认公共维度信息。
        boolean allMatch = new HashSet<>(dimensionTypeEntry.stream()
                .map(dimensionRow -> dimensionRow.getDynamicObject("dimensiontype"))
                .filter(Objects::nonNull)
                .map(dimensionType -> dimensionType.getString("number"))
                .collect(Collectors.toList())).containsAll(typeNumbers);
        if (!allMatch) {
            view.showErrorNotification(ResManager.loadKDString("国家和地区、税收制度、税种、任务类型、币种为默认的5个必选公共维度，不允许删除。"
                    , "DimensionMemberPlugin_4", "taxc-tpo"));
            return Boolean.FALSE;
        }
        // step2 校验维度成员不允许为空
        boolean isAnyEmpty = dimensionTypeEntry.stream()
                .map(dimensionRow -> dimensionRow.getString("dimensionmember"))
                .anyMatch(StringUtils::isEmpty);
        if (isAnyEmpty) {
            view.showErrorNotification(ResManager.loadKDString("维度成员不允许为空。"
                    , "DimensionMemberPlugin_5", "taxc-tpo"));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Needs exactly one selected sheet row, with the same tip as the item sync. It computes no
     * difference here and only passes the sheet's report item ids as "itemIds" to the modal
     * "tpo_sync_rowcol_dimension", which answers under "appendupdaterowcol".
     */
    public static void handleRowColDimensionAppendUpdate(MultiTemplateEditPlugin multiTemplateEditPlugin, IFormView view, IDataModel model) {
        EntryGrid sheetEntry = (EntryGrid) view.getControl("sheetentry");
        int[] selectRows = sheetEntry.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("只能勾选单个页签向报表项同步维度。"
                    , "MultiTemplateEditPlugin_18", "taxc-tpo"));
            return;
        }
        int selectRow = selectRows[0];
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_rowcol_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject sheetRow = (DynamicObject)model.getEntryEntity("sheetentry").get(selectRow);
        DynamicObject sheetDynamicObj = MultiSheetBusiness.querySheetsByIds(
                Collections.singletonList(sheetRow.getDynamicObject("entrysheet")
                        .getLong("id"))).get(0);
        // Every item row of the reloaded sheet must have a report item, since its id is read
        // without a null check.
        DynamicObjectCollection itemEntry = sheetDynamicObj.getDynamicObjectCollection("entryentity");
        List<Long> itemIds = itemEntry.stream().map(item ->
                item.getDynamicObject("reportitem").getLong("id")).collect(Collectors.toList());
        formshowParameter.getCustomParams().put("itemIds", itemIds);
        CloseCallBack closeCallBack = new CloseCallBack(multiTemplateEditPlugin, "appendupdaterowcol");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

    /**
     * 处理模板维度同步(以模板类型维度覆盖)
     * @param multiTemplateEditPlugin 插件
     * @param view 视图
     * @param model 视图模型
     */
    public static void handleTemplateDimensionOverrideUpdate(MultiTemplateEditPlugin multiTemplateEditPlugin
            , IFormView view, IDataModel model) {
        // Override variant of the template sync: there is no subtract and no empty check, so the
        // dialog always opens. The after and changed texts both show the template type's full
        // dimension, and the before text shows the template's current one. The answer returns
        // under "overrideupdate".
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_tpl_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DimensionCollectionVo templateDimension = DimensionMemberBusiness.getDimensionByDynObject(model.getDataEntity(true));
        DimensionCollectionVo templateTypeDimension = DimensionMemberBusiness.getDimensionByEntityNumberAndId("tpo_template_type",
                model.getDataEntity().getDynamicObject("templatetype").get("id"));
        String dimensionBeforeShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                templateDimension);
        // 将模板类型的维度成员填充进去
        String dimensionAfterShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                templateTypeDimension);
        String appendDimensionShowName = DimensionMemberBusiness.getDimensionMembersShowName(
                templateTypeDimension);
        formshowParameter.getCustomParams().put("dimensionbefore", dimensionBeforeShowName);
        formshowParameter.getCustomParams().put("dimensionafter", dimensionAfterShowName);
        formshowParameter.getCustomParams().put("dimensionchanged", appendDimensionShowName);
        formshowParameter.getCustomParams().put("templatetype", model.getDataEntity().getDynamicObject("templatetype").getString("id"));
        CloseCallBack closeCallBack = new CloseCallBack(multiTemplateEditPlugin, "overrideupdate");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }

    /**
     * 处理报表项维度同步(以页签为单位,提供更新项维度)
     */
    public static void handleItemDimensionOverrideUpdate(MultiTemplateEditPlugin multiTemplateEditPlugin
            , IFormView view, IDataModel model) {
        // Override variant of the item sync: with override true every loaded report item yields a
        // preview row. The empty tip therefore appears only when the sheet yields no items. The
        // result returns under "overrideupdateitem".
        EntryGrid sheetEntry = (EntryGrid) view.getControl("sheetentry");
        int[] selectRows = sheetEntry.getSelectRows();
        if (selectRows == null || selectRows.length != 1) {
            view.showTipNotification(ResManager.loadKDString("只能勾选单个页签向报表项同步维度。"
                    , "MultiTemplateEditPlugin_18", "taxc-tpo"));
            return;
        }
        int selectRow = selectRows[0];
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_sync_item_dimension");
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject sheetRow = (DynamicObject) model.getEntryEntity("sheetentry").get(selectRow);
        DynamicObject sheetDynamicObj = MultiSheetBusiness.querySheetsByIds(
                Collections.singletonList(sheetRow.getDynamicObject("entrysheet")
                        .getLong("id"))).get(0);
        Map<String, DimensionCollectionVo> itemDimensionMapNeedChange = new HashMap<>(10);
        List<Map<String, String>> itemDimensionParams = handleItemDimensionAppendUpdateForSingleSheet(
                sheetDynamicObj, itemDimensionMapNeedChange, true);
        if (itemDimensionParams.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("当前页签所有报表项已包含所有页签维度。",
                    "MultiTemplateEditPlugin_19", "taxc-tpo"));
            return;
        }
        formshowParameter.getCustomParams().put("dimensionParams", itemDimensionParams);
        CloseCallBack closeCallBack = new CloseCallBack(multiTemplateEditPlugin, "overrideupdateitem");
        formshowParameter.setCloseCallBack(closeCallBack);
        view.showForm(formshowParameter);
    }
}
