/*
 * Drives the edit form for multi-dimensional tax templates and their sheets (entity `tpo_template`
 * or `tpo_sheet`), whose layout is the JSON of a spreadsheet control. Cells hold `${key}`
 * placeholders. While editing they are shown as `${name|key}`, and on save they are turned back
 * into bare keys. The key-to-name lookup merges the model's report items with a temporary map of
 * newly filled row/column dimensions, and both maps live in the page cache. Toolbar operations
 * reach `afterDoOperation`, which either opens a dialog or asks the spread data model for its
 * current JSON by naming one of the public `action*` methods below. Dialog results return through
 * `closedCallBack` and confirmations through `confirmCallBack`. Saving validates the header, then
 * `actionSave` runs `doSave` in a new transaction, which stores the JSON and config maps, syncs
 * report-item rows and relations, and refreshes the template cache.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.domain.TemplateCacheParams;
import kd.taxc.bdtaxr.business.multidideclare.TemplateConfigMapBusiness;
import kd.taxc.bdtaxr.common.enums.TemplateConfigMapEnum;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.dynamic.MultiDynamicRowService;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.crypto.MD5;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.exception.ThrowableHelper;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.BatchMemberSettingService;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.MultiDiTemplateHelper;
import kd.taxc.tpo.business.multidideclare.MultiSheetBusiness;
import kd.taxc.tpo.business.multidideclare.MultiSheetFormulasBussiness;

import org.apache.commons.collections4.MapUtils;

/**
 * Holds no instance state of its own. Everything that must survive between requests is kept either
 * in the page cache (`spreadJson`, `controlstates`, the two report-item maps, the formula-delete
 * parameters) or inside the `MulDiSpreadDataModel` service registered in `initialize`.
 */
public class MultiDiTemplateEditPlugin extends AbstractBillPlugIn {

    private static Log LOGGER = LogFactory.getLog(MultiDiTemplateEditPlugin.class);
    /**
     * Close-callback id given to the formula config page. It is opened both embedded by
     * `loadFormulaPage` and in a new tab by `showFormulaList`.
     */
    private static final String CALLBACK_SELECT_FORMULA = "selectFormula";
    private static final String CALLBACK_DYN_ROW = "dynamicRow";
    public static final String CALLBACK_CELL_TIP = "cellTip";
    /**
     * Entry collection whose rows link a report item (`reportitem`) to the placeholder key found
     * in the spread JSON (`rowcol`). `updateEntrySet` keeps it in step with the placeholders at
     * save time.
     */
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Separator between display name and key in an editing-time placeholder. For example, name
     * "Sales" and key "R1#C2" are shown as `${Sales|R1#C2}`.
     */
    private static final String LINKING_CHAR = "|";
    // 项目明细面板标识
    public static final String PROPERTYSET = "propertyset";
    /**
     * Captures the text between `${` and the nearest following `}`. Because the match is
     * non-greedy, the string `"${a}x${b}"` yields "a" and "b" rather than one long match.
     */
    private static final String bbx_Exp = "\\$\\{(.*?)\\}";
    // 动态行模板实体
    private static final String DYNROWSET_ENTITY_NAME = "bdtaxr_template_dynrow";

    /**
     * Key of the spread control on the form. `getFillCells` also uses it to pick this control's
     * entry out of the cached `controlstates` JSON.
     */
    private static final String SPREAD_NAME = "spreadap";
    private static final String TEMPLATE_ENTITY_NAME = "tpo_template";
    // 行列配置
    private static final String ACTIONID_SETTIING = "ACTIONID_SETTIING";
    // 复制模板时表头的属性，上一次模板id：originalId
    private static final String ORIGINAL_ID = "originalId";
    /** 行列属性 **/
    private static final String ROW = "row";
    private static final String COLUMN = "column";
    /** 模板类型 **/
    private static final String TPO_TEMPLATE_TYPE = "tpo_template_type";
    /** spread操作 **/
    private static final String ACTION_VIEW = "actionView";
    private static final String ACTION_CELL_MERGE_VIEW = "actionCellMergeView";
    private static final String ACTION_CELL_HIDE_VIEW = "actionCellHideView";
    private static final String ACTION_CELL_SUMMARY_VIEW = "actionCellSummaryView";
    /**
     * Key, inside the selected-cell JSON returned by the spread model, whose value is the
     * report-item number of the selected cell. An empty value means the cell has no row/column
     * dimension yet.
     */
    private static final String SELECT_CELL_KEY = "selectCellKey";
    /** 表格保存 **/
    private static final String ACTION_SAVE = "actionSave";

    /**
     * Registers a single `MulDiSpreadDataModel` as the view's `ISpreadAction` service and hands it
     * this page's cache. Every later `getSpreadDataModel` call returns that same instance, so
     * selection, config maps and the spread JSON are shared across all handlers of the page.
     */
    @Override
    public void initialize() {
        MulDiSpreadDataModel spreadDataModel = new MulDiSpreadDataModel(this, SPREAD_NAME, TEMPLATE_ENTITY_NAME);
        spreadDataModel.setPageCache(getPageCache());
        this.getView().addService(ISpreadAction.class, spreadDataModel);
    }

    /**
     * Only valid after `initialize` has registered the service; the cast assumes the registered
     * `ISpreadAction` is the `MulDiSpreadDataModel` created there.
     */
    private MulDiSpreadDataModel getSpreadDataModel() {
        return (MulDiSpreadDataModel) this.getView().getService(ISpreadAction.class);
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar `tbmain` item clicks run as form operations whose results come back through
        // `afterDoOperation`.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default model is set before the spread is initialised. Later steps such as
        // `getColsMap`, `settingClick` and `loadFormulaPage` read the model's id and cannot work
        // with an empty model.
        this.getModel().setValue("model", MultiDiConstant.DEFAULT_MODEL);
        // Refreshes the field-required and visibility state for the summary fields, so a new
        // record starts with those fields matching its default `enablecellsummary` value.
        this.getSpreadDataModel().init();
        // 设置是否启用报表项逐级汇总是否输入、显示
        setCellSummaryMustInputAndVisible();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Spread parameters are set on every load, before any JSON is pushed, so the control is
        // configured with `useNewInsert` "false" whether or not the record has content.
        Map<String, Object> params = new HashMap<String, Object>(4);
        Map<String, Object> data = new HashMap<String, Object>(4);
        data.put("useNewInsert", "false");
        params.put("data", data);
        this.getSpreadDataModel().setSpreadParams(params);
        // The stored content uses bare keys. Each `${key}` is rewritten to `${name|key}` for
        // display, using the merged key-to-name map. For example, `${R1#C2}` with name "Sales"
        // becomes `${Sales|R1#C2}`. `doSave` performs the reverse replacement.
        String json = (String)this.getModel().getValue("content_tag");
        if (!StringUtils.isEmpty(json)) {
            Map<String, String> colsMap = getColsMap();
            Iterator<Map.Entry<String, String>> it = colsMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> ent = it.next();
                json = json.replace("${" + ent.getKey() + "}", "${" + getShowText(ent.getValue(), ent.getKey()) + "}");
            }

            // 从多维引用页面通过 ctrl+alt+k 跳转时，在 spread JSON 注入默认选中
            json = injectDefaultSelections(json);

            this.getSpreadDataModel().setSpreadJson(json);
        }

        // For a saved record, the temporary key-to-name cache is rebuilt from the entry rows. This
        // happens after the display rewrite above, which used whatever temporary map was already
        // cached.
        if (this.getModel().getValue("id") != null) {
            setTempColsMap();
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // For anything but a new record, the stored row is read again so the config maps (tips,
        // merge, hide, summary) are loaded from the raw saved content rather than from the
        // display-converted JSON.
        if (OperationStatus.ADDNEW != formShowParameter.getStatus()) {
            DynamicObject dynamicObject =
                MultiSheetBusiness.queryTemplateSheetById((Long)this.getModel().getValue("id"), this.getView().getEntityId());
            String fcontent_tag = dynamicObject.getString("content_tag");
            this.getSpreadDataModel().setConfigMapByJson(fcontent_tag);
        }
        // 设置是否启用报表项逐级汇总是否输入、显示
        setCellSummaryMustInputAndVisible();
        // The programmatic changes made during load must not count as user edits, so the dirty
        // flag is cleared last.
        this.getModel().setDataChanged(false);
    }

