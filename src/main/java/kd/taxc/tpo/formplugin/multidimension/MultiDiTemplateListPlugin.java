/*
 * Backs the template list: it limits rows to templates whose billentityid is null, empty or
 * tpo_template, and hides the filter panel and toolbar when opened with from = "zlxz". The
 * generalbtn and filterconfig toolbar items both need exactly one selected row. generalbtn asks
 * for confirmation, and confirmCallBack then makes the selected template general in a new
 * transaction, clears the general flag on overlapping templates of the same type and empties its
 * condition fields. filterconfig opens a modal condition page, and closedCallBack writes what it
 * returns into conditionjson and filtercondition. After a successful delete, the relations of the
 * deleted template ids are removed through MultiSheetBusiness.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tpo.business.multidideclare.MultiSheetBusiness;

/**
 * @description 多维申报模板列表界面插件
 */
public class MultiDiTemplateListPlugin extends AbstractListPlugin {
    /**
     * Operation key checked in afterDoOperation to start relation cleanup after deletes.
     */
    private static final String DELETE_KEY = "delete";
    private static final String GENERAL = "general";
    /**
     * Entity number used two ways: as the allowed billentityid value in the list filter, and as
     * the entity queried by getCoverTemplateObjects.
     */
    private static final String TPO_TEMPLATE = "tpo_template";
    /**
     * Fields holding the stored condition and its readable description; closedCallBack writes
     * both, and confirmCallBack sets both to null when a template turns general.
     */
    private static final String KEY_CONDITIONJSON = "conditionjson";
    private static final String KEY_FILTERCONDITION = "filtercondition";
    /**
     * Keys read from the map returned by the condition page: the description goes to
     * filtercondition and the value to conditionjson.
     */
    public static final String KEY_FILTERDESCRIPTION = "filterdescription";
    public static final String KEY_FILTER_VALUE = "filtervalue";
    /**
     * Toolbar item keys that need exactly one selected row before itemClick acts on them.
     */
    private static final String GENERALBTN = "generalbtn";
    private static final String FILTERCONFIG = "filterconfig";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 从指定入口打开时隐藏过滤面板和工具栏
        if ("zlxz".equals(this.getView().getFormShowParameter().getCustomParam("from"))) {
            this.getView().setVisible(false, "filtercontainerap", "toolbarap");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only the delete operation is handled here. Other operation keys pass through untouched.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if (DELETE_KEY.equals(itemKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // successPkIds holds only rows that were actually deleted, so relations of rows that
            // failed to delete are kept. Each id goes through toString and Long.valueOf, so a
            // non-numeric key would throw NumberFormatException.
            if (EmptyCheckUtils.isNotEmpty(successPkIds)) {
                // 删除关联关系
                MultiSheetBusiness.deleteRelationsByTemplateIds(successPkIds.stream().map(pkId -> Long.valueOf(pkId.toString())).collect(Collectors.toList()));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's filters are applied first, and the billentityid condition below is added to
        // the custom filters on top of them.
        super.setFilter(e);
        // 只显示未绑定单据实体或绑定模板实体的模板
        e.getCustomQFilters().add(new QFilter("billentityid", "is null", null).or(new QFilter("billentityid", "=", "")).or(new QFilter("billentityid", "=", TPO_TEMPLATE)));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        BillList billlist = this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();
        String itemKey = evt.getItemKey();
        List<String> keys = Arrays.asList(GENERALBTN, FILTERCONFIG);
        // The selection checks run only for the two guarded keys. Any other item key skips them
        // and also matches neither branch below, so nothing happens.
        if (keys.contains(itemKey)) {
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MultiDiTemplateListPlugin_3", "taxc-tpo", new Object[0]));
                return;
            }
            if (list.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MultiDiTemplateListPlugin_2", "taxc-tpo", new Object[0]));
                return;
            }
        }
        if (StringUtils.equals(itemKey, GENERALBTN)) {
            // get(0) is reached only after the checks above have ensured exactly one selected row.
            Object pkValue = list.get(0).getPrimaryKeyValue();
            this.confirmGeneral(pkValue);
        } else if (StringUtils.equals(itemKey, FILTERCONFIG)) {
            Object pkValue = list.get(0).getPrimaryKeyValue();
            // The record is reloaded instead of trusting the list row, because it may have been
            // deleted since the list was loaded.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, billlist.getBillFormId());
            if (EmptyCheckUtils.isEmpty(object)) {
                this.getView().showErrorNotification(ResManager.loadKDString("选中的记录已被删除，请刷新界面。", "MultiDiTemplateListPlugin_5", "taxc-tpo", new Object[0]));
                return;
            }
            // A general template cannot carry conditions, because switching to general clears them
            // in confirmCallBack.
            boolean general = object.getBoolean(GENERAL);
            if (general) {
                this.getView().showTipNotification(ResManager.loadKDString("通用模板不可以配置适用性，请先切换通用标识。", "MultiDiTemplateListPlugin_4", "taxc-tpo", new Object[0]));
                return;
            }

            // The event key "setting" is what closedCallBack matches to save the returned
            // condition.
            this.openSettingPage(object, KEY_CONDITIONJSON, "setting");
        }
    }


    /**
     * The primary key travels through the message box as its custom value, and confirmCallBack
     * parses it back with Long.valueOf. Only Cancel and Yes get custom labels, and the callback id
     * "confirmgeneral" routes the answer.
     */
    private void confirmGeneral(Object pkValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirmgeneral", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "MultiDiTemplateListPlugin_7", "taxc-tpo", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "MultiDiTemplateListPlugin_8", "taxc-tpo", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("确认要切换为通用吗？", "MultiDiTemplateListPlugin_6", "taxc-tpo", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, String.valueOf(pkValue));
    }

    /**
     * 方法描述： 获取覆盖时间内的模板
     *
     * @param pkValue 主键id
     * @param type 模板类型
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return DynamicObject[]
     */
    public static DynamicObject[] getCoverTemplateObjects(Long pkValue, String type, Date startDate, Date endDate) {
        DynamicObject[] load = null;
        // Candidates are limited to templates of the same type, leaving out the template being
        // checked.
        QFilter qFilter5 = new QFilter("type", "=", type);
        QFilter qFilter6 = new QFilter("id", "!=", pkValue);
        if (endDate != null) { // 结束时间有值时
            // 当前模板时间跟已存在的模板时间有覆盖的模板
            QFilter qFilter1 = new QFilter("startdate", ">=", startDate).and("startdate", "<=", DateUtils.getDayLast(endDate));
            QFilter qFilter2 = new QFilter("enddate", ">=", startDate);
            QFilter qFilter3 = new QFilter("startdate", "<=", startDate);
            // A record matches if its start falls inside the current range. It also matches if it
            // starts on or before the current start and either ends on or after the current start or
            // has no end date.
            QFilter qFilter4 = qFilter1.or(qFilter3.and(qFilter2.or(QFilter.isNull("enddate"))));
            // Only id, number, general, startdate and enddate are loaded. confirmCallBack later
            // updates the general flag on these partly loaded objects.
            load = BusinessDataServiceHelper.load(TPO_TEMPLATE, "id,number,general,startdate,enddate", new QFilter[]{qFilter4, qFilter6, qFilter5});
        } else { // 结束时间无值时
            // 已存在的模板结束时间为空或不早于当前模板开始时间的模板数据
            QFilter qFilter3 = QFilter.isNull("enddate").or("enddate", ">=", startDate);
            load = BusinessDataServiceHelper.load(TPO_TEMPLATE, "id,number,general,startdate,enddate", new QFilter[]{qFilter3, qFilter6, qFilter5});
        }
        return load;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Any answer other than Yes, or any other callback id, leaves the data unchanged.
        if ("confirmgeneral".equals(callBackId) && event.getResult() == MessageBoxResult.Yes) {
            String customVaule = event.getCustomVaule();
            // The id comes from the custom value set in confirmGeneral.
            Long pkValue = Long.valueOf(customVaule);
            BillList billlist = this.getControl("billlistap");
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkValue, billlist.getBillFormId());
            String type = object.getString("type.id");
            Date startdate = object.getDate("startdate");
            Date enddate = object.getDate("enddate");
            final DynamicObject[] templateObjects = getCoverTemplateObjects(pkValue, type, startdate, enddate);
            // Only overlapping templates that are currently general are kept, and they lose the
            // flag. The selected template thus becomes the general one for its type over its date
            // range.
            List<DynamicObject> generalList = Arrays.stream(templateObjects).filter(templateObject -> !String.valueOf(pkValue).equals(templateObject.getString("id")) && templateObject.getBoolean(GENERAL)).collect(Collectors.toList());
            // Both saves run in a new transaction. Any Throwable marks it for rollback and is
            // rethrown wrapped in a RuntimeException, so neither the demotions nor the promotion
            // persist alone.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    if (generalList.size() > 0) {
                        for (DynamicObject dynamicObject : generalList) {
                            dynamicObject.set(GENERAL, Boolean.FALSE);
                        }
                        SaveServiceHelper.update(generalList.toArray(new DynamicObject[generalList.size()]));
                    }
                    object.set(GENERAL, Boolean.TRUE);
                    // 切换为通用模板，条件配置文案清空
                    object.set(KEY_CONDITIONJSON, null);
                    object.set(KEY_FILTERCONDITION, null);
                    SaveServiceHelper.update(object);
                    this.getView().showSuccessNotification(ResManager.loadKDString("标识通用成功", "MultiDiTemplateListPlugin_9", "taxc-tpo", new Object[0]));
                } catch (Throwable ex) {
                    txHandle.markRollback();
                    throw new RuntimeException(ex);
                }
            }
            // The refresh runs after the transaction block closes, so the list shows the updated
            // general flags.
            billlist.refresh();
        }
    }

    /**
     * Opens tpo_tcvat_filtercondition as a modal dialog. The selected record's current value of
     * the given field is passed as filterJson and entityNumber is fixed to tctb_tax_main_form, and
     * the close callback carries eventKey so closedCallBack can recognise the result.
     */
    private void openSettingPage(DynamicObject selectedRow, String key, String eventKey) {
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tpo_tcvat_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, eventKey);
        formshowParameter.setCustomParam("entityNumber", "tctb_tax_main_form");
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(key));
        formshowParameter.setCaption(ResManager.loadKDString("条件配置", "MultiDiTemplateListPlugin_10", "taxc-tpo", new Object[0]));
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formshowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        BillList billList = this.getControl("billlistap");
        if ("setting".equals(evt.getActionId())) {
            // Null return data means the page closed without a result. The method then returns
            // early and skips the list refresh.
            Map<String, Object> filterData = (Map) evt.getReturnData();

            if (filterData == null) {
                return;
            }
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            // The target id is read from the current list selection, and only id, filtercondition
            // and conditionjson are loaded for the update.
            DynamicObject selectRecord = BusinessDataServiceHelper.loadSingle(billList.getBillFormId(), "id,filtercondition,conditionjson", new QFilter[]{new QFilter("id", "=", listSelectedRows.get(0).getPrimaryKeyValue())});
            if (EmptyCheckUtils.isEmpty(selectRecord)) {
                this.getView().showErrorNotification(ResManager.loadKDString("选中的记录已被删除，请刷新界面。", "MultiDiTemplateListPlugin_5", "taxc-tpo", new Object[0]));
                return;
            }
            // An empty returned map sets both fields to null. Otherwise filtervalue goes to
            // conditionjson and filterdescription goes to filtercondition.
            selectRecord.set(KEY_CONDITIONJSON, EmptyCheckUtils.isEmpty(filterData) ? null : filterData.get(KEY_FILTER_VALUE));
            selectRecord.set(KEY_FILTERCONDITION, EmptyCheckUtils.isEmpty(filterData) ? null : filterData.get(KEY_FILTERDESCRIPTION));
            SaveServiceHelper.update(selectRecord);
        }
        // Runs for every other action id as well, and after a successful condition save.
        billList.refresh();
    }

}
