/*
 * Backs a dialog where the user picks, for each dimension type, a set of dimension members for one
 * formula entry, and hands the result back to the opening form as JSON. On create or load, the
 * incoming dimensionMemberIdMap parameter is parsed into a map from dimension key to member ids.
 * That map is mirrored into the page cache and expanded into rows of the dimensionentry grid, each
 * row with a subentry of member ids. Clicking a row's member field opens a multi-select list of
 * that type's business object, and the close callback writes the chosen names and ids back into
 * that row. The btnok operation rebuilds the key-to-ids map and returns it with the ruleId and
 * index parameters; keys are a business object number, or tpo_co_dimension_member:<dimension
 * number> for common dimension members.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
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
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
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
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;
import kd.taxc.tpo.business.commondimension.CommonDimensionHandlerService;
import kd.taxc.tpo.business.commondimension.CommonDimensionHandlerServiceFactory;
import kd.taxc.tpo.business.multidideclare.DimensionMemberService;
import kd.taxc.tpo.common.vo.FormulaDimensionVo;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself in registerListener as both click listener and before-F7 listener, so click and
 * beforeF7Select receive events from the dimensionmember and dimensiontype controls.
 */
public class DimensionMemberEditDialogPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {






    /**
     * A new bill and a loaded bill both rebuild the grid from the same custom parameter, so the
     * dialog shows the caller's selection either way.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        innerLoadData();
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        innerLoadData();
    }

    /**
     * Rebuilds the grid from the dimensionMemberIdMap custom parameter. A missing parameter
     * becomes an empty string, which yields an empty map: no row is added and the grid is not
     * cleared.
     */
    private void innerLoadData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        //从缓存中获取值
        LinkedHashMap<String, List<Object>> dimensionMemberIdMap = this.getDimensionMemberIdMapFromCache(String.valueOf(customParams.getOrDefault("dimensionMemberIdMap", "")));

