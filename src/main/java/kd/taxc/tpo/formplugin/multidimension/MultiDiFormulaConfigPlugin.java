/*
 * Binds fetch, check and style rules to one report item of a template and records which dimension
 * members each bound rule covers. On new data the stored bindings of the three rule entities are
 * loaded into three card entries. Each row's dimensions are cached as JSON in the page cache under
 * TotalDimensionMemberAliasMap, keyed by rule type, entry row index and formula id. Rule fields
 * open a rule select dialog instead of the standard F7 list, and the dimension text fields open a
 * dimension dialog whose result updates both the row text and the cache; deleting rows re-indexes
 * that cache. Saving can first check fetch and style rules for overlapping dimensions, then, in a
 * new transaction, deletes bindings no longer listed and upserts the rest with dimensions read
 * from the cache.
 */
package kd.taxc.tpo.formplugin.multidimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.DimensionMemberRelationService;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;
import kd.taxc.tpo.common.vo.FormulaDimensionVo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that also listens for F7 selection on the rule fields. The key of the current tab
 * (fetch, check or style) picks the entry, the field pair in FIELD_MAP and the type used in cached
 * dimension entries.
 */
public class MultiDiFormulaConfigPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(MultiDiFormulaConfigPlugin.class);
    /**
     * Basedata fields holding the bound rule, one per tab; registerListener hooks F7 on each of
     * them, and beforeF7Select acts only on these keys.
     */
    private static final List<String> RULE_TYPE_KEYS = Lists.newArrayList("fetchrule", "checkrule", "stylerule");
    /**
     * Text fields showing a row's dimension description; clicks on them open the dimension dialog,
     * and propertyChanged writes the old value back after a direct edit.
     */
    private static final List<String> WDPZ_KEYS = Lists.newArrayList("fetchrulewdpz", "checkrulewdpz", "stylerulewdpz");
    /**
     * Maps a tab key to the rule id path read from an entry row and the dimension text field
     * written in that row. The keys equal the type stored in cached dimension entries and the
     * prefix of the entry names, e.g. tab fetch uses fetch_entryentity, fetchrule.id and
     * fetchrulewdpz.
     */
    private static final Map<String, List<String>> FIELD_MAP = new HashMap<>(3);

    static {
        FIELD_MAP.put("fetch", Arrays.asList("fetchrule.id", "fetchrulewdpz"));
        FIELD_MAP.put("check", Arrays.asList("checkrule.id", "checkrulewdpz"));
        FIELD_MAP.put("style", Arrays.asList("stylerule.id", "stylerulewdpz"));

    }

    /**
     * Registers the toolbar, F7 listeners on the three rule fields and click listeners on the
     * three dimension text fields; the getControl results are assigned to BasedataEdit and
     * TextEdit, so each key must name a control of that kind.
     */
    @Override
    public void registerListener(EventObject e) {
        // 添加Item点击事件
        addItemClickListeners("toolbarap");

        for (String ruleKey : RULE_TYPE_KEYS) {
            BasedataEdit basedataEdit = getControl(ruleKey);
            basedataEdit.addBeforeF7SelectListener(this);
        }

        WDPZ_KEYS.forEach(key -> {
            TextEdit dimensionMemberEdit = getControl(key);
            dimensionMemberEdit.addClickListener(this);
        });
    }

    /**
     * Fills the header from the custom params and loads the stored rule bindings of the report
     * item whose number equals the cellkey param within the model from getModelId. The loading
     * runs between beginInit and endInit, and each of the three showRuleEntryWhenInit calls
     * rebuilds one entry and adds to the dimension cache. The templateid param must parse as a
     * Long.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        this.getModel().beginInit();
        // 报表编号
        String templatenum = (String) customParams.get("templatenum");
        // 是否来自于底稿
        boolean isFromTpoSheet = isFromTpoSheet();

        String templateid = (String) customParams.get("templateid");
        //cellkey 代表 栏次的key
        String cellkey = (String) customParams.get("cellkey");

        String templatetype = (String) customParams.get("templatetype");
        // The template type, template number and the tpo_sheet flag are shown in header fields.
        getModel().setValue("templatetype", templatetype);
        getModel().setValue("templatenum", templatenum);
        getModel().setValue("fromtposheet", isFromTpoSheet);

        if (customParams.containsKey("fromTemplate")) {
            // The cast requires the fromTemplate param to be a Boolean; only true changes the
            // layout.
            boolean fromTemplate = (boolean) customParams.get("fromTemplate");
            if (fromTemplate) {
                // The close button and template fields are hidden, a border map with b, l, r and t
                // all set to the same border string is applied to flexpanelap1, and reportitem
                // gets new editor metadata and a 350px width.
                this.getView().setVisible(false, "bar_close", "templatetype", "templatenum");
                Map colorMap = new HashMap(10);
                String border = "0px_solid_#ffffff";
                HashMap<String, Object> borderProperties = new HashMap<>(4);
                borderProperties.put("b", border);
                borderProperties.put("l", border);
                borderProperties.put("r", border);
                borderProperties.put("t", border);
                Map style = new HashMap<>(1);
                style.put("b", borderProperties);
                colorMap.put("s", style);
                getView().updateControlMetadata("flexpanelap1", colorMap);
                Map<String, Object> prop = new HashMap<>(1);
                Map<String, Object> editor = new HashMap<>(1);
                editor.put("dsp", "number");
                prop.put("item", editor);
                prop.put("w", new LocaleString("350px"));
                this.getView().updateControlMetadata("reportitem", prop);
            }
        }

        // Looks up the report item by number and model; only the first match is used, and with no
        // match only a tip is shown and no entry is loaded.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tpo_report_item", "id", new QFilter("number", "=", cellkey).and("model", "=", getModelId()).toArray());
        if (dynamicObjects.size() > 0) {
            // 报表项回显
            getModel().setValue("reportitem", dynamicObjects.get(0).get("id"));
            Long reportItemId = dynamicObjects.get(0).getLong("id");
            // The order of the three calls does not change the cached order, since each cache
            // write regroups entries by type and row index.
            showRuleEntryWhenInit(Long.valueOf(templateid), reportItemId, "tpo_template_rule_fetch", "fetch_entryentity", "fetchrule", "fetchrulewdpz", isFromTpoSheet);
            showRuleEntryWhenInit(Long.valueOf(templateid), reportItemId, "tpo_template_rule_check", "check_entryentity", "checkrule", "checkrulewdpz", isFromTpoSheet);
            showRuleEntryWhenInit(Long.valueOf(templateid), reportItemId, "tpo_template_rule_style", "style_entryentity", "stylerule", "stylerulewdpz", isFromTpoSheet);
            getModel().endInit();
            getView().updateView();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("报表项不存在。", "MultiDiFormulaConfigPlugin_0", "taxc-tpo", new Object[0]));
        }
    }

    /**
     * 属性改变
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The page cache entry named after the property acts as a one-shot flag: it holds Y only
        // while this method writes the old value back, so a change event raised by that write
        // finds Y, clears it and stops.
        String cacheValue = this.getPageCache().get(propName);
        if (WDPZ_KEYS.contains(propName)) {

            this.getPageCache().remove(propName);

            if (StringUtils.isNotEmpty(cacheValue)) {
                return;
            }

            // A change made while no flag is set is undone by writing the old value into the
            // single selected row, so the field is meant to change only through the dimension
            // dialog. With no or several selected rows the new value stays and no flag is set.
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            String entryEntityName = currentTab + "_entryentity";
            EntryGrid entryGrid = this.getControl(entryEntityName);
            int[] rows = entryGrid.getSelectRows();
            if (rows == null || rows.length != 1) {
                return;
            }
            this.getPageCache().put(propName, "Y");

            this.getModel().setValue(propName, oldValue, rows[0]);

        }
    }

    /**
     * Click事件
     *
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        // Opens the dimension dialog for the single selected row of the current tab; clicks on
        // other controls are ignored.
        Object source = evt.getSource();
        String key = ((Control) source).getKey();

        boolean contains = WDPZ_KEYS.contains(key);
        if (!contains) {
            return;
        }

        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String entryEntityName = currentTab + "_entryentity";

        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(currentTab + "_entryentity");

        EntryGrid treeEntryEntity = this.getControl(entryEntityName);
        int[] rows = treeEntryEntity.getSelectRows();
        if (rows == null || rows.length != 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选中一条规则。", "MultiDiFormulaConfigPlugin_1", "taxc-tpo", new Object[0]));
            return;
        }
        DynamicObject row = entryentity.get(rows[0]);

        // Index 0 of the FIELD_MAP pair is the rule id path, e.g. fetchrule.id, so ruleId is the
        // id of the rule bound in the selected row.
        String filed = FIELD_MAP.get(currentTab).get(0);
        if (filed == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选中一条规则配置。", "MultiDiFormulaConfigPlugin_2", "taxc-tpo", new Object[0]));
            return;
        }

        Long ruleId = row.getLong(filed);

        List<FormulaDimensionVo> dimensionMemberIdMapFromCache = getTotalDimensionMemberIdMapFromCache();

        // The cached entry must match tab type, rule id and row index; if none matches, an empty
        // FormulaDimensionVo is sent and the dialog starts with no dimensions. Example: row 2 of
        // the fetch tab bound to rule 100 uses the entry with type fetch, formula 100 and index 2.
        FormulaDimensionVo formulaDimensionVo = dimensionMemberIdMapFromCache.stream()
                .filter(m -> m.getType().equals(currentTab) && m.getFormula().compareTo(ruleId) == 0 && m.getIndex().compareTo(rows[0]) == 0)
                .findFirst().orElseGet(FormulaDimensionVo::new);

        Map<String, Object> customParams = new HashMap<>(16);
        DynamicObject cell = (DynamicObject) getModel().getValue("reportitem");
        if (cell != null) {
            String cellid = cell.getString("id");
            // The dialog gets the rule, row index, report item, clicked field key and model, plus
            // the current dimensions as JSON; its result comes back in closedCallBack under the
            // action id tpo_formula_wdpz.
            customParams.put("ruleId", String.valueOf(ruleId));
            customParams.put("index", String.valueOf(rows[0]));
            customParams.put("cellid", cellid);
            customParams.put("formulatype", key);
            customParams.put("model", getModelId().toString());
            customParams.put("dimensionMemberIdMap", SerializationUtils.toJsonString(formulaDimensionVo));

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tpo_formula_wdpz");
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParams(customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_formula_wdpz");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择报表项。", "MultiDiFormulaConfigPlugin_3", "taxc-tpo", new Object[0]));
        }

    }

    /**
     * 页面按钮的点击监听
     *
     * @param evt 事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Save runs the overlap check for the fetch and style entries only when the form was
        // opened from a tpo_sheet; check rules are not compared. A failed check stops the save
        // before any transaction is opened.
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            if (isFromTpoSheet()) {
                boolean fetchCheck = checkFormulaDimension("fetch_entryentity", "tpo_rule_fetch", "fetchrule");
                if (!fetchCheck) {
                    return;
                }
                boolean styleCheck = checkFormulaDimension("style_entryentity", "tpo_rule_style", "stylerule");
                if (!styleCheck) {
                    return;
                }
            }

            // All three saveRuleEntry calls run in one new transaction; any Throwable marks it for
            // rollback, logs the error and shows a failure notice. The handle is closed in finally
            // on every path.
            TXHandle h = TX.requiresNew();
            try {
                String templateid = (String) this.getView().getFormShowParameter().getCustomParam("templateid");
                DynamicObject cell = (DynamicObject) getModel().getValue("reportitem");
                if (cell != null) {
                    Object cellid = cell.get("id");
                    // The report item id is converted through String to Long, so it must be
                    // numeric.
                    saveRuleEntry(Long.valueOf(templateid), Long.valueOf(String.valueOf(cellid)), "tpo_template_rule_fetch", "fetch_entryentity", "fetchrule", "fetchrulewdpz");
                    saveRuleEntry(Long.valueOf(templateid), Long.valueOf(String.valueOf(cellid)), "tpo_template_rule_check", "check_entryentity", "checkrule", "checkrulewdpz");
                    saveRuleEntry(Long.valueOf(templateid), Long.valueOf(String.valueOf(cellid)), "tpo_template_rule_style", "style_entryentity", "stylerule", "stylerulewdpz");
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiDiFormulaConfigPlugin_4", "taxc-tpo", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("报表项不存在。", "MultiDiFormulaConfigPlugin_0", "taxc-tpo", new Object[0]));
                }
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error(t);
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败，发生错误。", "MultiDiFormulaConfigPlugin_5", "taxc-tpo", new Object[0]));
            } finally {
                h.close();
            }
        } else if ("formulaview".equals(key)) {
            // Opens the formula view page in a new main tab with no params.
            Map<String, Object> customeMap = new HashMap<>();
            PageShowCommon.showForm(ShowType.MainNewTabPage, "bdtaxr_formulaview", this.getView(), customeMap, this);
        }
    }

    /*
     * 检查是否同一个公式在多个规则中存在维度交集
     * */
    public boolean checkFormulaDimension(String entryentityName, String entityName, String basedataFiledName) {
        // Returns false and shows an error on the first pair of entry rules whose cached
        // dimensions intersect; returns true when nothing overlaps or the cache is empty.
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entryentityName);

        // Rule ids of the rows that have a rule, in row order; empty rows are skipped.
        List<Long> ruleList = entryentity.stream().filter(a -> a.get(basedataFiledName) != null)
                .map(b -> ((DynamicObject) b.get(basedataFiledName)).getLong("id"))
                .collect(Collectors.toList());

        List<FormulaDimensionVo> totalDimensionMemberIdMapFromCache = getTotalDimensionMemberIdMapFromCache();
        if (EmptyCheckUtils.isEmpty(totalDimensionMemberIdMapFromCache)) {
            return true;
        }

        List<FormulaDimensionVo> dimensionMemberIdList = new ArrayList<>(8);
        // Each rule id is paired with the first cached entry whose formula equals it, without
        // regard to type or index. A rule with no cached entry gets a bare entry with only the
        // formula set, and its null type makes the loop below skip it.
        ruleList.forEach(ruleId -> {
            Optional<FormulaDimensionVo> first = totalDimensionMemberIdMapFromCache.stream()
                    .filter(m -> ruleId.compareTo(m.getFormula()) == 0)
                    .findFirst();
            if (first.isPresent()) {
                dimensionMemberIdList.add(first.get());
            } else {
                FormulaDimensionVo formulaDimensionVo = new FormulaDimensionVo();
                formulaDimensionVo.setFormula(ruleId);
                dimensionMemberIdList.add(formulaDimensionVo);
            }
        });

        // 每个公式节点下的维度
        for (FormulaDimensionVo formulaA : dimensionMemberIdList) {
            for (FormulaDimensionVo formulaB : dimensionMemberIdList) {
                if (formulaA.getType() == null || formulaB.getType() == null) {
                    continue;
                }
                if (formulaA.getType().equals(formulaB.getType()) && formulaA.getFormula().compareTo(formulaB.getFormula()) == 0 && formulaA.getIndex().compareTo(formulaB.getIndex()) == 0) {
                    continue;
                }
                List<DimensionVo> dimensionVoListA = formulaA.getDimensionVoList();
                List<DimensionVo> dimensionVoListB = formulaB.getDimensionVoList();
                DimensionCollectionVo dimensionCollectionVoA = new DimensionCollectionVo(dimensionVoListA);
                DimensionCollectionVo dimensionCollectionVoB = new DimensionCollectionVo(dimensionVoListB);
                // Intersection is decided by DimensionMemberRelationService with the INTERSECTS
                // comparison on the two dimension lists.
                if (DimensionMemberRelationService.compareDimension(dimensionCollectionVoA, dimensionCollectionVoB, DimensionComparisonTypeEnum.INTERSECTS)) {
                    String msg = null;
                    // Loads the two rules to name them by number; when the query does not return
                    // exactly two records, a generic message is used instead.
                    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "id,name,number", new QFilter("id", "in", Arrays.asList(formulaA.getFormula(), formulaB.getFormula())).toArray());
                    if (dynamicObjects.size() == 2) {
                        msg = String.format(ResManager.loadKDString("%1$s和%2$s的维度配置存在交集。", "MultiDiFormulaConfigPlugin_6", "taxc-tpo", new Object[0]), dynamicObjects.get(0).getString("number"), dynamicObjects.get(1).getString("number"));
                    } else {
                        msg = ResManager.loadKDString("公式配置维度配置存在交集。", "MultiDiFormulaConfigPlugin_7", "taxc-tpo", new Object[0]);
                    }
                    this.getView().showErrorNotification(msg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 是否来自底稿
     *
     * @return boolean
     */
    private boolean isFromTpoSheet() {
        // True when the entityid param is tpo_sheet, ignoring case, or the parent view's entity is
        // tpo_sheet; a missing parent view counts as false.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return "tpo_sheet".equalsIgnoreCase((String) customParams.get("entityid"))
                || (this.getView().getParentView() != null && "tpo_sheet".equalsIgnoreCase(this.getView().getParentView().getEntityId()));
    }

    /**
     * 设置公共字段
     */
    private void setCommonField(DynamicObject dynamicObject, Object ruleid, Object cellid, String templateid, Long modelid) {
        // Writes the binding keys formula, report item, template and model, plus the current user
        // and time as creator and create time, for loaded records as well as new ones. templateid
        // must parse as a Long; saveRuleEntry passes String.valueOf of a Long.
        dynamicObject.set("formula", ruleid);
        dynamicObject.set("reportitem", cellid);
        dynamicObject.set("template", Long.valueOf(templateid));
        dynamicObject.set("model", modelid);
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("createtime", new Date());
    }

    /**
     * 配置规则的弹窗
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Replaces the standard F7 list of the three rule fields with the rule select dialog; the
        // event is cancelled first, so no list opens even when no report item is set.
        Control control = (Control) beforeF7SelectEvent.getSource();
        String key = control.getKey();
        if (RULE_TYPE_KEYS.contains(key)) {
            beforeF7SelectEvent.setCancel(true);

            Map<String, Object> customParams = new HashMap<>(16);
            DynamicObject cell = (DynamicObject) getModel().getValue("reportitem");
            if (cell != null) {
                String cellid = cell.getString("id");
                customParams.put("cellid", cellid);
                // formulatype is the field key itself, e.g. fetchrule, which closedCallBack reads
                // back to choose the field to write.
                customParams.put("formulatype", key);
                customParams.put("model", getModelId().toString());
                // The row is passed on so the result can be written back to that row.
                customParams.put("row", beforeF7SelectEvent.getRow());
                customParams.put("templateid", this.getView().getFormShowParameter().getCustomParam("templateid"));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("tpo_rule_select_dialog");
                showParameter.setParentPageId(this.getView().getPageId());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParams(customParams);
                CloseCallBack closeCallBack = new CloseCallBack(this, "tpo_rule_select_dialog");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择报表项。", "MultiDiFormulaConfigPlugin_3", "taxc-tpo", new Object[0]));
            }
        }
    }

    /**
     * 获取申报表主模型ID
     *
     * @return Long
     */
    private Long getModelId() {
        // Prefers the model param; if it is empty, the model of the template whose number equals
        // the templatenum param is queried. A non-empty model param must parse as a long.
        String model = (String) this.getView().getFormShowParameter().getCustomParam("model");

        if (StringUtil.isEmpty(model)) {
            String templatenum = (String) this.getView().getFormShowParameter().getCustomParam("templatenum");
            DynamicObject temp = QueryServiceHelper.queryOne("tpo_template", "model", new QFilter("number", "=", templatenum).toArray());
            return temp.getLong("model");
        } else {
            return Long.parseLong(model);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Handles three dialogs by action id: the rule select dialog, the rule editor
        // tpo_formula_bz and the dimension dialog tpo_formula_wdpz.
        Object data = event.getReturnData();
        if (data != null && "tpo_rule_select_dialog".equals(event.getActionId())) {
            if (Map.class.isAssignableFrom(data.getClass())) {
                Map<String, Object> returnData = (Map<String, Object>) data;
                // okreturn writes the selected rule into the field named by formulatype at the
                // returned row, newrule opens the rule editor in add mode, and editrule opens it
                // on the selected rule.
                if (returnData.containsKey("okreturn")) {
                    String formulatype = (String) returnData.get("formulatype");
                    Object selectedRowPk = returnData.get("selectedRow");
                    // Each rule type uses the row that beforeF7Select passed to the dialog.
                    int row = (int) returnData.get("row");
                    // The (int) cast unboxes, so the dialog must return row as an Integer; unknown
                    // formulatype values write nothing.
                    switch (formulatype) {
                        case "fetchrule":
                            this.getModel().setValue("fetchrule", selectedRowPk, row);
                            break;
                        case "checkrule":
                            this.getModel().setValue("checkrule", selectedRowPk, row);
                            break;
                        case "stylerule":
                            this.getModel().setValue("stylerule", selectedRowPk, row);
                            break;
                        default:
                            break;
                    }
                } else if (returnData.containsKey("newrule")) {
                    String formulatype = (String) returnData.get("formulatype");
                    Map<String, Object> customParams = new HashMap<>();
                    DynamicObject cell = (DynamicObject) getModel().getValue("reportitem");
                    if (cell != null) {
                        String cellid = cell.getString("id");
                        customParams.put("cellid", cellid);
                    }
                    // The editor expects the type without the rule suffix, e.g. fetchrule becomes
                    // fetch; the report item id is added only when one is set.
                    customParams.put("formulatype", formulatype.replace("rule", ""));
                    customParams.put("fittype", "BBXGZ");
                    customParams.put("operateType", "add");
                    customParams.put("model", getModelId().toString());
                    customParams.put("noCloseCallBack", Boolean.TRUE);
                    String templateid = (String) this.getView().getFormShowParameter().getCustomParam("templateid");
                    customParams.put("templateid", templateid);
                    PageShowCommon.showForm(ShowType.MainNewTabPage, "tpo_formula_bz", this.getView(), customParams, this);
                } else if (returnData.containsKey("editrule")) {
                    String formulatype = (String) returnData.get("formulatype");
                    Object selectedRowPk = returnData.get("selectedRow");
                    MultiDiUtils.openEditRuleBzForm(this.getView(), formulatype.replace("rule", ""), selectedRowPk, this);
                }
            }
        } else if ("tpo_formula_bz".equals(event.getActionId())) {
            // The editor returns the saved rule id and its short type; the id goes into the first
            // selected card of that type's entry, and nothing is written when no card is selected.
            if (data == null || !Map.class.isAssignableFrom(data.getClass())) {
                return;
            }

            Map<String, Object> returnData = (Map<String, Object>) data;
            if (returnData.get("id") == null || returnData.get("formulatype") == null) {
                return;
            }

            String formulatype = (String) returnData.get("formulatype");
            CardEntry entryentity;
            int[] selectRows;
            switch (formulatype) {
                case "fetch":
                    entryentity = this.getControl("fetch_entryentity");
                    selectRows = entryentity.getSelectRows();
                    if (selectRows.length > 0) {
                        this.getModel().setValue("fetchrule", returnData.get("id"), selectRows[0]);
                    }
                    break;
                case "check":
                    entryentity = this.getControl("check_entryentity");
                    selectRows = entryentity.getSelectRows();
                    if (selectRows.length > 0) {
                        this.getModel().setValue("checkrule", returnData.get("id"), selectRows[0]);
                    }
                    break;
                case "style":
                    entryentity = this.getControl("style_entryentity");
                    selectRows = entryentity.getSelectRows();
                    if (selectRows.length > 0) {
                        this.getModel().setValue("stylerule", returnData.get("id"), selectRows[0]);
                    }
                    break;
                default:
                    break;
            }
        } else if ("tpo_formula_wdpz".equalsIgnoreCase(event.getActionId())) {

            // The dimension dialog returns a FormulaDimensionVo as JSON; null or empty data means
            // it closed without a result.
            if (data == null || StringUtils.isEmpty(String.valueOf(data))) {
                return;
            }
            FormulaDimensionVo formulaDimensionVo = SerializationUtils.fromJsonString(String.valueOf(data), FormulaDimensionVo.class);
            // The dimension descriptions are passed to StringUtil.join with a comma separator to
            // form the text shown in the row; an empty list gives an empty string.
            List<String> descList = formulaDimensionVo.getDimensionVoList().stream().map(DimensionVo::getDimensionDesc).collect(Collectors.toList());

            String dimensionshow = CollectionUtils.isEmpty(descList) ? "" : StringUtil.join(descList, ",");

            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            String entryEntityName = currentTab + "_entryentity";
            EntryGrid treeEntryEntity = this.getControl(entryEntityName);
            int[] rows = treeEntryEntity.getSelectRows();
            if (rows == null || rows.length != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选中一条规则。", "MultiDiFormulaConfigPlugin_1", "taxc-tpo", new Object[0]));
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(currentTab + "_entryentity");
            DynamicObject row = entryentity.get(rows[0]);

            // The text is written into the selected row between beginInit and endInit, and the
            // view is then refreshed to show it.
            this.getModel().beginInit();

            this.getModel().setValue(FIELD_MAP.get(currentTab).get(1), dimensionshow, rows[0]);
            this.getModel().endInit();
            this.getView().updateView();

            String key = FIELD_MAP.get(currentTab).get(0);
            if (key == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选中一条规则配置。", "MultiDiFormulaConfigPlugin_2", "taxc-tpo", new Object[0]));
                return;
            }

            // The rule id is read from the same row, and the cache entry for this type, row and
            // rule is replaced by the returned dimensions.
            Long ruleId = row.getLong(key);

            addTotalDimensionMemberIdMapFromCache(formulaDimensionVo.getDimensionVoList(), currentTab, rows[0], ruleId);
        }
    }

    /**
     * Reads the shared dimension cache: an empty list when there is no page cache or nothing is
     * stored, otherwise the deserialized list. addTotalDimensionMemberIdMapFromCache edits the
     * returned list before writing it back.
     */
    public List<FormulaDimensionVo> getTotalDimensionMemberIdMapFromCache() {
        List<FormulaDimensionVo> result = new ArrayList<>(8);
        if (getPageCache() == null) {
            return result;
        }

        String dimensionMemberAliasMap = getPageCache().get("TotalDimensionMemberAliasMap");
        if (StringUtils.isEmpty(dimensionMemberAliasMap)) {
            return result;
        }
        result = SerializationUtils.fromJsonStringToList(dimensionMemberAliasMap, FormulaDimensionVo.class);
        return result;
    }

    /**
     * Replaces the cached entry with the same type, rule id and row index by a new one, so
     * repeated calls for one row and rule keep a single entry, then stores the whole list again as
     * JSON.
     */
    public void addTotalDimensionMemberIdMapFromCache(List<DimensionVo> dimensionVoList, String ruleType, Integer index, Long ruleId) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return;
        }

        List<FormulaDimensionVo> oldData = getTotalDimensionMemberIdMapFromCache();

        // 如果存在则先删掉
        oldData.removeIf(m -> m.getType().equals(ruleType) && m.getFormula().compareTo(ruleId) == 0 && m.getIndex().compareTo(index) == 0);

        FormulaDimensionVo formulaDimensionVo = new FormulaDimensionVo(ruleType, index, ruleId, dimensionVoList);
        oldData.add(formulaDimensionVo);

        // 按规则顺序排序下
        Map<String, List<FormulaDimensionVo>> sortedMap = oldData.stream().sorted(Comparator.comparing(FormulaDimensionVo::getIndex)).collect(Collectors.groupingBy(FormulaDimensionVo::getType));
        List<String> keys = Arrays.asList("fetch", "check", "style");
        List<FormulaDimensionVo> result = new ArrayList<>(8);
        for (String key : keys) {
            result.addAll(sortedMap.getOrDefault(key, new ArrayList<>()));
        }

        pageCache.put("TotalDimensionMemberAliasMap", SerializationUtils.toJsonString(result));
    }

    /**
     * 初始化加载公式数据
     */
    private void showRuleEntryWhenInit(Long templateIdOrSheetId, Long reportItemId, String entityName, String entryentityName, String ruleFiledName, String dimensiondescFiledName, boolean isFromSingleSheet) {
        // 查询已关联的公式
        QFilter[] qFilter = new QFilter("template", "=", templateIdOrSheetId).and("reportitem.id", "=", reportItemId).toArray();
        // Loads the stored bindings of this report item and template, ordered by formula
        // descending, and rebuilds the entry with one row per binding; the entry is cleared first,
        // so rows are never appended to old ones.
        DynamicObjectCollection checkRules = QueryServiceHelper.query(entityName, "id,template, reportitem, formula,dimensionshow,createtime", qFilter, "formula desc");
        this.getModel().getEntryEntity(entryentityName).clear();
        if (checkRules.size() > 0) {
            for (DynamicObject ruleConf : checkRules) {
                // Dimensions and alias text are loaded per binding record id, while the cache
                // entry is keyed by the bound formula id and the new row index.
                DimensionCollectionVo dimensionMemberIdMap = DimensionMemberBusiness.getDimensionByEntityNumberAndId(entityName, ruleConf.getLong("id"));
                Map<String, String> dimensionMemberIdAliasMap = DimensionMemberBusiness.getBatchDimensionMemberAliasMap(entityName, Lists.newArrayList(ruleConf.getLong("id")));
                int row = this.getModel().createNewEntryRow(entryentityName);
                this.getModel().setValue(ruleFiledName, ruleConf.get("formula"), row);
                // The dimension text is set only when an alias exists for this binding.
                if (StringUtils.isNotEmpty(dimensionMemberIdAliasMap.get(ruleConf.getString("id")))) {
                    this.getModel().setValue(dimensiondescFiledName, dimensionMemberIdAliasMap.get(ruleConf.getString("id")), row);
                }
                List<DimensionVo> dimensionVoList = dimensionMemberIdMap.getDimensions();
                // The type is the field name without rule, e.g. stylerule gives style, matching
                // the FIELD_MAP keys.
                addTotalDimensionMemberIdMapFromCache(dimensionVoList, ruleFiledName.replace("rule", ""), row, ruleConf.getLong("formula"));
            }
        } else {
            // With no stored binding, one empty row is created so the tab has a card to fill.
            this.getModel().createNewEntryRow(entryentityName);
        }

        // Add and delete row buttons of the fetch and style entries are shown only when opened
        // from a tpo_sheet; the check entry buttons are left as they are.
        this.getView().setVisible(isFromSingleSheet, "fetch_newentry",
                "fetch_deleteentry", "style_newentry", "style_deleteentry");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Cached dimensions are keyed by row index, so the keys of rows after a deleted card move up.
        String type = e.getEntryProp().getName().replace("_entryentity", "");
        // Only the deleted entry's type changes: cached entries on deleted rows are dropped, and
        // later ones move up by the number of deleted rows before them. Example: deleting rows 1
        // and 3 keeps index 0, drops 1 and 3, turns 2 into 1 and 4 into 2.
        int[] deletedRows = e.getRowIndexs();
        List<FormulaDimensionVo> oldData = getTotalDimensionMemberIdMapFromCache();
        // Nothing changes without a page cache, for an entry not named in FIELD_MAP, without
        // deleted rows, or with an empty cache.
        if (getPageCache() == null || !FIELD_MAP.containsKey(type) || deletedRows == null || oldData.isEmpty()) {
            return;
        }
        List<FormulaDimensionVo> result = new ArrayList<>(oldData.size());
        for (FormulaDimensionVo m : oldData) {
            if (!type.equals(m.getType())) {
                result.add(m);
                continue;
            }
            int idx = m.getIndex();
            if (Arrays.stream(deletedRows).anyMatch(r -> r == idx)) {
                continue;
            }
            int shift = (int) Arrays.stream(deletedRows).filter(r -> r < idx).count();
            result.add(new FormulaDimensionVo(m.getType(), idx - shift, m.getFormula(), m.getDimensionVoList()));
        }
        getPageCache().put("TotalDimensionMemberAliasMap", SerializationUtils.toJsonString(result));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Selects the first card of each entry so the handlers that need exactly one selected row
        // work at once. The loop returns at the first entry with no rows, so entries after it are
        // not selected.
        super.afterBindData(e);
        List<String> entries = Lists.newArrayList("fetch_entryentity", "check_entryentity", "style_entryentity");
        for (String entryentityName : entries) {
            CardEntry cardEntry = this.getControl(entryentityName);
            int entryCount = getModel().getEntryRowCount(entryentityName);
            if (entryCount == 0) {
                return;
            }
            cardEntry.selectCard(0);
            cardEntry.selectRowsChanged(Collections.singletonList(0), Collections.singletonList(0));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Each modify-row operation is routed to modifyEntry with that tab's rule field, entry
        // name and binding entity name.
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("fetch_modifyentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            modifyEntry("fetchrule", "fetch_entryentity", "tpo_template_rule_fetch");
        } else if ("check_modifyentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            modifyEntry("checkrule", "check_entryentity", "tpo_template_rule_check");
        } else if ("style_modifyentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            modifyEntry("stylerule", "style_entryentity", "tpo_template_rule_style");
        }
    }

    private void modifyEntry(String formulatype, String entryName, String ruleFieldName) {
        // Uses only the first selected card, and an empty selection shows an error. A row without
        // a rule opens the editor in add mode; otherwise the editor opens on the bound rule with
        // the short type, e.g. fetch.
        CardEntry entryGrid = this.getControl(entryName);
        int[] ids = entryGrid.getSelectRows();
        if (EmptyCheckUtils.isEmpty(ids)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选中一条规则。", "MultiDiFormulaConfigPlugin_1", "taxc-tpo", new Object[0]));
            return;
        }

        DynamicObject ruleObj = (DynamicObject) getView().getModel().getValue(formulatype, ids[0]);
        if (ruleObj == null) {
            // 无规则 转为新增动作
            addEntry(formulatype, entryName, ruleFieldName);
            return;
        }

        MultiDiUtils.openEditRuleBzForm(this.getView(), formulatype.replace("rule", ""), ruleObj.get("id"), this);
    }

    private void addEntry(String formulatype, String entryName, String ruleFieldName) {
        // Opens the rule editor in a new main tab in add mode with the same params as the newrule
        // branch of closedCallBack; entryName and ruleFieldName are not read.
        Map<String, Object> customParams = new HashMap<>();
        DynamicObject cell = (DynamicObject) getModel().getValue("reportitem");
        if (cell != null) {
            String cellid = cell.getString("id");
            customParams.put("cellid", cellid);
        }
        customParams.put("formulatype", formulatype.replace("rule", ""));
        customParams.put("fittype", "BBXGZ");
        customParams.put("operateType", "add");
        customParams.put("model", getModelId().toString());
        customParams.put("noCloseCallBack", Boolean.TRUE);
        String templateid = (String) this.getView().getFormShowParameter().getCustomParam("templateid");
        customParams.put("templateid", templateid);
        PageShowCommon.showForm(ShowType.MainNewTabPage, "tpo_formula_bz", this.getView(), customParams, this);
    }


    /**
     * 保存公式数据
     */
    private void saveRuleEntry(Long templateIdOrSheetId, Long cellid, String entityName, String entryentityName, String basedataFiledName, String dimensiondescFiledName) {
        // Syncs the stored bindings of one type with the entry rows for this report item and
        // template: bindings whose formula no longer appears in a row are deleted, and each row
        // with a rule is loaded or created, filled and saved in one batch.
        QFilter cellFilter = new QFilter("reportitem", "=", cellid);
        QFilter templateFilter = new QFilter("template", "=", templateIdOrSheetId);
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entryentityName);
        // Rule ids in row order, with rows without a rule skipped; duplicates stay, so a rule in
        // two rows is processed twice.
        List<Object> ruleList = (List<Object>) entryentity.stream().filter(a -> a.get(basedataFiledName) != null)
                .map(b -> ((DynamicObject) b.get(basedataFiledName)).get("id"))
                .collect(Collectors.toList());
        // Maps each rule id to its row's dimension text; for a rule in several rows, the merge
        // function keeps the first row's text.
        Map<Object, String> map = entryentity.stream().filter(a -> a.get(basedataFiledName) != null)
                .collect(Collectors.toMap(b -> ((DynamicObject) b.get(basedataFiledName)).get("id"),
                        v -> v.getString(dimensiondescFiledName),
                        (k1, k2) -> k1));
        QFilter notInformulaFilter = new QFilter("formula", "not in", ruleList);

        List<FormulaDimensionVo> totalDimensionMemberIdMapFromCache = getTotalDimensionMemberIdMapFromCache();
        // Keeps only the cached entries of this type, e.g. fetchrule gives fetch.
        List<FormulaDimensionVo> collect = totalDimensionMemberIdMapFromCache
                .stream().filter(m -> m.getType().equals(basedataFiledName.replaceAll("rule", ""))).collect(Collectors.toList());

        // Deletion runs before the loop, so rules still listed are loaded below as existing
        // records.
        DeleteServiceHelper.delete(entityName, new QFilter[]{cellFilter, templateFilter, notInformulaFilter});

        // Row indices of the rows with a rule, in the same order as ruleList, so
        // ruleRows.get(index) is the row of the index-th rule. Example: rows A, empty, B give
        // ruleList A, B and ruleRows 0, 2, so B uses the cached dimensions of row 2.
        List<Integer> ruleRows = IntStream.range(0, entryentity.size()).filter(i -> entryentity.get(i).get(basedataFiledName) != null)
                .boxed().collect(Collectors.toList());
        List<DynamicObject> dynamicObjects = new ArrayList<>(4);
        int index = 0;
        for (Object ruleConfig : ruleList) {
            long ruleId = Long.parseLong(String.valueOf(ruleConfig));
            QFilter formulaFilter = new QFilter("formula", "=", ruleConfig);
            // An existing binding for this report item, template and formula is updated; otherwise
            // a new record is created.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{cellFilter, templateFilter, formulaFilter});
            if (dynamicObject == null) {
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            }
            setCommonField(dynamicObject, ruleConfig, cellid, String.valueOf(templateIdOrSheetId), getModelId());
            String dimensionshow = map.getOrDefault(ruleConfig, "");
            dynamicObject.set("dimensionshow", dimensionshow);
            int finalIndex = ruleRows.get(index);
            // Dimensions are taken from the cached entry with the same type, formula id and
            // entry row. Without a match, an empty FormulaDimensionVo is used.
            FormulaDimensionVo formulaDimensionVo = collect.stream()
                    .filter(m -> m.getType().equals(basedataFiledName.replaceAll("rule", ""))
                            && m.getFormula().compareTo(ruleId) == 0
                            && m.getIndex().compareTo(finalIndex) == 0
                    )
                    .findFirst().orElseGet(FormulaDimensionVo::new);
            List<DimensionVo> dimensionVoList = formulaDimensionVo.getDimensionVoList();
            ArrayList<DynamicObject> list = new ArrayList<>();
            list.add(dynamicObject);
            // The dimensions are written onto the record through DimensionMemberBusiness before
            // the batch save.
            DimensionMemberBusiness.setDynamicObjectsDimension(list, new DimensionCollectionVo(dimensionVoList));
            dynamicObjects.add(dynamicObject);
            index++;
        }

        // All records of this type are saved in one call, inside the transaction opened by
        // itemClick.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }
}
