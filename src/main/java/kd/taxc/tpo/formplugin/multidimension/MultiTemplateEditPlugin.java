/*
 * Drives the edit form of a multi-dimension template bill: it wires listeners on the toolbars, the
 * sheet entry grid, the sheet lookup field and the visibility-formula field, and hands most
 * toolbar actions to MultiTemplateBillHelper, while closedCallBack and confirmCallBack apply the
 * dialog and confirm results by action id. Shared state lives in the page cache rather than in
 * fields: a "dimensionChanged" flag is set when dimension members change or a template-level sync
 * succeeds, and it is read and cleared after a successful save to offer syncing to the bound
 * sheets. The template type change stores "oldValue"/"newValue" there until its confirm answer
 * arrives. Sheet dimension display, header locking and cell-summary field rules are reapplied
 * after a new or loaded bill, and the summary rules again on related property changes.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.MultiSheetBusiness;
import kd.taxc.tpo.business.multidideclare.MultiTemplateBillHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 模板编辑插件
 */
public class MultiTemplateEditPlugin extends AbstractBillPlugIn implements ICloseCallBack, BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Written to only by the sheet, item and row/column sync branches of closedCallBack, each
     * logging a failure before returning without a success message.
     */
    private static Log logger = LogFactory.getLog(MultiTemplateEditPlugin.class);


    /**
     * Every event handler below depends on this registration; a control left out here never routes
     * its clicks, hyperlinks or F7 lookups to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        // Item clicks from all four toolbars arrive in itemClick, which dispatches on the item key
        // alone, so a key behaves the same whichever toolbar sends it.
        addItemClickListeners("toolbarap", "rowtoolbarap", "sheettoolbars", "advcontoolbarap2");
        addClickListeners("entryusecase");
        addHyperClickListener("sheetentry");

        // Registering for the F7 event lets beforeF7Select cancel the standard basedata lookup on
        // this field and open the custom sheet selection dialog instead.
        BasedataEdit fieldEdit = this.getView().getControl("entrysheet");
        fieldEdit.addBeforeF7SelectListener(this);//绑定下拉框的监听事件

        // The text field gets a plain click listener so click() can open a formula input dialog
        // rather than letting the user type into the cell.
        TextEdit visiableFormulaEdit = (TextEdit) this.getControl("visiableformula");
        visiableFormulaEdit.addClickListener(this);
    }
    /**
     * Each named control is assigned to a TreeEntryGrid, so the name must refer to a tree entry
     * grid or the assignment fails with a ClassCastException.
     */
    private void addHyperClickListener(String... controls) {
        for (String control : controls) {
            TreeEntryGrid entryGrid = this.getControl(control);
            entryGrid.addHyperClickListener(this);
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        HyperLinkClickEvent e = args;
        if ("entryusecase".equals(e.getFieldName())) {
            TreeEntryGrid grid = (TreeEntryGrid)e.getSource();
            int selectRow = grid.getSelectRows()[0];
            DynamicObjectCollection sheetEntryData = this.getModel().getEntryEntity("sheetentry");
            if(CollectionUtils.isEmpty(sheetEntryData) && sheetEntryData.size() >= selectRow){
                return;
            }

            // The row's sheet is a basedata reference; null means the row exists but no sheet has
            // been chosen for it, which is reported and stops the click.
            DynamicObject selectRowSheet = sheetEntryData.get(selectRow).getDynamicObject("entrysheet");
            if(selectRowSheet == null){
                this.getView().showErrorNotification(ResManager.loadKDString("请先配置当前行的页签。", "MultiTemplateEditPlugin_0", "taxc-tpo", new Object[0]));
                return;
            }

            HashMap<String, Object> customParams = new HashMap(8);
            // Both ids are passed as strings built with String.valueOf, so the receiving form gets
            // text rather than numeric ids.
            customParams.put("templateId", String.valueOf(this.getModel().getValue("id")));
            customParams.put("sheetId", String.valueOf(selectRowSheet.get("id")));
            customParams.put("operation", "edit");
            // The same extension check that handleItemLock uses, so the sheet editor receives the
            // flag this view was opened with.
            customParams.put("isext", MultiDiUtils.checkIsExt(this.getView()));
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setFormId("tpo_sheet_edit");
            formShowParameter.setCustomParams(customParams);
            this.getView().showForm(formShowParameter);
        }

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection sheetEntryEntity = this.getModel().getEntryEntity("sheetentry");
        // Fills the display items of each sheet row's dimension member column from its sheet; this
        // must come before updateView so the refreshed grid shows them.
        MultiTemplateBillHelper.handleSheetDimensionMemberShowItemForFormPlugin(sheetEntryEntity,"entrydimension","entrysheet");

        handleItemLock();

        this.getView().updateView("sheetentry");

        // Applies the cell-summary must-input and visibility rules for the header values the new
        // bill starts with.
        setCellSummaryMustInputAndVisible();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        DynamicObjectCollection sheetEntryEntity = this.getModel().getEntryEntity("sheetentry");
        MultiTemplateBillHelper.handleSheetDimensionMemberShowItemForFormPlugin(sheetEntryEntity,"entrydimension","entrysheet");

        handleItemLock();

        this.getView().updateView("sheetentry");

        setCellSummaryMustInputAndVisible();

        // The steps above write into the model for display only; without this reset the bill would
        // count as edited at once, and the sheet sync items in itemClick, which refuse to run
        // while getDataChanged is true, would be blocked on a freshly opened template.
        this.getModel().setDataChanged(false);
    }

    /**
     * Both conditions are needed: in extension mode a template that has a source bill gets its six
     * header fields disabled, while one without a source bill stays editable.
     */
    private void handleItemLock(){
        if(MultiDiUtils.checkIsExt(this.getView()) && this.getModel().getValue("sourcebill")!=null) {
            Arrays.asList("name", "number", "startdate", "enddate", "description", "sourcebill").forEach(item->{
                this.getView().setEnable(false,item);
            });
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("configsheetlevel".equals(key)) {
            MultiTemplateBillHelper.handleConfigSheetLevel(this, this.getView(), this.getModel());
        }else if("createnewsheet".equals(key)){
            MultiTemplateBillHelper.handleCreateNewSheet(this, this.getView(), this.getModel());
        }else if("copysheet".equals(key)){
            MultiTemplateBillHelper.handleCopySheet(this, this.getView(), this.getModel());
        }else if("appendupdate".equals(key)){
            MultiTemplateBillHelper.handleTemplateDimensionAppendUpdate(this, this.getView(), this.getModel());
        }else if("appendupdatesheet".equals(key)){
            // Only the two sheet sync keys demand a saved template; their success path in
            // closedCallBack ends with a refresh of the form, so unsaved edits are refused here
            // instead. The template and item sync keys have no such check.
            if(this.getModel().getDataChanged()){
                this.getView().showTipNotification(ResManager.loadKDString("同步页签维度前，需要先保存当前模板数据。", "MultiTemplateEditPlugin_27", "taxc-tpo", new Object[0]));
                return;
            }
            MultiTemplateBillHelper.handleSheetDimensionAppendUpdate(this, this.getView(), this.getModel());
        }else if("appendupdateitem".equals(key)){
            MultiTemplateBillHelper.handleItemDimensionAppendUpdate(this, this.getView(), this.getModel());
        }else if("overrideupdateitem".equals(key)){
            MultiTemplateBillHelper.handleItemDimensionOverrideUpdate(this, this.getView(), this.getModel());
        }else if("appendupdaterowcol".equals(key)){
            MultiTemplateBillHelper.handleRowColDimensionAppendUpdate(this, this.getView(), this.getModel());
        }else if("overrideupdate".equals(key)){
            MultiTemplateBillHelper.handleTemplateDimensionOverrideUpdate(this, this.getView(), this.getModel());
        }else if("overrideupdatesheet".equals(key)){
            if(this.getModel().getDataChanged()){
                this.getView().showTipNotification(ResManager.loadKDString("同步页签维度前，需要先保存当前模板数据。", "MultiTemplateEditPlugin_27", "taxc-tpo", new Object[0]));
                return;
            }
            MultiTemplateBillHelper.handleSheetDimensionOverrideUpdate(this, this.getView(), this.getModel());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Sheet row data is prepared by the helper before the save runs; while its sheet-level
        // confirm is up the save waits, and its answer runs the save again.
        if ("save".equals(operateKey)) {
            //保存前处理页签数据
            if (!MultiTemplateBillHelper.handleSaveItem(this, this.getView(), this.getModel())) {
                // A false result cancels only this save attempt; the "dimensionChanged" flag stays
                // in the page cache, because afterDoOperation clears it only when a save succeeds.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // Boolean.valueOf returns false for a null or non-"true" string, so a missing flag
                // gives false and no prompt is shown.
                Boolean dimensionchanged = Boolean.valueOf((String)this.getView().getPageCache().get("dimensionChanged"));

                // The flag is removed before the prompt, so one flagged change prompts after one
                // successful save only; a failed save never reaches this branch and keeps the
                // flag.
                this.getView().getPageCache().remove("dimensionChanged");

                if(Boolean.TRUE.equals(dimensionchanged)) {
                    // confirmCallBack matches this callback id and handles only Retry and Ignore,
                    // so Abort simply closes the dialog.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dimensionchanged", this);
                    Map<Integer, String> btnNameMaps = new HashMap(8);
                    btnNameMaps.put(MessageBoxResult.Abort.getValue(), ResManager.loadKDString("取消", "MultiTemplateEditPlugin_7", "taxc-tpo", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Retry.getValue(), ResManager.loadKDString("追加更新", "MultiTemplateEditPlugin_26", "taxc-tpo", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Ignore.getValue(), ResManager.loadKDString("覆盖更新", "MultiTemplateEditPlugin_30", "taxc-tpo", new Object[0]));
                    this.getView().showConfirm(ResManager.loadKDString("当前模板维度及维度成员变更，是否向绑定的页签批量同步？",
                                    "MultiTemplateEditPlugin_25", "taxc-tpo", new Object[0]),
                            "", MessageBoxOptions.AbortRetryIgnore, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                }

            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object oldProject = e.getChangeSet()[0].getOldValue();
        Object newProject = e.getChangeSet()[0].getNewValue();
        // checkProperty decides first whether the change is handled at all; after that a cleared
        // type is refused and put back, a first selection loads the type's dimensions directly,
        // and a switch between two types goes through a confirm.
        if ("templatetype".equals(propName)) {
            if(!MultiTemplateBillHelper.checkProperty(this.getView(), oldProject, newProject)){
                return;
            }
            if (newProject == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("模版类型不能为空。", "MultiTemplateEditPlugin_6", "taxc-tpo", new Object[0]));
                // The old type's id is written back through the model so the header field shows
                // the previous type again.
                this.getModel().setValue("templatetype",((DynamicObject) oldProject).get("id"));
            } else {
                // With no previous type there are no dimensions to lose, so the new type's
                // dimensions are loaded at once without asking.
                if(oldProject == null){
                    String  templateTypeId = ((DynamicObject) newProject).getString("id");
                    DynamicObjectCollection dimensionEntryEntity = this.getModel().getEntryEntity("dimensionentry");
                    DimensionCollectionVo newDimensionCollectionVo = MultiTemplateBillHelper.handleTemplateTypeChanged(templateTypeId,dimensionEntryEntity);
                    DimensionMemberBusiness.setDynamicObjectDimension(this.getModel().getDataEntity(true),newDimensionCollectionVo);
                    this.getView().updateView("dimensionentry");
                }else {
                    // The page cache, not a field, carries both ids to confirmCallBack, which
                    // reads and removes them under the "templateTypeChanged" branch.
                    TreeUtils.putCache(this.getPageCache(),"oldValue", ((DynamicObject) oldProject).get("id"));
                    TreeUtils.putCache(this.getPageCache(),"newValue", ((DynamicObject) newProject).get("id"));
                    MultiTemplateBillHelper.handleTemplateTypeChangedWithOldValue(this, this.getView());
                }
            }
        }else if("dimensionmember".equals(propName)){
            // Only a non-null new member raises the flag; clearing a member leaves it as it was.
            // The flag is stored as the string "true" and read back by afterDoOperation.
            if(newProject != null) {
                this.getView().getPageCache().put("dimensionChanged",String.valueOf(true));
            }
        } else if ("enablecellsummary".equalsIgnoreCase(propName)) {
            boolean enableCellSummary = this.getModel().getDataEntity(true).getBoolean("enablecellsummary");
            if (!enableCellSummary) {
                this.getModel().beginInit();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                dataEntity.set("cellsummarytotallogic", "");
                dataEntity.set("cellsummarydatalogic", "");
                this.getModel().endInit();
                this.getView().updateView("cellsummarytotallogic");
                this.getView().updateView("cellsummarydatalogic");
            }
            setCellSummaryMustInputAndVisible();
        } else if ("cellsummarytotallogic".equalsIgnoreCase(propName)) {
            boolean enableCellSummary = this.getModel().getDataEntity(true).getBoolean("enablecellsummary");
            if (!enableCellSummary) {
                this.getModel().beginInit();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                dataEntity.set("cellsummarydatalogic", "");
                this.getModel().endInit();
                this.getView().updateView("cellsummarydatalogic");
            }
            setCellSummaryMustInputAndVisible();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        if("visiableformula".equals(key)) {

            EntryGrid entryGrid = this.getControl("sheetentry");
            // closedCallBack reads the focus row again instead of keeping this index; the dialog
            // is modal, so the grid focus normally stays on this row while it is open.
            int focusRow = entryGrid.getEntryState().getFocusRow();
            String visiableFormula = (String)this.getModel().getValue("visiableformula",focusRow);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tpo_simpleformula_input");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("formula", visiableFormula);
            CloseCallBack closeCallBack = new CloseCallBack(this, "visiableformula");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Each returned map becomes a new "entryentity" row with its id and name, appended in list
        // order with no check against rows already present, so a repeated id gives a second row.
        if ("tpo_entity_tree".equals(event.getActionId())) {
            List<Map<String, String>> list = (List)event.getReturnData();
            if(list == null){
               return;
            }else {
                // The rows are filled inside beginInit/endInit and the grid is refreshed once at
                // the end instead of after every row.
                this.getModel().beginInit();
                Iterator<Map<String, String>> iterator = list.iterator();
                while (iterator.hasNext()) {
                    Map<String, String> map = iterator.next();
                    int index = getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("entityid",map.get("id"),index);
                    this.getModel().setValue("entityname",map.get("name"),index);
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
            }
        }else if ("configsheetlevel".equals(event.getActionId())) {
            // The result holds two node lists under "tree_left" and "tree_right"; an empty right
            // tree ends the callback even if the left tree has nodes.
            Map<String, List<TreeNode>> treeData = (Map<String, List<TreeNode>>)event.getReturnData();
            if(treeData != null && treeData.size() > 0) {
                List<TreeNode> treeLeft = treeData.get("tree_left");
                List<TreeNode> treeRight = treeData.get("tree_right");
                if (CollectionUtils.isEmpty(treeRight)) {
                    return;
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sheetentry");
                // Rows are indexed by their id string so the helper callbacks can find the row
                // that each tree node refers to.
                Map<String, DynamicObject> entryEntityMap = new HashMap(8);
                for (DynamicObject dynamicObject : entryEntity) {
                    String id = dynamicObject.getString("id");
                    entryEntityMap.put(id, dynamicObject);
                }

                // Right-tree numbering starts at 1, and the left tree follows the right tree's rows.
                int leftStartSeq = MultiTemplateBillHelper.handleTreeRightCallBack(entryEntityMap, treeRight, 1);
                MultiTemplateBillHelper.handleTreeLeftCallBack(entryEntityMap, treeLeft, leftStartSeq);
                // The helpers assign each row a new seq; sorting by it reorders the collection,
                // and updateEntryCache pushes that order to the model before the grid is redrawn,
                // otherwise the grid would keep the old order.
                entryEntity.sort(Comparator.comparingInt(o -> o.getInt("seq")));
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView("sheetentry");
            }
        }else if ("tpo_sheet_select_dialog".equals(event.getActionId())) {
            // The dialog returns sheet ids; the full sheets are loaded, written into new rows by
            // the helper, and their dimension display is rebuilt the same way as after a load.
            List<Long> selectIds = (List<Long>)event.getReturnData();
            if(CollectionUtils.isEmpty(selectIds)){
                return;
            }
            List<DynamicObject> sheets = MultiSheetBusiness.querySheetsByIds(selectIds);
            //将新增的页签数据写入到model中
            MultiTemplateBillHelper.handleSheetSelectCallBack(sheets,this, this.getView(), this.getModel());
            MultiTemplateBillHelper.handleSheetDimensionMemberShowItemForFormPlugin(this.getModel().getEntryEntity("sheetentry"),"entrydimension","entrysheet");
            this.getView().updateView("sheetentry");
        }else if ("visiableformula".equals(event.getActionId())) {
            // A null result means the dialog was closed without confirming; a blank formula is
            // ignored as well, so a blank result leaves the existing formula in place.
            if (event.getReturnData() == null) {
                return;
            }
            EntryGrid entryGrid = this.getControl("sheetentry");
            int focusRow = entryGrid.getEntryState().getFocusRow();

            Map<String , Object> returnData = (Map<String , Object>)event.getReturnData();
            String formula = (String) returnData.get("formula");
            if(StringUtil.isNotBlank(formula)){
                this.getModel().setValue("visiableformula", formula,focusRow);
            }

        }else if ("appendupdate".equals(event.getActionId())) {
            // Only an explicit TRUE proceeds. Append keeps the template's own dimensions and adds
            // those of the template type that it lacks: template {A,B} and type {B,C} give
            // subtract {C}, so the result is {A,B,C}.
            Boolean change = (Boolean)event.getReturnData();
            if(change == null || !change){
                return;
            }
            // Reads the header's template type id, so a template type is expected to be set when
            // this sync runs.
            DimensionCollectionVo templateTypeDimension = DimensionMemberBusiness.getDimensionByEntityNumberAndId("tpo_template_type",this.getModel().getDataEntity().getDynamicObject("templatetype").get("id"));
            DimensionCollectionVo templateDimension = DimensionMemberBusiness.getDimensionByDynObject(this.getModel().getDataEntity(true));
            templateDimension.addAll(templateTypeDimension.subtract(templateDimension));
            DimensionMemberBusiness.setDynamicObjectDimension(this.getModel().getDataEntity(true),templateDimension);
            this.getView().updateView("dimensionentry");
            // Marks the change so the next successful save offers to sync the bound sheets.
            this.getView().getPageCache().put("dimensionChanged",String.valueOf(true));
            this.getView().showSuccessNotification(ResManager.loadKDString("模板同步维度成功。","MultiTemplateEditPlugin_24","taxc-tpo",new Object[0]));
        }else if ("overrideupdate".equals(event.getActionId())) {
            Boolean change = (Boolean)event.getReturnData();
            if(change == null || !change){
                return;
            }
            // Override discards the template's own dimensions and takes the type's: template {A,B}
            // and type {B,C} give {B,C}.
            DimensionCollectionVo templateTypeDimension = DimensionMemberBusiness.getDimensionByEntityNumberAndId("tpo_template_type",this.getModel().getDataEntity().getDynamicObject("templatetype").get("id"));
            DimensionMemberBusiness.setDynamicObjectDimension(this.getModel().getDataEntity(true),templateTypeDimension);
            this.getView().updateView("dimensionentry");
            this.getView().getPageCache().put("dimensionChanged",String.valueOf(true));
            this.getView().showSuccessNotification(ResManager.loadKDString("模板同步维度成功。","MultiTemplateEditPlugin_24","taxc-tpo",new Object[0]));
        }else if ("appendupdatesheet".equals(event.getActionId())) {
            // The dialog returns the chosen sheet numbers; the sheets are updated from this
            // template's current data entity, and on success the form is refreshed. Any exception
            // is caught here, logged, and ends the branch without a success message.
            Set<String> selectedNumbers = (Set<String>)event.getReturnData();
            if(selectedNumbers == null || selectedNumbers.isEmpty()){
                return;
            }
            try {
                DimensionMemberBusiness.updateSheetDimensionBySingleTemplate(this.getModel().getDataEntity(true),new ArrayList<>(selectedNumbers));
            } catch (Exception e) {
                logger.error("页签同步维度保存失败");
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("页签同步维度成功。","MultiTemplateEditPlugin_20","taxc-tpo",new Object[0]));
            this.getView().invokeOperation("refresh");
        }else if ("overrideupdatesheet".equals(event.getActionId())) {
            // Same flow as the append branch above, calling the override update on the chosen
            // sheets instead.
            Set<String> selectedNumbers = (Set<String>)event.getReturnData();
            if(selectedNumbers == null || selectedNumbers.isEmpty()){
                return;
            }
            try {
                DimensionMemberBusiness.overrideUpdateSheetDimensionBySingleTemplate(this.getModel().getDataEntity(true),new ArrayList<>(selectedNumbers));
            } catch (Exception e) {
                logger.error("页签同步维度保存失败");
                return;
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("页签同步维度成功。","MultiTemplateEditPlugin_20","taxc-tpo",new Object[0]));
            this.getView().invokeOperation("refresh");
        }else if ("appendupdateitem".equals(event.getActionId())) {
            // Works on the first selected sheet row only; with no selection the dialog result is
            // ignored, and the selection is checked before the returned numbers.
            EntryGrid sheetEntry = this.getView().getControl("sheetentry");
            int[] selectRows = sheetEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int selectRow = selectRows[0];
            Set<String> selectedNumbers = (Set<String>) event.getReturnData();
            if (CollectionUtils.isEmpty(selectedNumbers)) {
                return;
            }

            DynamicObject sheetRow = this.getModel().getEntryEntity("sheetentry").get(selectRow);
            // The row's sheet is loaded afresh by its id and the item update runs against that
            // record, not against the entry row; the row is expected to have a sheet.
            DynamicObject sheetDynamicRow = MultiSheetBusiness.querySheetsByIds(Collections.singletonList(sheetRow.getDynamicObject("entrysheet").getLong("id"))).get(0);
            try {
                DimensionMemberBusiness.updateItemDimensionBySingleSheet(sheetDynamicRow,new ArrayList<>(selectedNumbers));
            } catch (KDException e) {
                // Only KDException is caught; any other exception from the update is not handled
                // in this method.
                logger.error("报表项同步维度失败",e);
                return;
            }
            this.getView().updateView("sheetentry");
            this.getView().showSuccessNotification(ResManager.loadKDString("报表项同步维度成功。","MultiTemplateEditPlugin_21","taxc-tpo",new Object[0]));
        }else if ("appendupdaterowcol".equals(event.getActionId())) {
            // The result maps "row" and "col" to lists of numbers; a missing key is treated as an
            // empty list, so {"row":[r1]} proceeds with no columns, and only both lists being
            // empty stops the branch.
            Map<String, List<String>> numberMap = (Map<String, List<String>>) event.getReturnData();
            if(numberMap == null || numberMap.isEmpty()){
                return;
            }
            List<String> numberRows = numberMap.getOrDefault("row",Collections.emptyList());
            List<String> numberCols =numberMap.getOrDefault("col",Collections.emptyList());
            if (numberRows.isEmpty() && numberCols.isEmpty()) {
                return;
            }

            EntryGrid sheetEntry = this.getView().getControl("sheetentry");
            int[] selectRows = sheetEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int selectRow = selectRows[0];

            DynamicObject sheetRow = this.getModel().getEntryEntity("sheetentry").get(selectRow);
            DynamicObject sheet = MultiSheetBusiness.querySheetsByIds(Collections.singletonList(sheetRow.getDynamicObject("entrysheet").getLong("id"))).get(0);
            try {
                DimensionMemberBusiness.updateRowColDimensionBySingleSheet(sheet,numberRows,numberCols);
            } catch (KDException e) {
                logger.error("行维列维同步维度失败",e);
                return;
            }
            this.getView().updateView("sheetentry");
            this.getView().showSuccessNotification(ResManager.loadKDString("行维列维同步维度成功。","MultiTemplateEditPlugin_23","taxc-tpo",new Object[0]));
        }else if ("overrideupdateitem".equals(event.getActionId())) {
            // Same flow as the item append branch above, calling the override update for the
            // chosen numbers.
            EntryGrid sheetEntry = this.getView().getControl("sheetentry");
            int[] selectRows = sheetEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int selectRow = selectRows[0];
            Set<String> selectedNumbers = (Set<String>) event.getReturnData();
            if (CollectionUtils.isEmpty(selectedNumbers)) {
                return;
            }

            DynamicObject sheetRow = this.getModel().getEntryEntity("sheetentry").get(selectRow);
            DynamicObject sheetDynamicRow = MultiSheetBusiness.querySheetsByIds(Collections.singletonList(sheetRow.getDynamicObject("entrysheet").getLong("id"))).get(0);
            try {
                DimensionMemberBusiness.overrideUpdateItemDimensionBySingleSheet(sheetDynamicRow,new ArrayList<>(selectedNumbers));
            } catch (KDException e) {
                logger.error("报表项同步维度失败",e);
                return;
            }
            this.getView().updateView("sheetentry");
            this.getView().showSuccessNotification(ResManager.loadKDString("报表项同步维度成功。","MultiTemplateEditPlugin_21","taxc-tpo",new Object[0]));
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if("dimensionchanged".equals(e.getName())) {
            MultiTemplateBillHelper.handleSheetDimensionAppendUpdate(this,this.getView(),this.getModel());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // On Yes, every sheet row without a level gets the default first-level label, and the save
        // is invoked again, passing through beforeDoOperation once more; any other answer leaves
        // the save cancelled.
        if ("savecheck".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("sheetentry");
            for (DynamicObject dynamicObject : entryEntity) {
                if (StringUtil.isEmpty(dynamicObject.getString("sheetlevel"))) {
                    dynamicObject.set("sheetlevel",ResManager.loadKDString("层级1", "MultiTemplateEditPlugin_11", "taxc-tpo", new Object[0]));
                }
            }
            this.getView().updateView("sheetentry");
            this.getView().invokeOperation("save");
        }else if ("templateTypeChanged".equals(callBackId)) {
            // Both cached ids are read and removed before acting, so a later type change cannot
            // pick up values left from this one.
            String oldValue = (String)TreeUtils.getCache(this.getPageCache(),"oldValue",String.class);
            String newValue = (String)TreeUtils.getCache(this.getPageCache(),"newValue",String.class);
            this.getPageCache().remove("oldValue");
            this.getPageCache().remove("newValue");
            if(MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                if(!StringUtil.isEmpty(oldValue)){
                    // This flag is written before setValue, so it is already in the page cache
                    // while the type is set back to its old value.
                    TreeUtils.putCache(this.getPageCache(),"templateTypeChangeKey",true);
                    this.getModel().setValue("templatetype",oldValue);
                }
            }else{
                // Any answer other than Cancel clears the existing dimensions and loads those of
                // the new type into the dimension entry.
                if(!StringUtil.isEmpty(newValue)){
                    MultiTemplateBillHelper.clearDimension(this.getModel());
                    DynamicObjectCollection dimensionEntryEntity = this.getModel().getEntryEntity("dimensionentry");
                    DimensionCollectionVo newDimensionCollectionVo = MultiTemplateBillHelper.handleTemplateTypeChanged(newValue,dimensionEntryEntity);
                    DimensionMemberBusiness.setDynamicObjectDimension(this.getModel().getDataEntity(true),newDimensionCollectionVo);
                    this.getView().updateView("dimensionentry");
                }
            }
        } else if ("dimensionchanged".equals(callBackId) && MessageBoxResult.Retry.equals(messageBoxClosedEvent.getResult())) {
            MultiTemplateBillHelper.handleSheetDimensionAppendUpdate(this,this.getView(),this.getModel());
        } else if ("dimensionchanged".equals(callBackId) && MessageBoxResult.Ignore.equals(messageBoxClosedEvent.getResult())) {
            MultiTemplateBillHelper.handleSheetDimensionOverrideUpdate(this,this.getView(),this.getModel());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "entrysheet")) {
            event.setCancel(true);
            DimensionCollectionVo templateTypeDimensionMember = DimensionMemberBusiness.getDimensionFromDynCollection( this.getModel().getEntryEntity("dimensionentry"));

            // Holds the ids of the sheets already placed in rows, used to filter them out of the
            // candidates.
            List<Long> existingSheetNumbers = this.getExistingSheets();
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            if(startDate == null){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请先选择生效日期。", "MultiTemplateEditPlugin_14", "taxc-tpo", new Object[0])));
                return;
            }
            //获取与模板维度相交的页签数据，并过滤掉已存在的页签
            List<Long> tpoSheetIds = DimensionMemberBusiness.queryEntitiesAllIntersectsDimension("tpo_sheet", templateTypeDimensionMember, startDate, endDate).stream().filter(sheet -> !existingSheetNumbers.contains(sheet.getLong("id"))).map(sheet -> sheet.getLong("id")).collect(Collectors.toList());
            HashMap<String,Object> customParams=new HashMap<>(8);
            customParams.put("tpoSheetIds",tpoSheetIds);
            // The dimension collection itself is passed under this key, next to the candidate ids
            // and the extension flag.
            customParams.put("dimensionMemberIdMap",templateTypeDimensionMember);
            customParams.put("isext",MultiDiUtils.checkIsExt(this.getView()));
            FormShowParameter formShowParameter=new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("tpo_sheet_select_dialog");
            formShowParameter.setCustomParams(customParams);
            // The close callback uses the dialog's form id as its action id, which closedCallBack
            // matches to add the chosen sheets.
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"tpo_sheet_select_dialog"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Rows without a sheet are skipped; a sheet placed in two rows appears twice, which does not
     * affect the contains check in beforeF7Select.
     */
    private List<Long> getExistingSheets() {
        DynamicObjectCollection sheetEntryData = this.getModel().getEntryEntity("sheetentry");
        return sheetEntryData.stream().filter(sheet-> sheet.getDynamicObject("entrysheet") != null)
                .map(sheet ->sheet.getDynamicObject("entrysheet").getLong("id")).collect(Collectors.toList());
    }
    //增加汇总设置显示规则
    private void setCellSummaryMustInputAndVisible() {
        boolean enableCellSummary = this.getModel().getDataEntity(true).getBoolean("enablecellsummary");
        FieldEdit fieldEdit = (FieldEdit) this.getControl("cellsummarytotallogic");
        fieldEdit.setMustInput(enableCellSummary);
        this.getView().updateView("cellsummarytotallogic");
        // Each field's state is recomputed from the data entity on every call, so the method can
        // run after a load, a new bill or any related change and give the same result for the same
        // values.
        this.getView().setVisible(enableCellSummary, new String[]{"cellsummarytotallogic"});

        boolean equalZmc = "zmc".equals(this.getModel().getDataEntity(true).getString("cellsummarytotallogic"));

        FieldEdit fieldEdit1 = (FieldEdit) this.getControl("cellsummarydatalogic");
        fieldEdit1.setMustInput(equalZmc);
        this.getView().updateView("cellsummarydatalogic");
        this.getView().setVisible(equalZmc, new String[]{"cellsummarydatalogic"});
    }
}