        //缓存数据回写
        setDimensionMemberIdMapFromCache(dimensionMemberIdMap);
        // The page cache is written before this emptiness check, so even an empty map leaves a
        // serialized value under dimensionMemberIdMap.
        if (EmptyCheckUtils.isNotEmpty(dimensionMemberIdMap)) {
            // Splits the keys in two: prefixed keys give dimension numbers
            // (tpo_co_dimension_member:A gives A), and the rest are business object numbers. One
            // query then loads the tpo_dimension records matching either list.
            List<String> commonNumber = dimensionMemberIdMap.keySet().stream().filter(m -> m.startsWith("tpo_co_dimension_member:")).map(m -> m.split(":")[1]).collect(Collectors.toList());
            List<String> notCommon = dimensionMemberIdMap.keySet().stream().filter(m -> !m.startsWith("tpo_co_dimension_member:")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("bizobject.number", "in", notCommon).or(new QFilter("number", "in", commonNumber));
            DynamicObject[] tpoDimensionList = BusinessDataServiceHelper.load("tpo_dimension", MetadataUtil.getAllFieldToQuery("tpo_dimension"), qFilter.toArray());
            // Indexes the loaded dimensions by the same key shape the map uses, so each map key
            // finds its dimension record; if two records produce one key, the first one is kept.
            Map<String, DynamicObject> tpoDimensionMap = Arrays.stream(tpoDimensionList).collect(Collectors.toMap(k -> {
                return k.getString("bizobject.number").equals("tpo_co_dimension_member") ? "tpo_co_dimension_member:" + k.getString("number") : k.getString("bizobject.number");
            }, v -> v, (k1, k2) -> k1));

            // Existing rows are cleared before the loop, so the grid ends up holding only types
            // that have at least one member id, in the map's insertion order.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimensionentry");
            //先清空一下
            entryEntity.clear();
            //加入选中的成员值
            for (Map.Entry<String, List<Object>> entry : dimensionMemberIdMap.entrySet()) {
                String typeNumber = entry.getKey();
                List<Object> ids = entry.getValue();
                // A type whose id list is empty gets no row.
                if (CollectionUtils.isEmpty(ids)) {
                    continue;
                }
                DynamicObject tpoDimension = tpoDimensionMap.get(typeNumber);
                DynamicObject parentRowObj = entryEntity.addNew();
                // The row's type is the dimension record, and its member field holds the
                // comma-joined names looked up from that record's business object by id.
                parentRowObj.set("dimensiontype", tpoDimension);

                //维度成员别名
                String selectedMemberAlias = getSelectedMemberAlias(ids, tpoDimension.getString("bizobject.number"));
                parentRowObj.set("dimensionmember", selectedMemberAlias);

                //维度成员id
                DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("dimensionsubentry");
                // Each id is stored as a string whatever its original type; getSelectedMemberIds
                // converts the strings back when the member list is opened.
                subRowObjs.clear();
                ids.forEach(memberId -> {
                    DynamicObject subRowObj = subRowObjs.addNew();
                    subRowObj.set("memberid", String.valueOf(memberId));
                });
            }
        }
        // Filling the grid marks the model as changed; resetting the flag keeps the prefilled
        // dialog from counting as an edit.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the member text field are handled in click, and the dimension type F7 is
        // filtered in beforeF7Select.
        TextEdit dimensionMemberEdit = getControl("dimensionmember");
        dimensionMemberEdit.addClickListener(this);
        BasedataEdit dimensiontype =getView().getControl("dimensiontype");
        dimensiontype.addBeforeF7SelectListener(this);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        if ("dimensionmember".equals(key)) {
            // The whole entry collection is passed to the common dimension handler, which can
            // block the list through preCheck or add filters based on the other rows.
            DynamicObjectCollection dimensionEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimensionentry");
            EntryGrid entryGrid = getControl("dimensionentry");
            int focusRow = entryGrid.getEntryState().getFocusRow();
            DynamicObject dimensionType = (DynamicObject) getModel().getValue("dimensiontype", focusRow);
            if (EmptyCheckUtils.isEmpty(dimensionType)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度类型。", "DimensionMemberPlugin_0", "taxc-tpo"));
                return;
            }
            DynamicObject bizObject = dimensionType.getDynamicObject("bizobject");
            if (EmptyCheckUtils.isEmpty(bizObject)) {
                getView().showErrorNotification(ResManager.loadKDString("当前维度类型没有维护业务对象。", "DimensionMemberPlugin_1", "taxc-tpo"));
                return;
            }
            String entity = bizObject.getString("number");
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
            // An empty alias on the entity type is treated as its table not existing.
            if (ObjectUtils.isEmpty(entityType.getAlias())) {
                getView().showErrorNotification(ResManager.loadKDString("已选择维度类型对应业务对象的表不存在，请检查。", "DimensionMemberPlugin_2", "taxc-tpo"));
                return;
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entity);
            FormConfig formConfig = FormMetadataCache.getListFormConfig(entity);
            if (EmptyCheckUtils.isEmpty(formConfig)) {
                getView().showErrorNotification(ResManager.loadKDString("基础资料打开异常。", "DimensionMemberPlugin_3", "taxc-tpo"));
                return;
            }

            // A handler is returned only for some dimension numbers; null means no extra check and
            // no extra filters.
            CommonDimensionHandlerService commonDimensionHandlerService = CommonDimensionHandlerServiceFactory.getCommonDimensionHandlerService(dimensionType.getString("number"));

            if (commonDimensionHandlerService != null && !commonDimensionHandlerService.preCheck(dimensionEntry, getView())) {
                return;
            }

            // The list opens as a fixed-size modal lookup with multiple selection, and rows not
            // assigned to any organisation are shown too.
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
            //未分配的组织
            listShowParameter.setCustomParam("isShowAllNoOrg", "true");
            // The row's current ids are preselected, so the user edits the existing selection
            // instead of starting from nothing.
            List<Object> selectedMemberIds = getSelectedMemberIds(entityType, focusRow);
            if (ObjectUtils.isNotEmpty(selectedMemberIds)) {
                listShowParameter.setSelectedRows(selectedMemberIds.toArray());
            }
            List<QFilter> dimensionMemberFilters = getDimensionMemberFilters(entityType);
            CloseCallBack closeCallBack;
            // For common dimension members, both the list's tree and its rows are limited to the
            // group whose id is that of the type's commondimension record.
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
                dimensionMemberFilters.forEach(qFilter -> listShowParameter.getListFilterParameter().getQFilters().add(qFilter));
            }
            // The action id dimensionmember routes the returned selection to closedCallBack.
            closeCallBack = new CloseCallBack(this, "dimensionmember");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Reads the member ids stored under the given grid row and converts them to the list entity's
     * key type: strings for a varchar primary key, otherwise Long, so that preselection matches
     * the list's keys. Empty ids are dropped, so "1001" and "" become [1001L]; a non-numeric id
     * with a numeric key throws NumberFormatException.
     */
    private List<Object> getSelectedMemberIds(MainEntityType entityType, int parentRow) {
        //选择的维度成员ids
        DynamicObject billObj = this.getModel().getDataEntity(true);
        DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("dimensionentry");
        DynamicObject parentRowObj = parentRowObjs.get(parentRow);
        DynamicObjectCollection subRowObjs = parentRowObj.getDynamicObjectCollection("dimensionsubentry");
        List<Object> memberIds;
        if (entityType.getPrimaryKey() instanceof VarcharProp) {
            memberIds = subRowObjs.stream().map(v -> v.getString("memberid")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        } else {
            memberIds = subRowObjs.stream().map(v -> v.getString("memberid")).filter(StringUtils::isNotEmpty).map(Long::valueOf).collect(Collectors.toList());
        }
        return memberIds;
    }

    /**
     * Applies the list's selection to the row that has focus when the list closes; a cancelled or
     * empty selection leaves the row unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("dimensionmember".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
            if (!ObjectUtils.isEmpty(selectedRows) && selectedRows.size() > 0) {
                EntryGrid entryGrid = getControl("dimensionentry");
                int focusRow = entryGrid.getEntryState().getFocusRow();
                DynamicObject dimensionType = (DynamicObject) getModel().getValue("dimensiontype", focusRow);
                // Re-reads the dimension by id to build its map key: a business object number
                // starting with tpo_co_dimension_member gets the dimension number appended after a
                // colon.
                QFilter filter = new QFilter("id", "=", dimensionType.getLong("id"));
                DynamicObject tpoDimension = QueryServiceHelper.queryOne("tpo_dimension", "id,number,bizobject.number", filter.toArray());
                String key = tpoDimension.getString("bizobject.number").startsWith("tpo_co_dimension_member") ? "tpo_co_dimension_member:" + tpoDimension.getString("number") : tpoDimension.getString("bizobject.number");

                if (key == null){
                    return;
                }

                // The member field gets the selected rows' names joined by commas. The subentry is
                // then replaced by their primary keys stored as strings, so the old selection is
                // discarded, not merged.
                String dimensionmember = getSelectedMemberAlias(selectedRows);
                this.getModel().setValue("dimensionmember", dimensionmember, focusRow);
                List<Object> selectedMemberIds = selectedRows.stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList());
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dimensionentry");
                DynamicObject entry = entryEntity.get(focusRow);
                DynamicObjectCollection subRowObjs = entry.getDynamicObjectCollection("dimensionsubentry");
                subRowObjs.clear();
                selectedMemberIds.forEach(memberId -> {
                    DynamicObject subRowObj = subRowObjs.addNew();
                    subRowObj.set("memberid", String.valueOf(memberId));
                });
            }

        }
    }

    /**
     * Builds the names from what the list returned, so no query is needed here.
     */
    private String getSelectedMemberAlias(ListSelectedRowCollection selectedRows) {
        return StringUtil.join(selectedRows.stream().map(row -> row.getName()).collect(Collectors.toList()), ",");
    }

    /**
     * Queries the names of the given ids in the entity and joins them with commas, in the order
     * the query returns them; ids with no record add nothing, and an empty id list gives an empty
     * string.
     */
    private String getSelectedMemberAlias(List<Object> ids, String entityName) {
        if (CollectionUtils.isEmpty(ids)) {
            return "";
        }
        // A prefixed key such as tpo_co_dimension_member:A is cut back to tpo_co_dimension_member
        // so it can be used as the entity to query.
        if (entityName.startsWith("tpo_co_dimension_member:")) {
            entityName = entityName.split(":")[0];
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName, "name", new QFilter("id", "in", ids).toArray());
        return StringUtil.join(dynamicObjects.stream().map(row -> row.getString("name")).collect(Collectors.toList()), ",");
    }

    /**
     * 获取维度成员过滤条件
     */
    private List<QFilter> getDimensionMemberFilters(MainEntityType entityType) {
        // Each filter is added only when the entity declares that field and the field has an
        // alias, so an entity without enable or status gets no condition on it.
        List<QFilter> qFilters = new ArrayList<>(10);
        //是否禁用
        IDataEntityProperty enableProperty = entityType.findProperty("enable");
        if (ObjectUtils.isNotEmpty(enableProperty) && StringUtil.isNotBlank(enableProperty.getAlias())) {
            // Only enabled records can be picked.
            qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
        }
        //数据状态
        IDataEntityProperty statusProperty = entityType.findProperty("status");
        if (ObjectUtils.isNotEmpty(statusProperty) && StringUtil.isNotBlank(statusProperty.getAlias())) {
            // Only records whose status is C can be picked.
            qFilters.add(new QFilter("status", "=", "C"));
        }
        return qFilters;
    }

    /**
     *维度类型下拉框过滤已存在的
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Excludes every type already set on any grid row, the edited row included, so a type
        // cannot be picked twice through this F7. Rows without a type are skipped, and an empty
        // grid adds no filter.
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equalsIgnoreCase(key, "dimensiontype")) {
            DynamicObjectCollection dimensiontypeEntry = this.getModel().getEntryEntity("dimensionentry");
            if (CollectionUtils.isNotEmpty(dimensiontypeEntry)) {
                List<Long> selectIds = dimensiontypeEntry.stream().map(m -> m.getDynamicObject("dimensiontype")).filter(Objects::nonNull).map(m -> m.getLong("id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id","not in", selectIds);
                beforeF7SelectEvent.addCustomQFilter(qFilter);
            }
        }
    }

    /**
     * Acts only on btnok: it validates the rows, builds the result, returns it to the parent and
     * closes the dialog; other operations pass through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operateKey = ((AbstractOperate) source).getOperateKey();
        if ("btnok".equals(operateKey)) {
            FormulaDimensionVo formulaDimensionVo = new FormulaDimensionVo();
            DynamicObjectCollection dimensiontypeEntry = this.getModel().getEntryEntity("dimensionentry");
            List<DimensionVo> dimensionVoList = new ArrayList<>(8);
            if (CollectionUtils.isNotEmpty(dimensiontypeEntry)) {
                //检查是否存在空的维度成员
                boolean isAnyEmpty = dimensiontypeEntry.stream().map(m -> m.getString("dimensionmember")).anyMatch(StringUtils::isEmpty);
                // Any row with an empty member field cancels the operation, and nothing is
                // returned.
                if (isAnyEmpty) {
                    getView().showErrorNotification(ResManager.loadKDString("维度成员不允许为空。", "DimensionMemberPlugin_5", "taxc-tpo"));
                    args.setCancel(true);
                    return;
                }
                // Member ids per key come from DimensionMemberService reading the whole bill, not
                // straight from the grid rows.
                DimensionCollectionVo dimensionByDynObject = DimensionMemberService.getDimensionByDynObject(this.getModel().getDataEntity(true));
                Map<String, List<Object>> dimensionMemberIdMap = new LinkedHashMap<>(8);
                for (DynamicObject entry : dimensiontypeEntry) {
                    DynamicObject dimensionType = entry.getDynamicObject("dimensiontype");
                    QFilter filter = new QFilter("id", "=", dimensionType.getLong("id"));
                    // Each row's dimension is re-read to get its business object number. An exact
                    // match on tpo_co_dimension_member gets the dimension number appended, giving
                    // the same key shape used on load.
                    DynamicObject tpoDimension = QueryServiceHelper.queryOne("tpo_dimension", "id,number,bizobject.number", filter.toArray());
                    String key = tpoDimension.getString("bizobject.number");
                    if ("tpo_co_dimension_member".equals(key)) {
                        StringBuilder sb = new StringBuilder("tpo_co_dimension_member");
                        sb.append(":").append(dimensionType.getString("number"));
                        key = sb.toString();
                    }
                    // Keys with no ids are left out of the result.
                    List<Object> objects = dimensionByDynObject.getDimensionIdMap().getOrDefault(key, new ArrayList<>(8));
                    if (CollectionUtils.isNotEmpty(objects)) {
                        dimensionMemberIdMap.put(key, objects);
                    }
                }
                // Each entry becomes a DimensionVo of key, comma-joined names and ids; an empty
                // grid leaves this list empty.
                dimensionVoList = dimensionMemberIdMap.entrySet().stream().map(m -> new DimensionVo(m.getKey(), getSelectedMemberAlias(m.getValue(), m.getKey()), m.getValue())).collect(Collectors.toList());
            }
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            // ruleId and index must both be present and numeric; a missing one turns into the text
            // null, and parsing it throws.
            formulaDimensionVo.setFormula(Long.parseLong(String.valueOf(customParams.get("ruleId"))));
            formulaDimensionVo.setIndex(Integer.parseInt(String.valueOf(customParams.get("index"))));
            formulaDimensionVo.setDimensionVoList(dimensionVoList);
            // The parent receives the result as JSON before the dialog closes.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaDimensionVo));
            this.getView().close();
        }
    }

    /**
     * Parses FormulaDimensionVo JSON and maps each DimensionVo's type key to its member list,
     * keeping list order. An empty string gives an empty map, and a repeated key keeps the later
     * list.
     */
    public LinkedHashMap<String, List<Object>> getDimensionMemberIdMapFromCache(String json) {
        LinkedHashMap<String, List<Object>> hashMap = new LinkedHashMap<>(8);
        if (StringUtils.isEmpty(json)) {
            return hashMap;
        }
        FormulaDimensionVo formulaDimensionVo = SerializationUtils.fromJsonString(json, FormulaDimensionVo.class);
        if (CollectionUtils.isNotEmpty(formulaDimensionVo.getDimensionVoList())) {
            for (DimensionVo dimensionVo : formulaDimensionVo.getDimensionVoList()) {
                hashMap.put(dimensionVo.getDimensionType(), dimensionVo.getDimensionMember());
            }
        }
        return hashMap;
    }

    /**
     * Serializes the map back into a FormulaDimensionVo under the page cache key
     * dimensionMemberIdMap, recomputing the names for each key. ruleId and index are copied only
     * when present, and the member list is attached only when index is present.
     */
    public void setDimensionMemberIdMapFromCache(LinkedHashMap<String, List<Object>> dimensionMemberIdMap) {
        List<DimensionVo> dimensionVoList = dimensionMemberIdMap.entrySet().stream().map(m -> new DimensionVo(m.getKey(), getSelectedMemberAlias(m.getValue(), m.getKey()), m.getValue())).collect(Collectors.toList());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        FormulaDimensionVo formulaDimensionVo = new FormulaDimensionVo();
        if (customParams.get("ruleId") != null){
            formulaDimensionVo.setFormula(Long.parseLong(String.valueOf(customParams.get("ruleId"))));
        }
        if (customParams.get("index") != null) {
            formulaDimensionVo.setIndex(Integer.parseInt(String.valueOf(customParams.get("index"))));
            formulaDimensionVo.setDimensionVoList(dimensionVoList);
        }
        this.getPageCache().put("dimensionMemberIdMap", SerializationUtils.toJsonString(formulaDimensionVo));

    }

}
