/*
 * A bill-form plugin that lets the user pick, for each row of the dimension entry, a dimension
 * type and then any number of members of that type's business object. Clicking the member text
 * field opens a modal multi-select list of that business object. The list is filtered by enable
 * and status columns, by the common dimension group, and by per-type handler services from a
 * factory. When the dialog closes, the chosen names go into the row's text field and their keys
 * into the row's sub-entry. On new, load and copy, the text is rebuilt from
 * DimensionMemberBusiness and the dirty flag is reset. Saving is refused unless the five default
 * types remain and every row has member text.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tpo.business.commondimension.CommonDimensionHandlerService;
import kd.taxc.tpo.business.commondimension.CommonDimensionHandlerServiceFactory;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description: 维度成员编辑页插件
 */
public class DimensionMemberEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        innerLoadData();
        //默认维度录入分录为国家和地区、税收制度、税种、任务类型、币种
        setDefaultDimensionEntry();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        innerLoadData();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        innerLoadData();
    }

    /**
     * Fills each entry row's member text from an alias map. The map is keyed by the business
     * object number, so a type whose object is country writes the map value for that number. Types
     * backed by the shared common member object are keyed as "tpo_co_dimension_member:" plus the
     * type number, since several types share that object. Rows with no type or no business object
     * keep their text. The dirty flag is cleared even when the map is empty.
     */
    private void innerLoadData() {
        DynamicObject billObj = getModel().getDataEntity(true);
        Map<String, String> dimensionMemberAliasMap = DimensionMemberBusiness.getDimensionMemberAliasMap(billObj);
        if (EmptyCheckUtils.isNotEmpty(dimensionMemberAliasMap)) {
            // 设置界面维度成员字段值
            getModel().beginInit();
            DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("dimensionentry");
            parentRowObjs.forEach(v -> {
                DynamicObject dimensionType = v.getDynamicObject("dimensiontype");
                if (dimensionType == null) {
                    return;
                }
                DynamicObject bizObject = dimensionType.getDynamicObject("bizobject");
                if (bizObject == null) {
                    return;
                }
                String entityNumber = bizObject.getString("number");
                if ("tpo_co_dimension_member".equals(entityNumber)) {
                    entityNumber = entityNumber + ":" + dimensionType.getString("number");
                }
                v.set("dimensionmember", dimensionMemberAliasMap.get(entityNumber));
            });
            getModel().endInit();
            getView().updateView("dimensionsubentry");
        }
        // 重置代码修改值改变标识
        getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        // Clearing the member text also empties the sub-entry of stored member keys. This keeps
        // the keys from outliving the text.
        if ("dimensionmember".equals(propName)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change in the set is read; its new value decides whether the clear
            // runs.
            Object propValue = changeSet[0].getNewValue();
            if (ObjectUtils.isEmpty(propValue)) {
                getModel().beginInit();
                DynamicObjectCollection dimensionsubentry = getModel().getEntryEntity("dimensionsubentry");
                dimensionsubentry.clear();
                getModel().endInit();
                getView().updateView("dimensionsubentry");
            }
        }
        if ("dimensionmember".equals(propName) || "dimensiontype".equals(propName)) {
            ChangeData[] changeSet = e.getChangeSet();
            // The row index of the first change picks the entry row that is passed to the handler.
            int rowIndex = changeSet[0].getRowIndex();
            DynamicObjectCollection dimensionEntry = getModel().getDataEntity(true).getDynamicObjectCollection("dimensionentry");
            DynamicObject dimensionType = dimensionEntry.get(rowIndex);
            DynamicObject dimensionTypeObj = dimensionType.getDynamicObject("dimensiontype");
            // 维度类型被清空时没有对应的处理服务
            CommonDimensionHandlerService commonDimensionHandlerService = dimensionTypeObj == null ? null
                    : CommonDimensionHandlerServiceFactory.getCommonDimensionHandlerService(dimensionTypeObj.getString("number"));
            if (commonDimensionHandlerService != null) {
                commonDimensionHandlerService.afterChangeDimensionMember(dimensionEntry, dimensionType, getView());
            }
            getView().updateView("dimensionentry");

        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit dimensionMemberEdit = this.getControl("dimensionmember");
        dimensionMemberEdit.addClickListener(this);
        BasedataEdit dimensiontype = this.getView().getControl("dimensiontype");
        dimensiontype.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();

        if ("dimensionmember".equals(key)) {
            // 获取维度类型
            DynamicObjectCollection dimensionEntry = getModel().getDataEntity(true).getDynamicObjectCollection("dimensionentry");
            EntryGrid entryGrid = (EntryGrid) this.getControl("dimensionentry");
            // The focused row is the row being edited; closedCallBack later writes back to
            // whatever row is focused when the dialog closes.
            int focusRow = entryGrid.getEntryState().getFocusRow();

            DynamicObject dimensionType = (DynamicObject) this.getModel().getValue("dimensiontype", focusRow);
            if (EmptyCheckUtils.isEmpty(dimensionType)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择维度类型。", "DimensionMemberPlugin_0", "taxc-tpo", new Object[0]));
                return;
            }

            // 维护对象
            DynamicObject bizObject = dimensionType.getDynamicObject("bizobject");
            if (EmptyCheckUtils.isEmpty(bizObject)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前维度类型没有维护业务对象。", "DimensionMemberPlugin_1", "taxc-tpo", new Object[0]));
                return;
            }
            String entity = bizObject.getString("number");
            // 根据实体对象编码获取实体对象信息
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            // An empty alias on the entity type is reported as a missing table for the chosen
            // object.
            if (ObjectUtils.isEmpty(entityType.getAlias())) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("已选择维度类型对应业务对象的表不存在，请检查。",
                                "DimensionMemberPlugin_2", "taxc-tpo", new Object[0]));
                return;
            }

            // 请求列表界面
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entity);

            FormConfig formConfig = FormMetadataCache.getListFormConfig(entity);
            if (EmptyCheckUtils.isEmpty(formConfig)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("基础资料打开异常。", "DimensionMemberPlugin_3", "taxc-tpo", new Object[0]));
                return;
            }
            CommonDimensionHandlerService commonDimensionHandlerService = CommonDimensionHandlerServiceFactory.getCommonDimensionHandlerService(dimensionType.getString("number"));
            // A handler's preCheck can veto opening the dialog; it shows its own message through
            // the view it receives.
            if (commonDimensionHandlerService != null && !commonDimensionHandlerService.preCheck(dimensionEntry, this.getView())) {
                return;
            }

            // The list form used for F7 selection of the entity is opened instead of its default
            // list.
            listShowParameter.setFormId(formConfig.getF7ListFormId());
            StyleCss css = new StyleCss();
            css.setWidth("960px");
            css.setHeight("580px");
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setShowTitle(false);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setLookUp(true);
            listShowParameter.setCustomParam("selectaction", "doOpenParent");
            listShowParameter.setCustomParam("modeltype", "BaseFormModel");
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");
            // 标识树形表分录
            List<Object> selectedMemberIds = getSelectedMemberIds(entityType, focusRow);
            if (ObjectUtils.isNotEmpty(selectedMemberIds)) {
                listShowParameter.setSelectedRows(selectedMemberIds.toArray());
            }

            // 设置基础资料筛选条件
            List<QFilter> dimensionMemberFilters = getDimensionMemberFilters(entityType);
            // For the shared common member object, both the left tree and the list are narrowed to
            // the type's common dimension. The tree shows only the node whose id matches, and the
            // list shows only members whose group.id matches. For example, a common dimension with
            // id 5 gives tree id = 5 and list group.id = 5.
            if ("tpo_co_dimension_member".equals(entityType.getName())) {
                DynamicObject commonDimensionType = dimensionType.getDynamicObject("commondimension");
                List<QFilter> treeFilters = new ArrayList<>(10);
                treeFilters.add(new QFilter("id", "=", commonDimensionType.getLong("id")));
                listShowParameter.getTreeFilterParameter().setQFilters(treeFilters);

                dimensionMemberFilters.add(new QFilter("group.id", "=", commonDimensionType.getLong("id")));
            }

            if (commonDimensionHandlerService != null) {
                List<QFilter> commonDimensionMemberFilters = commonDimensionHandlerService.getDimensionMemberFilters(dimensionEntry, dimensionType);
                dimensionMemberFilters.addAll(commonDimensionMemberFilters);
            }

            if (EmptyCheckUtils.isNotEmpty(dimensionMemberFilters)) {
                dimensionMemberFilters.forEach(qFilter -> {
                    listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                });
            }


            // The action id "dimensionmember" is what closedCallBack matches to recognise this
            // dialog's return.
            CloseCallBack closeCallBack = new CloseCallBack(this, "dimensionmember");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

        String actionId = event.getActionId();
        if ("dimensionmember".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
            if (!ObjectUtils.isEmpty(selectedRows) && selectedRows.size() > 0) {
                EntryGrid entryGrid = (EntryGrid) this.getControl("dimensionentry");
                int focusRow = entryGrid.getEntryState().getFocusRow();

                // 给维度成员字段赋值
                String dimensionmember = getSelectedMemberAlias(selectedRows);
                // This setValue is outside an init block, so propertyChanged runs its handler for
                // the new text before the keys below are stored.
                getModel().setValue("dimensionmember", dimensionmember, focusRow);

                // 将维度成员id存入树形表维度成员子分录中
                List<Object> selectedMemberIds = selectedRows.stream().map(val -> val.getPrimaryKeyValue()).collect(Collectors.toList());
                setSelectedMemberIds(selectedMemberIds, focusRow);
            }
        }
    }

    /**
     * Joins the selected rows' names with commas, in selection order; for example, names A and B
     * give "A,B".
     */
    private String getSelectedMemberAlias(ListSelectedRowCollection selectedRows){
        return StringUtil.join(selectedRows.stream().map(val -> val.getName()).collect(Collectors.toList()), ",");
    }

    /**
     * Reads the member keys stored as strings in the given row's sub-entry and converts them to
     * the entity's key type. Varchar keys stay strings; other keys are parsed with Long.valueOf,
     * so "1001" becomes 1001L. A non-numeric stored value would throw NumberFormatException.
     */
    private List<Object> getSelectedMemberIds(MainEntityType entityType, int parentRow) {
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("dimensionentry");
        DynamicObject parentRowObj = parentRowObjs.get(parentRow);
        DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("dimensionsubentry");
        List<Object> memberIds;
        if (entityType.getPrimaryKey() instanceof VarcharProp) {
            memberIds = subRowObjs.stream().map(v -> v.getString("memberid")).collect(Collectors.toList());
        } else {
            memberIds = subRowObjs.stream().map(v -> Long.valueOf(v.getString("memberid"))).collect(Collectors.toList());
        }
        return memberIds;
    }

    /**
     * Replaces the given row's sub-entry with one row per key, in list order, storing each key as
     * its String.valueOf text. Duplicates are kept as given. The replacement runs inside an init
     * block.
     */
    private void setSelectedMemberIds(List<Object> memberIds, int parentRow) {
        getModel().beginInit();
        DynamicObject billObj = getModel().getDataEntity(true);
        DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("dimensionentry");
        DynamicObject parentRowObj = parentRowObjs.get(parentRow);
        DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("dimensionsubentry");
        subRowObjs.clear();
        memberIds.forEach(v -> {
            DynamicObject subRowObj = subRowObjs.addNew();
            subRowObj.set("memberid", String.valueOf(v));
        });
        getModel().endInit();
        getView().updateView("dimensionsubentry");
    }

    /**
     * 查询当前维度基础资料数据-所有启用的
     *
     * @param entityType 维度成员实体类型
     * @return 筛选条件
     */
    private List<QFilter> getDimensionMemberFilters(MainEntityType entityType) {
        // A filter is added only when the entity has the property and it maps to a column, shown
        // by a non-blank alias. Entities without enable or status columns therefore get no such
        // condition, and the list may come back empty.
        List<QFilter> qFilters = new ArrayList<>(10);
        IDataEntityProperty enableProperty = entityType.findProperty("enable");
        if (ObjectUtils.isNotEmpty(enableProperty) && StringUtil.isNotBlank(enableProperty.getAlias())) {
            qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        IDataEntityProperty statusProperty = entityType.findProperty("status");
        if (ObjectUtils.isNotEmpty(statusProperty) && StringUtil.isNotBlank(statusProperty.getAlias())) {
            // The status value "C" is compared as stored text.
            qFilters.add(new QFilter("status", "=", "C"));
        }
        return qFilters;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Hides every type already chosen in any row, including the row being edited, so each type
        // can appear at most once via F7. Rows with no type are skipped; an empty entry adds no
        // filter.
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(key, "dimensiontype")) {
            // 维度类型不能选已选的
            DynamicObjectCollection dimensiontypeEntry = this.getModel().getEntryEntity("dimensionentry");
            if (CollectionUtils.isNotEmpty(dimensiontypeEntry)) {
                List<Long> selectIds = dimensiontypeEntry.stream().map(m -> m.getDynamicObject("dimensiontype")).filter(Objects::nonNull).map(m -> m.getLong("id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id", "not in", selectIds);
                beforeF7SelectEvent.addCustomQFilter(qFilter);
            }
        }
    }

    /**
     * 设置默认维度录入分录
     */
    public void setDefaultDimensionEntry() {
        List<String> typeNumbers = Arrays.asList("bd_country", "bd_taxationsys", "bd_taxcategory", "rwlx", "bd_currency");
        QFilter qFilter = new QFilter("number", "in", typeNumbers);
        DynamicObject[] tpoDimensionList = BusinessDataServiceHelper.load("tpo_dimension", MetadataUtil.getAllFieldToQuery("tpo_dimension"), qFilter.toArray());
        // If several records share a number, the first one loaded wins.
        Map<String, DynamicObject> tpoDimensionMap = Arrays.stream(tpoDimensionList).collect(Collectors.toMap(k -> k.getString("number"), v -> v, (k1, k2) -> k1));
        DynamicObjectCollection dimensiontypeEntry = this.getModel().getEntryEntity("dimensionentry");
        List<String> numberLsit = dimensiontypeEntry.stream().map(m -> m.getDynamicObject("dimensiontype")).filter(Objects::nonNull).map(m -> m.getString("number")).collect(Collectors.toList());
        for (String typeNumber : typeNumbers) {
            if (numberLsit.contains(typeNumber)) {
                continue;
            }
            DynamicObject tpoDimension = tpoDimensionMap.get(typeNumber);
            dimensiontypeEntry.addNew();
            if (tpoDimension != null) {
                // The new row is always the last one, so size minus one addresses it.
                this.getModel().setValue("dimensiontype", tpoDimension.getLong("id"), dimensiontypeEntry.size() - 1);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        AbstractOperate formOperate = (AbstractOperate) source;
        String operateKey = formOperate.getOperateKey();
        if ("save".equals(operateKey) || "dosave".equals(operateKey)) {
            // 校验国家和地区、税收制度、税种、任务类型、币种为默认的5个必选公共维度，不允许删除
            DynamicObjectCollection dimensiontypeEntry = this.getModel().getEntryEntity("dimensionentry");
            // A missing entry skips both save checks.
            if (dimensiontypeEntry == null) {
                return;
            }
            List<String> typeNumbers = Arrays.asList("bd_country", "bd_taxationsys", "bd_taxcategory", "rwlx", "bd_currency");
            // Rows without a type are dropped before the check, so a row whose type was cleared
            // counts as a missing default.
            boolean allMatch = dimensiontypeEntry.stream().map(m -> m.getDynamicObject("dimensiontype")).filter(Objects::nonNull).map(m -> m.getString("number")).collect(Collectors.toList()).containsAll(typeNumbers);
            if (!allMatch) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("国家和地区、税收制度、税种、任务类型、币种为默认的5个必选公共维度，不允许删除。", "DimensionMemberPlugin_4", "taxc-tpo", new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean isAnyEmpty = dimensiontypeEntry.stream()
                    .map(m -> m.getString("dimensionmember"))
                    .anyMatch(StringUtils::isEmpty);
            if (isAnyEmpty) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("维度成员不允许为空。", "DimensionMemberPlugin_5", "taxc-tpo", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }
}