    /**
     * 从多维引用页面通过 ctrl+alt+k 跳转时，
     * 按传入的 cellId（row_col 格式）在 spread JSON 中注入默认选中。
     */
    private String injectDefaultSelections(String json) {
        // Only acts when the form was opened with `sourceFrom` "ctrl_alt_k" and a `cellId` of the
        // form "row_col". In every other case the JSON is returned untouched.
        String sourceFrom = (String) this.getView().getFormShowParameter().getCustomParam("sourceFrom");
        if (!"ctrl_alt_k".equals(sourceFrom)) {
            return json;
        }
        String cellId = (String) this.getView().getFormShowParameter().getCustomParam("cellId");
        if (StringUtils.isEmpty(cellId)) {
            return json;
        }
        // A cellId such as "3_5" selects row 3, column 5. "3_5_1" has three parts and is ignored.
        // "a_5" fails to parse, is logged, and the JSON is returned unchanged.
        String[] s = cellId.split("_");
        if (s.length != 2) {
            return json;
        }
        try {
            int row = Integer.parseInt(s[0]);
            int col = Integer.parseInt(s[1]);
            return this.getSpreadDataModel().injectSelectionsToJson(json, row, col);
        } catch (NumberFormatException ex) {
            LOGGER.warn("injectDefaultSelections: cellId format error, cellId=" + cellId);
            return json;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to only two properties. The `enablecellsummary` flag is read up front because
        // both branches depend on its current value.
        String name = e.getProperty().getName();

        // 获取是否启用报表项逐级汇总
        boolean enableCellSummary = this.getModel().getDataEntity(true).getBoolean("enablecellsummary");
        // Turning summary off clears both logic fields. The clear runs between `beginInit` and
        // `endInit`, and the two fields are then refreshed explicitly with `updateView` so the
        // page shows the emptied values.
        if ("enablecellsummary".equalsIgnoreCase(name)) { // 若未勾选，则清空 汇总整体逻辑和汇总明细数据逻辑
            if (!enableCellSummary) {
                this.getModel().beginInit();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                dataEntity.set("cellsummarytotallogic", "");
                dataEntity.set("cellsummarydatalogic", "");
                this.getModel().endInit();
                this.getView().updateView("cellsummarytotallogic");
                this.getView().updateView("cellsummarydatalogic");
            }
            // 设置是否启用报表项逐级汇总是否输入、显示
            setCellSummaryMustInputAndVisible();
        } else if ("cellsummarytotallogic".equalsIgnoreCase(name)) { // 未启用逐级汇总时，清空逐级汇总数据逻辑
            // Changing the total logic while summary is disabled clears the data logic. The
            // visibility refresh then re-evaluates whether the data-logic field should be shown,
            // which depends on the total logic being "zmc".
            if (!enableCellSummary) {
                this.getModel().beginInit();
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                dataEntity.set("cellsummarydatalogic", "");
                this.getModel().endInit();
                this.getView().updateView("cellsummarydatalogic");
            }
            // 设置是否启用报表项逐级汇总是否输入、显示
            setCellSummaryMustInputAndVisible();
        }
    }

    private String getShowText(String name, String key) {

        // Builds the display form used inside placeholders, `name + "|" + key`. For example,
        // ("Sales#Q1", "R1#C1") gives "Sales#Q1|R1#C1".
        return name + LINKING_CHAR + key;
    }

    @Override
    public void afterCopyData(EventObject e) {
        // The copy source is loaded from the show parameter's primary key. Its content and header
        // fields are copied, while id and number are cleared so the copy is saved as a new record
        // with its own number.
        BillShowParameter param = (BillShowParameter)this.getView().getFormShowParameter();
        DynamicObject copyFrom =
            MultiSheetBusiness.queryTemplateSheetById(Long.valueOf(param.getPkId().toString()), this.getView().getEntityId());
        String json = copyFrom.getString("content_tag");
        this.getModel().setValue("content_tag", json);
        this.getModel().setValue("id", null);
        this.getModel().setValue("number", null);
        this.getModel().setValue("name", copyFrom.get("name"));
        this.getModel().setValue("type", copyFrom.get("type"));
        this.getModel().setValue("description", copyFrom.get("description"));
        this.getModel().setValue("model", copyFrom.get("model"));
        // Only sheets get `sourcebill`, pointing at the record they were copied from.
        if ("tpo_sheet".equals(this.getView().getEntityId())) {
            this.getModel().setValue("sourcebill", copyFrom);
        }
        // The same key-to-display rewrite as in `afterLoadData` is applied to the copied content.
        // No selection injection is done here.
        Map<String, String> colsMap = getColsMap();
        Set<Map.Entry<String, String>> entry = colsMap.entrySet();
        Iterator<Map.Entry<String, String>> it = entry.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> ent = it.next();
            json = json.replace("${" + ent.getKey() + "}", "${" + getShowText(ent.getValue(), ent.getKey()) + "}");
        }
        getSpreadDataModel().setSpreadJson(json);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The id is read once for the whole switch. A fresh `FormShowParameter` is prepared, but
        // the template-type case replaces it with a list parameter.
        Object id = getModel().getValue("id");
        FormShowParameter showParameter = new FormShowParameter();
        switch (e.getOperateKey()) {
            case "memberimport":
                showParameter.setFormId("tpo_sheet_import");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
                break;
            case "importformulas":
                showParameter.setFormId("tpo_multi_import_formulas");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
                break;
            case "downloadformulas":
                // If `buildFormulaExcel` returns an empty result, nothing is opened and the
                // handler returns.
                Long templateId = getView().getModel().getDataEntity().getLong("id");
                String buildExcel = MultiSheetFormulasBussiness.buildFormulaExcel(templateId);
                if (ObjectUtils.isEmpty(buildExcel)) {
                    return;
                }
                getView().openUrl(buildExcel);
                break;
            case "exportexcelfile":
                downLoadExcel("exportExcelFile", getModel().getDataEntity().getString("name"));
                break;
            case "dosave":
                // Saving only proceeds if the platform operation reported at least one successful
                // primary key. The actual persistence happens later in `actionSave`, once the
                // spread has returned its JSON.
                if (e.getOperationResult().getSuccessPkIds().size() == 0) {
                    return;
                }
                save();
                break;
            case "membersetting":
                if (!checkCellFormulaIsSelected()) {
                    return;
                }
                // The cache request must go out before the dialog opens. `getFillCells` later
                // reads the cached `spreadJson` when `tpo_rowcol_setting` closes, and without it
                // the filled cells fall back to the plain grid of `getFillCellsOld`.
                spreadOption("actionCacheJson");
                settingClick();
                break;
            case "globalmembersetting":// 全局/局部维度成员设置
            case "designatedmembersetting":
                // The global variant leaves rows and columns null, so `hasIdentifyCell` receives
                // no selection. The designated variant requires a selection and also forwards the
                // rows, columns and current sheet to the dialog.
                List<Integer> selRows = null;
                List<Integer> selCols = null;
                if (e.getOperateKey().equals("designatedmembersetting")) {
                    if (!checkCellFormulaIsSelected()) {
                        return;
                    }
                    selRows = this.getSpreadDataModel().getSelRows();
                    selCols = this.getSpreadDataModel().getSelCols();
                    showParameter.setCustomParam("selectRows", selRows);
                    showParameter.setCustomParam("selectCols", selCols);
                    showParameter.setCustomParam("currentSheetName", getSpreadDataModel().getCurrentSheetName());
                    showParameter.setCustomParam("currentSheetIndex", this.getSpreadDataModel().getCurrentSheetIndex());
                }
                // The check works on the stored `content_tag`, not on the live spread. An unsaved
                // template therefore has nothing to check and shows the "save first" message.
                String json = (String)this.getModel().getValue("content_tag");
                if (StringUtil.isBlank(json)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先保存模板", "MultiDiTemplateEditPlugin_16", "taxc-tpo", new Object[0]));
                    return;
                }
                boolean hasIdentifyCell =
                    BatchMemberSettingService.hasIdentifyCell(json, selRows, selCols, this.getSpreadDataModel().getCurrentSheetName());
                if (!hasIdentifyCell) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无待标识区域以生成行列维", "MultiDiTemplateEditPlugin_18", "taxc-tpo",
                        new Object[0]));
                    return;
                }
                showParameter.setFormId("tpo_batch_member_setting");
                String entityId = getView().getEntityId();
                // Sheets additionally pass their entity id, display name and id, so the batch
                // dialog can tell it is working on a sheet.
                if ("tpo_sheet".equalsIgnoreCase(entityId)) {
                    showParameter.setCustomParam("entityid", getView().getEntityId());
                    showParameter.setCustomParam("sheet_name", getModel().getDataEntity(true).getString("showname"));
                    showParameter.setCustomParam("id", getModel().getDataEntity(true).getLong("id"));
                }
                showParameter.setCustomParam("settingKey", e.getOperateKey());
                showParameter.setCustomParam("templateId", id);
                // The parameter key is spelled "preadJson" here; the receiving dialog must read
                // that same key.
                showParameter.setCustomParam("preadJson", json);
                showParameter.setCustomParam("model", this.getModel().getValue("model"));
                showParameter.setParentPageId(this.getView().getPageId());
                StyleCss css = new StyleCss();
                css.setWidth("80%");
                css.setHeight("80%");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(showParameter);
                break;
            case "memberview":
                spreadOption(ACTION_VIEW);
                break;
            case "setformula":
                if (!checkCellKeyDimensionInfo()) {
                    return;
                }
                // The selected-cell JSON is parsed into a map that holds `selectCellKey`.
                // `checkCellKeyDimensionInfo` has already ensured that value is non-empty.
                Map<String, String> paramMap = (Map<String, String>)SerializationUtils.fromJsonString(this.getSpreadSelectedCellKey(), Map.class);
                Map<String, Object> param = new HashMap<String, Object>();
                param.putAll(paramMap);
                showFormulaList(param, "tpo_formula_config");
                break;
            case "tempaltetypesetting":// 模板类型设置
                // Replaces the prepared parameter with a list view of template types in a new tab.
                // When that tab closes, `closedCallBack` refreshes this view so type changes show.
                showParameter = new ListShowParameter();
                ((ListShowParameter)showParameter).setBillFormId(TPO_TEMPLATE_TYPE);
                showParameter.setFormId("bos_list");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                CloseCallBack closeCallBack = new CloseCallBack(this, TPO_TEMPLATE_TYPE);
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
                break;
            case "deleteformula":
                if (!checkCellKeyDimensionInfo()) {
                    return;
                }
                // The formula type passed is null for "deleteformula" (no type filter is
                // supplied), and "fetch", "check" or "style" for the three specific delete
                // operations.
                deleteFormulaByKeyAndType(null, String.valueOf(id), e.getOperateKey());
                break;
            case "delcalculateformula":
                if (!checkCellKeyDimensionInfo()) {
                    return;
                }
                deleteFormulaByKeyAndType("fetch", String.valueOf(id), e.getOperateKey());
                break;
            case "delvalidateformula":
                if (!checkCellKeyDimensionInfo()) {
                    return;
                }
                deleteFormulaByKeyAndType("check", String.valueOf(id), e.getOperateKey());
                break;
            case "delstyleformula":
                if (!checkCellKeyDimensionInfo()) {
                    return;
                }
                deleteFormulaByKeyAndType("style", String.valueOf(id), e.getOperateKey());
                break;
            case "dynrowsetting"://动态行设置
                if (!checkCellFormulaIsSelected()) {
                    return;
                }
                dynamicRowSetting();
                break;
            case "deldynrow"://删除动态行
                if (!checkCellFormulaIsSelected()) {
                    return;
                }
                // The confirm callback id is the operation key "deldynrow". `confirmCallBack`
                // matches on that id and runs `dynamicRowDel` only when the user answers Yes.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(e.getOperateKey(), this);
                Map<Integer, String> btnNameMaps = new HashMap<>();

                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                    ResManager.loadKDString("取消", "MultiDiTemplateListPlugin_7", "taxc-tpo", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("确认", "MultiDiTemplateListPlugin_8", "taxc-tpo", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;

                String msg = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "MultiDiTemplateListPlugin_11", "taxc-tpo", new Object[0]);
                this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
                break;
            case "celltipsetting"://单元格提示设置
                if (!checkCellFormulaIsSelected()) {
                    return;
                }
                cellTipSetting();
                break;
            case "cellmergesetting"://单元格合并设置
                if (!checkCellFormulaIsSelected()) {
                    return;
                }
                cellMergeSetting();
                break;
            case "cellhidesetting"://单元格隐藏设置
                if (!checkCellFormulaIsSelected()) {
                    return;
                }
                cellHideSetting();
                break;
            case "cellsummarysetting":// 单元格逐级汇总设置
                if (!checkCellFormulaIsSelected()) {
                    return;
                }
                cellSummarySetting();
                break;
            case "cellmergeview"://单元格合并预览
                spreadOption(ACTION_CELL_MERGE_VIEW);
                break;
            case "cellhideview"://单元格隐藏预览
                spreadOption(ACTION_CELL_HIDE_VIEW);
                break;
            case "cellsummaryview"://单元格逐级汇总预览
                spreadOption(ACTION_CELL_SUMMARY_VIEW);
                break;
            default:break;
        }

    }

    private void cellSummarySetting() {
        // The range dialog is not opened when nothing is selected or no sheet name is known. It is
        // also not opened when `isOpenSelectCellRangeForm` reports true for this form id.
        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        String sheetName = this.getSpreadDataModel().getCurrentSheetName();
        if (Objects.isNull(selCols) || selCols.isEmpty() || Objects.isNull(selRows) || selRows.isEmpty() || sheetName == null) {
            return;
        }
        if (this.getSpreadDataModel().isOpenSelectCellRangeForm("bdtaxr_cellsumary")) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_cellsumary");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("modeltype", "3");
        // Passes the selected region together with the sheet id and the stored content, so the
        // summary dialog can work against the saved layout.
        parameter.setCustomParam("cellsummaryrange", getSpreadDataModel().getSelectCellRegion());
        parameter.setCustomParam("sheetId", this.getModel().getDataEntity(true).getString("id"));
        parameter.setCustomParam("spreadJson", this.getModel().getDataEntity(true).getString("content_tag"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_cellsumary");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private void cellHideSetting() {
        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        String sheetName = this.getSpreadDataModel().getCurrentSheetName();
        if (Objects.isNull(selCols) || selCols.isEmpty() || Objects.isNull(selRows) || selRows.isEmpty() || sheetName == null) {
            return;
        }
        if (this.getSpreadDataModel().isOpenSelectCellRangeForm("bdtaxr_cellhide")) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_cellhide");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("modeltype", "3");
        parameter.setCustomParam("cellrange", getSpreadDataModel().getSelectCellRegion());
        // The existing hide map goes to the dialog. On close, its return data is merged into that
        // map in `closedCallBack`.
        parameter.setCustomParam("cellhidemap", getSpreadDataModel().getCellHideMap());
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_cellhide");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private void cellTipSetting() {
        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        String sheetName = this.getSpreadDataModel().getCurrentSheetName();
        if (Objects.isNull(selCols) || selCols.isEmpty() || Objects.isNull(selRows) || selRows.isEmpty() || sheetName == null) {
            return;
        }
        // Only the first selected row and column are used, so with a multi-cell selection the tip
        // belongs to that first cell. The same key is rebuilt in `closedCallBack` when the dialog
        // returns.
        String selectedCol = selCols.get(0).toString();
        String selectedRow = selRows.get(0).toString();
        String keyForCellTip = TemplateConfigMapBusiness.createKeyForCellTip(sheetName, selectedRow, selectedCol);
        Map<String, Object> cellTipMap = this.getSpreadDataModel().getCellTipsMap();
        // Stays null when no tips exist or this cell has none, and the dialog then opens with no
        // prefilled tip.
        Map<String, Object> singleCellTipMap = null;
        if (!EmptyCheckUtils.isEmpty(cellTipMap)) {
            singleCellTipMap = (Map<String, Object>)cellTipMap.get(keyForCellTip);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_celltip");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("modeltype", "3");
        parameter.setCustomParam("singleCellTipMap", singleCellTipMap);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_CELL_TIP);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private void cellMergeSetting() {
        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        String sheetName = this.getSpreadDataModel().getCurrentSheetName();
        if (Objects.isNull(selCols) || selCols.isEmpty() || Objects.isNull(selRows) || selRows.isEmpty() || sheetName == null) {
            return;
        }
        if (this.getSpreadDataModel().isOpenSelectCellRangeForm("bdtaxr_cellmerge")) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_cellmerge");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("modeltype", "3");
        parameter.setCustomParam("cellrange", getSpreadDataModel().getSelectCellRegion());
        // The current merge map is handed over, and the dialog's return data is merged into it in
        // `closedCallBack` under the id "bdtaxr_cellmerge".
        parameter.setCustomParam("cellmergemap", getSpreadDataModel().getCellMergeMap());
        CloseCallBack closeCallBack = new CloseCallBack(this, "bdtaxr_cellmerge");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Runs on each selection callback. The params argument is not read; instead it refreshes the
     * embedded formula panel and pushes the new region into any open range-picker page.
     */
    public void selectedCallBack(Map<String, Object> params) {
        loadFormulaPage();
        loadSelectCellRangeData();
    }

    private void loadSelectCellRangeData() {
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        String sheetName = this.getSpreadDataModel().getCurrentSheetName();
        if (Objects.isNull(selCols) || selCols.isEmpty() || Objects.isNull(selRows) || selRows.isEmpty() || sheetName == null) {
            return;
        }
        // Range-picker pages are found by scanning page-cache keys that contain
        // "bdtaxr_selectcellrange", whose values are page ids. If one such page can no longer be
        // resolved, the whole method returns and later entries are skipped.
        Map<String, String> pageMap = getView().getPageCache().getAll();
        for (Map.Entry<String, String> entry : pageMap.entrySet()) {
            if (entry.getKey().indexOf("bdtaxr_selectcellrange") == -1) {
                continue;
            }
            String pageId = getView().getPageCache().get(entry.getKey());
            // 获取页面对象
            IFormView view = (IFormView)getView().getView(pageId);
            if (view == null) {
                return;
            }
            // The current region is written into the picker's `cellrange` field. `sendFormAction`
            // then delivers that change to the picker page, which is separate from this one.
            view.getModel().setValue("cellrange", getSpreadDataModel().getSelectCellRegion());
            view.updateView("cellrange");
            getView().sendFormAction(view);
        }
    }

    public void loadFormulaPage() {
        // The panel is first made visible and then hidden again on any failed check, so it ends up
        // visible only when a report item exists for the selected cell.
        this.getView().setVisible(true, PROPERTYSET);
        // 如果单元格未选中单元格，则不显示面板
        String spreadSelectedCellKey = this.getSpreadSelectedCellKey();
        if (StringUtils.isEmpty(spreadSelectedCellKey)) {
            this.getView().setVisible(false, PROPERTYSET);
            return;
        }

        // A selected cell without `selectCellKey` has no row/column dimension, so no formulas can
        // belong to it.
        Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(spreadSelectedCellKey, Map.class);
        String cellkey = (String)paramMap.get(SELECT_CELL_KEY);

        if (StringUtils.isEmpty(cellkey)) {
            this.getView().setVisible(false, PROPERTYSET);
            return;
        }

        Map<String, Object> param = new HashMap<String, Object>();
        param.putAll(paramMap);
        String formId = "tpo_formula_config";

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // The formula page is embedded in the `formulaconfig` container rather than opened as a
        // new page, and is marked `fromTemplate` so it knows its host.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("formulaconfig");
        parameter.setParentPageId(getView().getPageId());
        parameter.setStatus(OperationStatus.EDIT);

        DynamicObject typeObject = (DynamicObject)getModel().getValue("type");
        DynamicObject model = (DynamicObject)getModel().getValue("model");

        cellkey = (String)param.get(SELECT_CELL_KEY);
        // The report item must already exist for this number under the current model. This holds
        // only after a save has run `buildReportCell`, so newly filled cells keep the panel hidden
        // until saved.
        if (!QueryServiceHelper.exists("tpo_report_item",
            new QFilter("number", "=", cellkey).and("model", "=", model.getLong("id")).toArray())) {
            this.getView().setVisible(false, PROPERTYSET);
            return;
        }
        // A missing type becomes an empty string. The model is dereferenced without a check, so
        // this method needs a model to be set.
        String templatetype = typeObject == null ? "" : typeObject.getString("id");
        String templateNumber = (String)this.getModel().getValue("number");
        String templateId = String.valueOf(this.getModel().getValue("id"));

        Map<String, Object> customParams = new HashMap<>(16);

        customParams.put("templatenum", templateNumber);
        customParams.put("templateid", templateId);
        customParams.put("cellkey", cellkey);
        customParams.put("model", model.getString("id"));
        customParams.put("templatetype", templatetype);
        customParams.put("fromTemplate", true);

        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_SELECT_FORMULA);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    private String convertLocalName(OrmLocaleValue ormLocaleValue) {

        // Returns the current-locale text of a multilingual name, or "" when the field is unset,
        // so the emptiness checks treat both cases alike.
        if (null != ormLocaleValue) {
            return ormLocaleValue.getLocaleValue();
        }
        return "";
    }

    private void deleteFormulaByKeyAndType(String formulaType, String templateId, String operationKey) {
        if (!checkCellFormulaIsSelected()) {
            return;
        }
        // The type and template id are parked in the page cache because the deletion runs in a
        // later request, after the user confirms in `confirmCallBack`.
        TreeUtils.putCache(getPageCache(), "formulaType", formulaType);
        TreeUtils.putCache(getPageCache(), "templateId", templateId);

        // Uses the fixed callback id "delete", which is distinct from the "deldynrow" id used for
        // dynamic-row deletion.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("delete", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();

        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
            ResManager.loadKDString("取消", "MultiDiTemplateListPlugin_7", "taxc-tpo", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
            ResManager.loadKDString("确认", "MultiDiTemplateListPlugin_8", "taxc-tpo", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;

        String msg = ResManager.loadKDString("删除选中的1条记录后将无法恢复，确定要删除该记录吗？", "MultiDiTemplateListPlugin_11", "taxc-tpo", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // The cell number is re-read from the current selection at confirmation time, not when the
        // dialog was opened. Any failure is logged and no message is shown to the user.
        if ("delete".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            try {
                Map<String, String> paramMap = (Map<String, String>)SerializationUtils.fromJsonString(this.getSpreadSelectedCellKey(), Map.class);
                // 获取模板ID
                long templateId = (Long)TreeUtils.getCache(this.getPageCache(), "templateId", Long.class);
                String formulaType = (String)TreeUtils.getCache(this.getPageCache(), "formulaType", String.class);
                String cellNumber = paramMap.get(SELECT_CELL_KEY);
                MultiSheetBusiness.deleteTemplateSheetFormulaByCellNumberAndType(templateId, cellNumber, formulaType);
                this.loadFormulaPage();
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "MultiDiTemplateEditPlugin_3", "taxc-tpo", new Object[0]));
            } catch (Exception ex) {
                LOGGER.error("deleteFormulaByKeyAndType error:" + ThrowableHelper.toString(ex));
            }
        } else if ("deldynrow".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            dynamicRowDel();
        }
    }

    private void save() {
        // `checkBeforeSave` returns true when a check fails, meaning "stop". Only after all checks
        // pass is the spread asked for its JSON, and the save itself then continues in
        // `actionSave`.
        if (this.checkBeforeSave()) {
            return;
        }
        spreadOption(ACTION_SAVE);
    }

    /**
     * Templates get the full check, including type and period uniqueness. Every other entity, in
     * practice `tpo_sheet`, gets the lighter `checkSheet`.
     */
    private boolean checkBeforeSave() {
        if (TEMPLATE_ENTITY_NAME.equals(this.getView().getEntityId())) {
            return this.checkTemplate();
        }
        return this.checkSheet();
    }

    private boolean checkTemplate() {
        DynamicObject typeObject = (DynamicObject)getModel().getValue("type");
        String name = convertLocalName((OrmLocaleValue)getModel().getValue("name"));
        String number = (String)getModel().getValue("number");
        // Both dates pass through the `DateUtils` month helpers before comparison, and `doSave`
        // applies the same helpers. The range validated here is therefore the range that gets
        // stored.
        Date startdate = DateUtils.getFirstDateOfMonth((Date)getModel().getValue("startdate"));
        Date enddate = DateUtils.getLastDateOfMonth((Date)getModel().getValue("enddate"));
        if (StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入模板编码", "MultiDiTemplateEditPlugin_4", "taxc-tpo", new Object[0]));
            return true;
        }
        if (StringUtils.isEmpty(name)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入模板名称", "MultiDiTemplateEditPlugin_5", "taxc-tpo", new Object[0]));
            return true;
        }
        if (TEMPLATE_ENTITY_NAME.equals(this.getView().getEntityId())
            && (typeObject == null || StringUtils.isEmpty(typeObject.getString("id")))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择模板类型", "MultiDiTemplateEditPlugin_6", "taxc-tpo", new Object[0]));
            return true;
        }
        if (startdate == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入模板生效日期", "MultiDiTemplateEditPlugin_7", "taxc-tpo", new Object[0]));
            return true;
        }
        // A missing end date means open-ended and is accepted. Equal start and end pass; only a
        // start later than the end is rejected.
        if (enddate != null && startdate.compareTo(enddate) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请模板生效日期不能晚于失效日期", "MultiDiTemplateEditPlugin_8",
                "taxc-tpo", new Object[0]));
            return true;
        }

        // 是否启用报表项逐级汇总
        Boolean enablecellsummary = (Boolean)this.getModel().getValue("enablecellsummary");
        // 汇总整体逻辑
        if (enablecellsummary&&StringUtils.isEmpty((String)this.getModel().getValue("cellsummarytotallogic"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入逐级汇总整体逻辑。", "MultiDiTemplateEditPlugin_28",
                "taxc-tpo", new Object[0]));
            return true;
        }
        boolean equalZmc =
            ("zmc".equals((this.getModel().getDataEntity(true).getString("cellsummarytotallogic"))));
        // 汇总明细数据逻辑
        if (equalZmc&&StringUtils.isEmpty((String)this.getModel().getValue("cellsummarydatalogic"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入逐级汇总数据逻辑。", "MultiDiTemplateEditPlugin_29",
                "taxc-tpo", new Object[0]));
            return true;
        }

        // The type's `uniquetype` decides how strict the period check is. "multiple" skips it;
        // "number" limits the clash search to templates with the same number; any other value
        // checks every template of the type.
        String type = typeObject.getString("id");
        DynamicObject tempTypeObj = BusinessDataServiceHelper.loadSingle(typeObject.get("id"), TPO_TEMPLATE_TYPE);
        String uniqueType = tempTypeObj.getString("uniquetype");
        if (!"multiple".equals(uniqueType)) {// 如果是多个模板模式，无需校验
            Object idObj = getModel().getValue("id");
            // 查询同类型的其他模板
            QFilter qfilter = new QFilter("type", "=", type);
            if (idObj != null) {
                qfilter = qfilter.and(new QFilter("id", "!=", idObj));
            }
            if ("number".equals(uniqueType)) {
                qfilter = qfilter.and(new QFilter("number", "=", number));
            }
            // With no end date, the new template runs indefinitely. It clashes with any open-ended
            // template of the type and with any that starts on or after the new start.
            if (enddate == null) {// 没有失效日期时的生效时间段校验
                QFilter qfilter2 =
                    QFilter.isNull("enddate").or(new QFilter("startdate", ">=", startdate));
                qfilter = qfilter.and(qfilter2);
            } else {
                // With an end date, clashes include a template that starts on or before the new
                // start and is still running then (open-ended or ending on or after it), and a
                // template whose start falls between the new start and end.
                QFilter qfilter2 = new QFilter("startdate", "<=", startdate)
                    .and(QFilter.isNull("enddate").or(new QFilter("enddate", ">=", startdate)));
                QFilter qfilter3 =
                    new QFilter("startdate", ">=", startdate).and(new QFilter("enddate", "<=", startdate));
                QFilter qfilter4 =
                    new QFilter("startdate", ">=", startdate).and(new QFilter("startdate", "<=", enddate));
                QFilter q = qfilter2.or(qfilter3).or(qfilter4);
                qfilter = qfilter.and(q);
            }
            // Any matching row means an overlapping period exists. The save is refused with the
            // "period already has a template" message.
            DynamicObjectCollection collection = QueryServiceHelper.query(TEMPLATE_ENTITY_NAME, "id,name", new QFilter[] {qfilter});
            if (collection != null && !collection.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("模板生效时间段已经有模板，请修改生效或失效日期", "MultiDiTemplateEditPlugin_9",
                    "taxc-tpo", new Object[0]));
                return true;
            }
        }

        return false;
    }

    private boolean checkSheet() {
        // Same header checks as `checkTemplate`, but with no type requirement and no
        // period-uniqueness query.
        String name = convertLocalName((OrmLocaleValue)getModel().getValue("name"));
        String number = (String)getModel().getValue("number");
        Date startdate = DateUtils.getFirstDateOfMonth((Date)getModel().getValue("startdate"));
        Date enddate = DateUtils.getLastDateOfMonth((Date)getModel().getValue("enddate"));
        if (StringUtils.isEmpty(number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入编码", "MultiDiTemplateEditPlugin_23", "taxc-tpo", new Object[0]));
            return true;
        }
        if (StringUtils.isEmpty(name)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入名称", "MultiDiTemplateEditPlugin_24", "taxc-tpo", new Object[0]));
            return true;
        }
        if (startdate == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入生效日期", "MultiDiTemplateEditPlugin_25", "taxc-tpo", new Object[0]));
            return true;
        }
        if (enddate != null && startdate.compareTo(enddate) > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("页签生效日期不能晚于失效日期", "MultiDiTemplateEditPlugin_26", "taxc-tpo", new Object[0]));
            return true;
        }

        // 是否启用报表项逐级汇总
        Boolean enablecellsummary = (Boolean)this.getModel().getValue("enablecellsummary");
        // 汇总整体逻辑
        if (enablecellsummary && StringUtils.isEmpty((String)this.getModel().getValue("cellsummarytotallogic"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入逐级汇总整体逻辑。", "MultiDiTemplateEditPlugin_28",
                "taxc-tpo", new Object[0]));
            return true;
        }
        boolean equalZmc =
            ("zmc".equals(this.getModel().getDataEntity(true).getString("cellsummarytotallogic")));
        // 汇总明细数据逻辑
        if (equalZmc && StringUtils.isEmpty((String)this.getModel().getValue("cellsummarydatalogic"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请输入逐级汇总数据逻辑。", "MultiDiTemplateEditPlugin_29",
                "taxc-tpo", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * spread 操作
     *
     * @param method
     */
    private void spreadOption(String method) {
        // Asks the spread model for its current JSON with `callback` "invokeAction" and
        // `invokemethod` set to `method`. The method names passed in this class match its public
        // action methods (`actionSave`, `actionView`, `actionCacheJson` and the cell previews),
        // each of which takes the spread JSON. The request time is recorded under `starttime`.
        Map<String, String> params = new HashMap<String, String>(4);
        params.put("callback", "invokeAction");
        params.put("invokemethod", method);
        getPageCache().put("starttime", System.currentTimeMillis() + "");
        getSpreadDataModel().getSpreadJson(params);
    }

    /**
     * 导出excel
     *
     * @param method
     */
    private void downLoadExcel(String method, String filename) {
        // Same request shape as `spreadOption`, plus the file name, but routed to
        // `downloadExcelFile`. The caller passes the record's name as the file name.
        Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("callback", "invokeAction");
        params.put("invokemethod", method);
        // 原始文件名
        params.put("fileName", filename);
        getPageCache().put("starttime", System.currentTimeMillis() + "");
        getSpreadDataModel().downloadExcelFile(params);
    }

    /**
     * 锁定的单元格被双击 默认设置不可编辑
     *
     * @param r
     * @param c
     */
    public void doubleClickLockedCell(int r, int c) {

    }

    /**
     * 行列属性设置
     */
    private void settingClick() {
        // Opens the row/column dimension picker for the current model, passing the description as
        // `number`. Its result comes back under `ACTIONID_SETTIING`.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tpo_rowcol_setting");
        Map<String, Object> param = new HashMap<String, Object>();
        DynamicObject model = (DynamicObject)getModel().getValue("model");
        // Without a model there is nothing to pick from, so the user is told to choose one and no
        // dialog opens.
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "MultiDiTemplateEditPlugin_17", "taxc-tpo", new Object[0]));
            return;
        }
        Long modelId = model.getLong("id");
        param.put("modelid", modelId);
        param.put("number", getModel().getValue("description"));
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(param);
        CloseCallBack closeCallBack = new CloseCallBack(this, ACTIONID_SETTIING);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Dispatches by action id. Setting-dialog results fill cells; type-list closes refresh the
     * view; tip, merge, hide and summary results update the spread model's config maps;
     * range-picker closes reopen their parent dialog.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The temporary map is fetched, or created, before dispatch so the fill helpers can add
        // new key-to-name pairs to it.
        Map<String, String> tempColsMap = getTempColsMap();
        Object data = event.getReturnData();
        if (data != null && ACTIONID_SETTIING.equals(event.getActionId())) {
            if (Map.class.isAssignableFrom(data.getClass())) {
                List<Integer> selRows = this.getSpreadDataModel().getSelRows();
                List<Integer> selCols = this.getSpreadDataModel().getSelCols();
                // The filled block starts at the first selected cell, so a selection is required
                // at close time, not only when the dialog was opened.
                if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择单元格", "MultiDiTemplateEditPlugin_10", "taxc-tpo",
                        new Object[0]));
                    return;
                }
                Map<String, Object> returnData = (Map<String, Object>)data;
                List<Map<String, Object>> row = (List<Map<String, Object>>)returnData.get(ROW);
                List<Map<String, Object>> column = (List<Map<String, Object>>)returnData.get(COLUMN);
                // First tries a layout-aware fill that follows merged cells in the cached spread
                // JSON. If that yields nothing, for example because no JSON is cached, it falls
                // back to a plain row-by-column grid.
                List<Map<String, Object>> updateCells = getFillCells(selRows.get(0), selCols.get(0), row, column, tempColsMap);
                if (kd.taxc.bdtaxr.common.util.EmptyCheckUtils.isEmpty(updateCells)) {
                    updateCells = getFillCellsOld(selRows, selCols, row, column, tempColsMap);
                }
                // Filled cells get their placeholder values and a light green background. The
                // background range is the same list of cells that was updated.
                Map<String, Object> features = new HashMap<>(4);
                Map<String, Object> styleMap = new HashMap<>(4);
                styleMap.put("bkc", "#d4ffaa");
                features.put("style", styleMap);
                features.put("range", updateCells);
                getSpreadDataModel().updataValue(updateCells);
                getSpreadDataModel().setCellStyle(Lists.newArrayList(features));
                // The map now holds the new row#column keys with their texts. It is written back
                // to the page cache so later `getColsMap` calls, and the key-to-display rewrite at
                // save, can resolve them.
                TreeUtils.putCache(getPageCache(), "tpo_report_item_tempCell", tempColsMap);
            }
        } else if (TPO_TEMPLATE_TYPE.equals(event.getActionId())) {
            this.getView().updateView();
        } else if (CALLBACK_CELL_TIP.equals(event.getActionId()) && data != null) {
            Map<String, Object> returnData = (Map<String, Object>)data;
            // The tip is stored under the key of the first selected cell, the same key
            // `cellTipSetting` used to prefill the dialog. An existing entry for that key is
            // replaced.
            Boolean enableCellTip = (Boolean)returnData.get("enablecelltip");
            String tipMessage = (String)returnData.get("tipmessage");

            if (!checkCellFormulaIsSelected()) {
                return;
            }
            List<Integer> selCols = this.getSpreadDataModel().getSelCols();
            List<Integer> selRows = this.getSpreadDataModel().getSelRows();
            String sheetName = this.getSpreadDataModel().getCurrentSheetName();
            if (Objects.isNull(selCols) || selCols.isEmpty() || Objects.isNull(selRows) || selRows.isEmpty() || sheetName == null) {
                return;
            }
            String selectedCol = selCols.get(0).toString();
            String selectedRow = selRows.get(0).toString();
            String keyForCellTip = TemplateConfigMapBusiness.createKeyForCellTip(sheetName, selectedRow, selectedCol);
            Map<String, Object> singleCellTipMap = new HashMap<>();
            singleCellTipMap.put("selectedCol", selectedCol);
            singleCellTipMap.put("selectedRow", selectedRow);
            singleCellTipMap.put("enableCellTip", enableCellTip);
            singleCellTipMap.put("tipMessage", tipMessage);
            singleCellTipMap.put("selectedSheetName", sheetName);

            // When no tip map exists yet, a new one is started so the first tip can be stored.
            Map<String, Object> cellTipMap = this.getSpreadDataModel().getCellTipsMap();
            if (EmptyCheckUtils.isEmpty(cellTipMap)) {
                cellTipMap = new HashMap<>();
            }
            cellTipMap.put(keyForCellTip, singleCellTipMap);
            this.getSpreadDataModel().setCellTipsMap(cellTipMap);
        } else if (event.getActionId().startsWith("bdtaxr_selectcellrange")) {
            // The picker's page id is stored in the page cache under its action id. If that page
            // is gone, nothing happens.
            String pageId = getView().getPageCache().get(event.getActionId());
            IFormView view = (IFormView)getView().getView(pageId);
            if (view == null) {
                return;
            }
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            // When the picker was launched from another dialog (`parentformid`), that dialog is
            // reopened with its original custom params plus the chosen `cellrange`. The reopened
            // dialog closes back under its own form id.
            String parentFormId = (String)customParams.get("parentformid");
            if (StringUtil.isNotBlank(parentFormId)) {
                FormShowParameter parameter = new FormShowParameter();
                parameter.setCustomParams(view.getFormShowParameter().getCustomParams());
                if (event.getReturnData() != null) {
                    Map<String, Object> resultData = (Map<String, Object>)event.getReturnData();
                    parameter.setCustomParam("cellrange", resultData.get("cellrange"));
                }
                parameter.setFormId(parentFormId);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                CloseCallBack closeCallBack = new CloseCallBack(this, parentFormId);
                parameter.setCloseCallBack(closeCallBack);
                getView().showForm(parameter);
            }
        } else if ("bdtaxr_cellmerge".equals(event.getActionId()) && data != null) {
            // Returned entries are merged into the existing merge map. Keys in the result replace
            // earlier entries and other keys are kept.
            Map<String, Object> returnData = (Map<String, Object>)data;
            Map<String, Object> cellMergeMap = this.getSpreadDataModel().getCellMergeMap();
            cellMergeMap.putAll(returnData);
            this.getSpreadDataModel().setCellMergeMap(cellMergeMap);
        } else if ("bdtaxr_cellhide".equals(event.getActionId()) && data != null) {
            Map<String, Object> returnData = (Map<String, Object>)data;
            Map<String, Object> cellHideMap = this.getSpreadDataModel().getCellHideMap();
            cellHideMap.putAll(returnData);
            this.getSpreadDataModel().setCellHideMap(cellHideMap);
        } else if ("bdtaxr_cellsumary".equals(event.getActionId()) && data != null) {
            // Entries whose settings are empty or not enabled are first merged and then removed,
            // so a disabled entry deletes any stored summary for that key. For example,
            // `{k1:{enablecellsummary:true}, k2:{}}` keeps k1 and drops k2.
            Map<String, Object> returnData = (Map<String, Object>)data;
            List<String> emptyKeys = new ArrayList<>(8);
            // 过滤掉非启用或 值为空的数据
            for (Map.Entry<String, Object> entry : returnData.entrySet()) {
                Map<String, Object> map = (Map<String, Object>)entry.getValue();
                if (!MapUtils.isEmpty(map) && (Boolean)map.getOrDefault("enablecellsummary", Boolean.FALSE)) {
                    continue;
                }
                emptyKeys.add((entry.getKey()));
            }
            Map<String, Object> cellSummaryMap = this.getSpreadDataModel().getCellSummaryMap();
            cellSummaryMap.putAll(returnData);
            emptyKeys.forEach(cellSummaryMap::remove);
            this.getSpreadDataModel().setCellSummaryMap(cellSummaryMap);
        }
    }

    /** 从选中的起始单元格起逐行逐列填充行列维 **/
    private List<Map<String, Object>> getFillCellsOld(List<Integer> selRows, List<Integer> selCols, List<Map<String, Object>> row,
        List<Map<String, Object>> column, Map<String, String> tempColsMap) {
        // Lays the dimensions out one cell per pair, starting at the first selected cell and
        // ignoring merged cells. For example, 2 rows by 3 columns from (5,1) fills rows 5–6 and
        // columns 1–3, each cell 1×1.
        List<Map<String, Object>> updateCells = new ArrayList<>();
        int rowId = selRows.get(0);
        for (Map<String, Object> rowMap : row) {
            String rowValueId = (String)rowMap.get("id");
            int colId = selCols.get(0);
            for (Map<String, Object> colMap : column) {
                String colValueId = (String)colMap.get("id");
                Map<String, Object> valMap = new HashMap<>(16);
                valMap.put("r", rowId);
                valMap.put("c", colId);
                // The key joins the row and column ids with "#" and the text joins their texts the
                // same way. The pair is recorded in the temporary map before the value is wrapped
                // as `${text|key}`.
                String valnumber = rowValueId + "#" + colValueId;
                String valText = rowMap.get("text") + "#" + colMap.get("text");
                tempColsMap.put(valnumber, valText);
                valText = this.getShowText(valText, valnumber);
                valMap.put("v", "${".concat(valText).concat("}"));
                valMap.put("rc", 1);
                valMap.put("cc", 1);
                updateCells.add(valMap);
                colId++;
            }
            rowId++;
        }
        return updateCells;
    }

    /**
     * Layout-aware fill. It needs `spreadJson` (cached by `actionCacheJson`) and `controlstates`
     * in the page cache, and returns an empty list when either is missing or no sheet name is
     * known. It walks the cached sheet's cell list row by row, starting at the cell that covers
     * the start column, so a merged cell counts as one column step and keeps its row and column
     * spans.
     */
    private List<Map<String, Object>> getFillCells(int startR, int startC, List<Map<String, Object>> rowMap, List<Map<String, Object>> colMap,
        Map<String, String> tempColsMap) {
        int rCount = rowMap.size();
        int cCount = colMap.size();
        List<Map<String, Object>> result = new ArrayList<>(rCount);
        String spreadJson = getPageCache().get("spreadJson");
        String controlstates = getPageCache().get("controlstates");
        if (StringUtils.isEmpty(spreadJson) || StringUtils.isEmpty(controlstates)) {
            return result;
        }
        Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>)SerializationUtils.fromJsonString(controlstates, Map.class);
        Map<String, Object> spreadmap = map.get(SPREAD_NAME);
        if (spreadmap == null || spreadmap.isEmpty() || null == spreadmap.get("sheetName")) {
            return result;
        }
        String jsonString = SpreadUtils.getJson(spreadJson);
        String sheetName = spreadmap.get("sheetName").toString();
        // Only the first sheet returned for the current sheet name is used. Rows are taken from
        // its row list by position.
        List<Sheet> sheets = SpreadUtils.getSheets(jsonString, sheetName);
        List<List<Cell>> rowList = sheets.get(0).getRowList();
        int rowOffset = startR;
        for (int i = 0; i < rCount; i++) {
            // `rowOffset` starts at the start row and grows by the extra height of merged cells.
            // For example, with `startR`=2 and a row whose cells span 2 rows, row dimension 1
            // lands at index 1+3=4.
            int rowIndex = i + rowOffset;
            // Rows beyond the sheet's row list are skipped, so no cells are produced for them.
            if (rowList.size() <= rowIndex) {
                continue;
            }
            List<Cell> cells = rowList.get(rowIndex);
            String rowValueId = (String)rowMap.get(i).get("id");
            int columnOffset = 0;
            // Finds the list position of the cell whose column span covers `startC`. For example,
            // `startC`=3 matches a cell at column 2 with `colCount` 2. If no cell matches, the
            // walk starts at position 0.
            for (int i1 = 0; i1 < cells.size(); i1++) {
                Cell cell = cells.get(i1);
                if (cell.getCol() <= startC && (cell.getCol() + cell.getColCount()) > startC) {
                    columnOffset = i1;
                    break;
                }
            }
            // `jumpRow` records the largest extra row span (`rowCount` − 1) among the cells used
            // in this row, so the next row dimension starts below the tallest merged cell.
            int jumpRow = 0;
            for (int j = 0; j < cCount; j++) {
                int columnIndex = j + columnOffset;
                if (cells.size() <= columnIndex) {
                    continue;
                }
                Cell cell = cells.get(columnIndex);
                jumpRow = cell.getRowCount() - 1 > jumpRow ? (cell.getRowCount() - 1) : jumpRow;
                if (cell != null) {
                    String colValueId = (String)colMap.get(j).get("id");
                    Map<String, Object> valMap = new HashMap<>(16);
                    valMap.put("r", cell.getRow());
                    valMap.put("c", cell.getCol());
                    String valnumber = rowValueId + "#" + colValueId;
                    String valText = rowMap.get(i).get("text") + "#" + colMap.get(j).get("text");
                    tempColsMap.put(valnumber, valText);
                    valText = this.getShowText(valText, valnumber);
                    valMap.put("v", "${".concat(valText).concat("}"));
                    valMap.put("rc", cell.getRowCount());
                    valMap.put("cc", cell.getColCount());
                    result.add(valMap);
                }
            }
            // Moving the offset here, after the whole row, keeps every column of a row dimension
            // on the same spreadsheet row.
            rowOffset += jumpRow;
        }
        return result;
    }

    /**
     * Returns the cached temporary key-to-name map, caching a new empty one on first use so later
     * readers find an entry.
     */
    private Map<String, String> getTempColsMap() {
        Map<String, String> tempColsMap = (Map<String, String>)TreeUtils.getCache(getPageCache(), "tpo_report_item_tempCell", Map.class);
        if (tempColsMap == null) {
            tempColsMap = new HashMap<>(4);
            TreeUtils.putCache(getPageCache(), "tpo_report_item_tempCell", tempColsMap);
        }
        return tempColsMap;
    }

    /**
     * Replaces the temporary map with number-to-name pairs from the saved entry rows, skipping
     * rows without a report item. Pairs added in earlier requests are dropped.
     */
    private void setTempColsMap() {
        DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
        // 只设置名称
        Map<String, String> tempColsMap = new HashMap<>(entryentity.size());
        for (DynamicObject dynamicObject : entryentity) {
            DynamicObject cell = dynamicObject.getDynamicObject("reportitem");
            if (cell == null) {
                continue;
            }
            String name = cell.getString("name");
            String number = cell.getString("number");
            tempColsMap.put(number, name);
        }
        TreeUtils.putCache(getPageCache(), "tpo_report_item_tempCell", tempColsMap);
    }

    /**
     * Collects the inner text of every placeholder in the JSON. Duplicates collapse because the
     * result is a set. After `doSave` has converted placeholders back, the set holds report-item
     * keys.
     */
    private Set<String> paseCellBbx(String json) {
        Pattern r = Pattern.compile(bbx_Exp);
        Matcher m = r.matcher(json);
        HashSet<String> sets = new HashSet<String>(128);
        while (m.find()) {
            sets.add(m.group(1));
        }
        return sets;
    }

    /**
     * 动态行设置列动态行
     */
    private void dynamicRowSetting() {
        // 获取选中单元格的参数
        Map<String, Object> param = getDynrowKeyParam();
        // The template id checked here comes from the selected-cell JSON. Only after the check
        // passes is it overwritten with the current record's id for the dialog.
        if (!checkDynrowKeyParam(param)) {
            return;
        }
        param.put("templateId", this.getModel().getDataEntity(true).getLong("id"));
        // 调出动态行设置页面
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DYNROWSET_ENTITY_NAME);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParams(param);
        parameter.getOpenStyle().setInlineStyleCss(new StyleCss());
        parameter.setCustomParam("modeltype", "3");
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_DYN_ROW);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Refuses when there is no template id or it is zero (the template has not been saved), and
     * when the selected cell has no row/column key.
     */
    private boolean checkDynrowKeyParam(Map<String, Object> param) {
        Object templateId = param.get("templateId");
        if (templateId == null || Long.parseLong(templateId.toString()) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存模板", "MultiDiTemplateEditPlugin_16", "taxc-tpo", new Object[0]));
            return false;
        }
        String selectedKey = (String)param.get(SELECT_CELL_KEY);
        if (StringUtils.isEmpty(selectedKey)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择已设置行列维的单元格操作。", "MultiDiTemplateEditPlugin_14",
                "taxc-tpo", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取模板参数以及dynkey
     *
     * @return
     */
    private Map<String, Object> getDynrowKeyParam() {
        // Parses the selected-cell JSON and, when its key contains "#", inserts "#1" before the
        // first "#". For example, "A#B" becomes "A#1#B", because the dynamic-row settings are
        // looked up with that extended key. Every result is tagged `jumpFrom` "muldi".
        String cellJson = this.getSpreadDataModel().getSelectedCellKey();
        Map<String, Object> param = (Map<String, Object>)JsonUtil.fromJson(cellJson, Map.class);
        if (param.get("selectCellKey") != null) {
            String selectCellKey = (String)param.get("selectCellKey");
            int i = selectCellKey.indexOf("#");
            if (i > -1) {
                String newkey = selectCellKey.substring(0, i) + "#1" + selectCellKey.substring(i);
                param.put("selectCellKey", newkey);
            }
        }
        param.put("jumpFrom", "muldi");
        return param;
    }

    /**
     * 删除动态行
     */
    private void dynamicRowDel() {
        // Rebuilds the same extended key as the settings dialog uses, so the deletion targets the
        // rows that `dynamicRowSetting` created. The template id is read from the selected-cell
        // JSON.
        Map<String, Object> param = getDynrowKeyParam();
        if (checkDynrowKeyParam(param)) {
            String selectedKey = (String)param.get(SELECT_CELL_KEY);
            Long templateId = ((Number)param.get("templateId")).longValue();
            int delete = MultiSheetBusiness.deleleTemplateSheetDynrowByCellNumber(templateId, selectedKey);
            this.getView().showSuccessNotification(
                String.format(ResManager.loadKDString("删除成功", "MultiDiTemplateEditPlugin_3", "taxc-tpo", new Object[0]), delete));
        }
    }

    /**
     * 预览
     **/
    public void actionView(String spreadJson) {
        // The spread JSON is passed through `SpreadUtils.getJson` first. An MD5 of this page's id
        // is sent along with edit mode to the bdtaxr `TemplateService` `extractMuldiJson` call,
        // whose string result is shown in a new tab.
        String json = SpreadUtils.getJson(spreadJson);
        String pageId = MD5.md5crypt(this.getView().getPageId());
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("operation", "edit");
        String templateHtml = (String)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "TemplateService", "extractMuldiJson", new Object[] {
            json, null, null, pageId, customParams});
        // 预览
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("tpo_templat_view");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("json", templateHtml);
        getView().showForm(showParameter);
    }

    /** 预览-单元格合并 **/
    public void actionCellMergeView(String spreadJson) {
        // Builds a preview of the current layout with the merge map applied and opens it in a new
        // tab, together with the current sheet's name and index so the same sheet is shown.
        String json = SpreadUtils.getJson(spreadJson);
        spreadJson =
            TemplateConfigMapBusiness.getConfigMapPreviewJsonByType(json, TemplateConfigMapEnum.CELLMERGE.getType(), getSpreadDataModel().getCellMergeMap());
        // 预览
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_configmap_preview");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("spreadJson", spreadJson);
        showParameter.setCustomParam("currentSheetName", this.getSpreadDataModel().getCurrentSheetName());
        showParameter.setCustomParam("currentSheetIndex", this.getSpreadDataModel().getCurrentSheetIndex());
        showParameter.setCaption(ResManager.loadKDString("单元格合并预览", "MultiDiTemplateEditPlugin_21", "taxc-tpo", new Object[0]));
        getView().showForm(showParameter);
    }

    /** 预览-单元格隐藏 **/
    public void actionCellHideView(String spreadJson) {
        // Same preview flow as the merge preview, but it applies the hide map.
        String json = SpreadUtils.getJson(spreadJson);
        spreadJson =
            TemplateConfigMapBusiness.getConfigMapPreviewJsonByType(json, TemplateConfigMapEnum.CELLHIDE.getType(), getSpreadDataModel().getCellHideMap());
        // 预览
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_configmap_preview");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("spreadJson", spreadJson);
        showParameter.setCustomParam("currentSheetName", this.getSpreadDataModel().getCurrentSheetName());
        showParameter.setCustomParam("currentSheetIndex", this.getSpreadDataModel().getCurrentSheetIndex());
        showParameter.setCaption(ResManager.loadKDString("单元格隐藏预览", "MultiDiTemplateEditPlugin_22", "taxc-tpo", new Object[0]));
        getView().showForm(showParameter);
    }

    public void actionCellSummaryView(String spreadJson) {
        String json = SpreadUtils.getJson(spreadJson);
        // Unlike the merge and hide previews, no config map is passed here. The preview is built
        // from the sheet id and current sheet name instead.
        Map<String, Object> map = new HashMap<>(8);
        map.put("sheetId", this.getModel().getDataEntity(true).getString("id"));
        map.put("currentSheetName", this.getSpreadDataModel().getCurrentSheetName());
        spreadJson =
            TemplateConfigMapBusiness.getConfigMapPreviewJsonByType(json, TemplateConfigMapEnum.CELLSUMMARY.getType(), map);
        // 预览
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bdtaxr_configmap_preview");
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("spreadJson", spreadJson);
        showParameter.setCustomParam("currentSheetName", this.getSpreadDataModel().getCurrentSheetName());
        showParameter.setCustomParam("currentSheetIndex", this.getSpreadDataModel().getCurrentSheetIndex());
        showParameter.setCaption(ResManager.loadKDString("单元格逐级汇总预览", "MultiDiTemplateEditPlugin_27", "taxc-tpo", new Object[0]));
        getView().showForm(showParameter);
    }

    /** 缓存当前 spread json **/
    public void actionCacheJson(String spreadJson) {
        // Stores the latest spread JSON for `getFillCells`, which reads it when the row/column
        // setting dialog closes.
        getPageCache().put("spreadJson", spreadJson);
    }

    /**
     * Runs with the JSON returned for the save request. It checks for a duplicate number and for
     * conflicting dynamic rows before any write, and stops with a message if either fails.
     */
    public void actionSave(String spreadJson) {
        boolean isSuccess = false;
        IDataModel model = this.getModel();
        Long idObj = (Long)model.getValue("id");
        String number = (String)model.getValue("number");
        if (MultiSheetBusiness.checkNumberRepeat(idObj, number, this.getView().getEntityId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码重复！", "MultiDiTemplateEditPlugin_15", "taxc-tpo", new Object[0]));
            return;
        }
        // 校验逐级动态行是否配置错误
        Optional<String> optional = MultiDynamicRowService.checkDynRowDuplicate(idObj);
        if (optional.isPresent()) {
            this.getView().showErrorNotification(optional.get());
            return;
        }
        // 事务保存新增
        try (TXHandle h = TX.requiresNew()) {
            try {
                isSuccess = doSave(spreadJson);
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error("Template save error!!!", t);
            }
        }
        // 重新选中上次保存的位置
        this.getSpreadDataModel().reSelectLastCell();
        if (isSuccess) {
            // 如果是页签， 刷新父页面
            if ("tpo_sheet".equals(this.getView().getEntityId()) && this.getView().getParentView() != null) {
                OperateOption operateOption = OperateOption.create();
                // 需要传递当前id
                Long sheetId = (Long)model.getValue("id");
                operateOption.setVariableValue("sheetId", String.valueOf(sheetId));
                // 判断是否修改为新的行/列维数据
                Boolean dimensionchanged = Boolean.valueOf(this.getView().getPageCache().get("dimensionChanged"));
                this.getView().getPageCache().remove("dimensionChanged");
                operateOption.setVariableValue("dimensionchanged", String.valueOf(dimensionchanged));
                this.getView().getParentView().invokeOperation("aftersave", operateOption);
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "MultiDiTemplateEditPlugin_11",
                    "taxc-tpo", new Object[0]));
                // 重新刷新
                this.getView().sendFormAction(this.getView().getParentView());
            } else { // 如果是模板，没有父页面结构
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MultiDiTemplateEditPlugin_11", "taxc-tpo", new Object[0]));
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "MultiDiTemplateEditPlugin_12", "taxc-tpo", new Object[0]));
        }
        // Cleared after success and failure alike, so the form is not marked dirty after a save
        // attempt.
        this.getModel().setDataChanged(false);
    }

    private boolean doSave(String spreadJson) {
        // Config maps are embedded into the JSON before anything else. For sheets the display name
        // goes along; for templates it is null.
        String json = SpreadUtils.getJson(spreadJson);
        String showName = null;
        if ("tpo_sheet".equals(this.getView().getEntityId())) {
            showName = this.getModel().getDataEntity().getString("showname");
        }
        json = TemplateConfigMapBusiness.saveConfigMapToJson(json, getSpreadDataModel().getConfigMap(), showName);
        IDataModel model = this.getModel();
        Long idObj = (Long)model.getValue("id");
        Object name = this.getModel().getValue("name");
        String number = (String)model.getValue("number");
        DynamicObject template = this.getModel().getDataEntity(true);
        // When the record carries a positive id that is not yet stored under this entity (a new
        // record with a preassigned id), creator and creation time are filled in.
        if (idObj != null && idObj > 0 && !QueryServiceHelper.exists(this.getView().getEntityId(), idObj)) {// 触发新增操作并且键值有数据
            template.set("creator", RequestContext.get().getCurrUserId());
            template.set("createtime", new Date());
        }
        // The dates go through the same month helpers used by the save checks. The end date is
        // also truncated with `DateUtils.trunc`, and the values before and after are logged.
        Date startdate = DateUtils.getFirstDateOfMonth((Date)model.getValue("startdate"));
        LOGGER.info(DateUtils.format((Date)model.getValue("enddate"), "yyyy-MM-dd HH:mm:ss"));
        Date enddate = DateUtils.getLastDateOfMonth((Date)model.getValue("enddate"));
        if (enddate != null) {
            enddate = DateUtils.trunc(enddate);
        }
        LOGGER.info(DateUtils.format(enddate, "yyyy-MM-dd HH:mm:ss"));
        // Reverses the load-time rewrite: each `${name|key}` becomes `${key}` again, so the stored
        // content holds bare keys. Display names that are not in the merged map stay as they are.
        Map<String, String> colsMap = getColsMap();
        Iterator<Map.Entry<String, String>> it = colsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> ent = it.next();
            json = json.replace("${" + getShowText(ent.getValue(), ent.getKey()) + "}", "${" + ent.getKey() + "}");
        }
        DynamicObject type = (DynamicObject)this.getModel().getValue("type");
        template.set("type", type);
        template.set("number", number);
        template.set("name", name);
        template.set("startdate", startdate);
        template.set("enddate", enddate);
        template.set("modifytime", new Date());
        template.set("modifier", RequestContext.get().getCurrUserId());
        // Every save writes status "C" and enable "1" regardless of their earlier values.
        template.set("status", "C");
        template.set("enable", "1");
        template.set("content_tag", json);
        DynamicObject modelObj = (DynamicObject)this.getModel().getValue("model");
        Long modelId = modelObj.getLong("id");
        template.set("model", modelObj);
        template.set("description", this.getModel().getValue("description"));

        // The keys found in the saved JSON drive three steps: report items are built for them, the
        // entry rows are synced, and old relations are pruned. Dimension data is gathered only for
        // sheets; templates pass an empty collection.
        Set<String> bbxList = paseCellBbx(json);
        DimensionCollectionVo dimensionCollectionVo = new DimensionCollectionVo();
        if ("tpo_sheet".equals(this.getView().getEntityId())) {
            dimensionCollectionVo = DimensionMemberBusiness.getDimensionByDynObject(template);
        }
        MultiSheetBusiness.buildReportCell(modelId, bbxList, dimensionCollectionVo);
        updateEntrySet(template, modelId, bbxList);
        // The new id and the bare-key JSON are written back to the model, so later saves and the
        // copy-relations check see the stored state.
        Object[] ids = SaveServiceHelper.save(new DynamicObject[] {template});
        Object id = null;
        for (Object obj : ids) {
            DynamicObject idObj1 = (DynamicObject)obj;
            id = idObj1.getPkValue();
            model.setValue("id", id);
            model.setValue("content_tag", json);
        }

        // 删除已经取消的报表项关联
        if (id != null) {
            // Relations for keys that no longer appear in the content are removed. This step is
            // skipped when the save returned no id.
            MultiSheetBusiness.deleteChangeOldRel(Long.valueOf(id.toString()), bbxList);
        }
        Map<String, Object> map = this.getCopyTemplateNumAndId();// 复制模板前保存
        // Relations are copied from the source only when the form was opened as a copy (add-new
        // with a source primary key), the record had no id before this save, and the save produced
        // one.
        if (StringUtils.isNotBlank(map.get(ORIGINAL_ID)) && (idObj == null || idObj == 0) && id != null) {
            MultiSheetBusiness.saveRelationsByOrigialId(Long.valueOf(map.get(ORIGINAL_ID).toString()), Long.valueOf(id.toString()), modelId);
        }
        // A cache refresh failure is logged and does not fail the save. The refresh uses the same
        // normalised dates, the bare-key content and the stored id.
        try {
            TemplateCacheParams params = new TemplateCacheParams();
            params.setStartDate(startdate);
            params.setEndDate(enddate);
            params.setModelId(modelId);
            params.setTemplateType(type.getString("id"));
            params.setTemplateContent(json);
            params.setTemplateNumber(number);
            params.setTemplateId((Long)model.getValue("id"));
            MultiDiTemplateHelper.refreshTemplateCache(params);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return true;
    }

    /**
     * Makes the entry rows match the report items found for the current keys. It adds a row for
     * each item whose number is not yet a `rowcol`, then removes rows whose `rowcol` is no longer
     * found. For example, old {A,B} and found {B,C} gives add C, remove A.
     */
    private void updateEntrySet(DynamicObject template, Long modelId, Set<String> bbxList) {
        DynamicObjectCollection entryentity = template.getDynamicObjectCollection(ENTRYENTITY);
        Set<String> oldSet = entryentity.stream().map(a -> a.getString("rowcol")).collect(Collectors.toSet());
        DynamicObjectCollection reportCell = MultiSheetBusiness.queryReportItemByCellNumber(modelId, bbxList);
        Set<String> newSet = reportCell.stream().map(a -> a.getString("number")).collect(Collectors.toSet());
        // 报表项表体没有时添加
        for (DynamicObject cell : reportCell) {
            if (!oldSet.contains(cell.get("number"))) {
                DynamicObject dynamicObject = entryentity.addNew();
                dynamicObject.set("reportitem", BusinessDataServiceHelper.loadSingle(cell.get("id"), "tpo_report_item"));
                dynamicObject.set("rowcol", cell.get("number"));
            }
        }

        // 更新当前list
        List<DynamicObject> removeobjs =
            entryentity.stream().filter(cell -> !newSet.contains(cell.get("rowcol"))).collect(Collectors.toList());

        removeobjs.forEach(a -> entryentity.remove(a));
    }

    /**
     * Returns report-item number-to-name pairs for the model, merged with the temporary map, whose
     * entries win on equal keys. The model's items are queried once per page and cached; on
     * duplicate numbers the first name is kept.
     */
    private Map<String, String> getColsMap() {
        Map<String, String> colsMap = (Map<String, String>)TreeUtils.getCache(this.getPageCache(), "tpo_report_item_allField", Map.class);
        if (colsMap != null) {
            colsMap.putAll(getTempColsMap());
            return colsMap;
        }
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        long modelId = model.getLong("id");
        DynamicObjectCollection query = MultiSheetBusiness.queryReportItemByModelId(modelId);
        colsMap = query.stream().collect(Collectors.toMap(a -> a.getString("number"), b -> b.getString("name"), (m, n) -> m));
        // The cache is written before the temporary entries are merged in.
        TreeUtils.putCache(this.getPageCache(), "tpo_report_item_allField", colsMap);
        colsMap.putAll(getTempColsMap());
        return colsMap;
    }

    /**
     * 检查 cell 是否设置行列维度
     *
     * @return
     */
    private boolean checkCellKeyDimensionInfo() {
        // Needs both a selected-cell JSON and a non-empty `selectCellKey` inside it. Otherwise the
        // user is asked to pick a cell that has row/column dimensions.
        String spreadSelectedCellKey = this.getSpreadSelectedCellKey();
        String kdString =
            ResManager.loadKDString("请选择已设置行列维的单元格操作。", "MultiDiTemplateEditPlugin_14", "taxc-tpo", new Object[0]);
        if (StringUtils.isEmpty(spreadSelectedCellKey)) {
            this.getView().showErrorNotification(kdString);
            return false;
        }
        Map<String, Object> paramMap = (Map<String, Object>)SerializationUtils.fromJsonString(spreadSelectedCellKey, Map.class);
        String cellkey = (String)paramMap.get(SELECT_CELL_KEY);
        if (StringUtils.isEmpty(cellkey)) {
            this.getView().showErrorNotification(kdString);
            return false;
        }
        return true;
    }

    /**
     * 检查公式单元格是否被选中
     *
     * @return
     */
    private boolean checkCellFormulaIsSelected() {
        // A template, but not a sheet, must have a type. Then at least one row and one column must
        // be selected. No check is made on the cell's content.
        List<Integer> selCols = this.getSpreadDataModel().getSelCols();
        List<Integer> selRows = this.getSpreadDataModel().getSelRows();
        Object type = this.getModel().getValue("type");
        if (type == null && TEMPLATE_ENTITY_NAME.equals(this.getView().getEntityId())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择模板类型", "MultiDiTemplateEditPlugin_6", "taxc-tpo", new Object[0]));
            return false;
        }
        if (selCols == null || selRows == null || selRows.isEmpty() || selCols.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择单元格", "MultiDiTemplateEditPlugin_10", "taxc-tpo", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 获取单元格key
     *
     * @return
     */
    private String getSpreadSelectedCellKey() {
        return this.getSpreadDataModel().getSelectedCellKey();
    }

    /**
     * 获取复制前模板参数
     *
     * @return
     */
    private Map<String, Object> getCopyTemplateNumAndId() {
        // A form opened in add-new status with a primary key is taken to be a copy of that record,
        // and that key is returned as `originalId`. Otherwise the value is null.
        Map<String, Object> paramMap = new HashMap<>();
        Object originalId = null;
        Object object = this.getView().getFormShowParameter();
        if (object instanceof BillShowParameter) {
            BillShowParameter showParameter = (BillShowParameter)object;
            OperationStatus status = showParameter.getStatus();
            Object pkId = showParameter.getPkId();
            if (OperationStatus.ADDNEW == status && StringUtils.isNotBlank(pkId)) {
                originalId = pkId;
            }
        }
        paramMap.put(ORIGINAL_ID, originalId);
        return paramMap;
    }

    /**
     * 弹出页面
     */
    private void showFormulaList(Map<String, Object> param, String formId) {
        // Opens the formula config in a new tab rather than embedded. If the selected cell's
        // report item does not exist yet under the model, the user is told to save first.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setStatus(OperationStatus.EDIT);
        DynamicObject typeObject = (DynamicObject)getModel().getValue("type");
        DynamicObject model = (DynamicObject)getModel().getValue("model");
        String cellkey = (String)param.get(SELECT_CELL_KEY);
        if (!QueryServiceHelper.exists("tpo_report_item",
            new QFilter("number", "=", cellkey).and("model", "=", model.getLong("id")).toArray())) {
            this.getView().showTipNotification(ResManager.loadKDString("对应报表项未生成，请先保存模板。", "MultiDiTemplateEditPlugin_13", "taxc-tpo", new Object[0]));
            return;
        }
        String templatetype = typeObject == null ? "" : typeObject.getString("id");
        String templateNumber = (String)this.getModel().getValue("number");
        String templateId = String.valueOf(this.getModel().getValue("id"));

        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("entityid", getView().getEntityId());
        customParams.put("templatenum", templateNumber);
        customParams.put("templateid", templateId);
        customParams.put("cellkey", cellkey);
        customParams.put("model", model.getString("id"));
        customParams.put("templatetype", templatetype);

        parameter.setCustomParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_SELECT_FORMULA);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * 设置是否启用报表项逐级汇总是否输入、显示
     */
    private void setCellSummaryMustInputAndVisible() {
        // The total-logic field is required and visible only when summary is enabled. The
        // data-logic field is required and visible only when the total logic is "zmc". Both fields
        // are refreshed so the page reflects the new state.
        boolean enableCellSummary =
            this.getModel().getDataEntity(true).getBoolean("enablecellsummary");
        // 汇总整体逻辑
        FieldEdit fieldEdit = this.getControl("cellsummarytotallogic");
        fieldEdit.setMustInput(enableCellSummary);
        this.getView().updateView("cellsummarytotallogic");
        this.getView().setVisible(enableCellSummary, "cellsummarytotallogic");
        boolean equalZmc =
            ("zmc".equals(this.getModel().getDataEntity(true).getString("cellsummarytotallogic")));
        // 汇总明细数据逻辑
        FieldEdit fieldEdit1 = this.getControl("cellsummarydatalogic");
        fieldEdit1.setMustInput(equalZmc);
        this.getView().updateView("cellsummarydatalogic");
        this.getView().setVisible(equalZmc, "cellsummarydatalogic");
    }
}
