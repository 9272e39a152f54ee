/*
 * Limits a tree list of tax-rate entries to the general tax range in effect now for the taxpayer
 * type. It merges the rate and method text of entries that share a merge code, and checks the
 * selection before the list closes. The taxpayertype and org_id values come from the parent view's
 * model when the parent has a control with that key, otherwise from the form's custom parameters.
 * The tree filter and the list filter both use buildTaxRangeFilter. createListDataProvider tests
 * the condition JSON of each non-general range against the organisation to decide which entries
 * are merged into each row. beforeClosed rejects mixed number prefixes per taxpayer type and
 * requires at least one shared rate, and packageData reformats the method and rate columns.
 */
package kd.taxc.tpo.formplugin;

import com.google.common.collect.Lists;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TaxRateDateFilterPlugin extends StandardTreeListPlugin implements CreateListDataProviderListener {

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // Keeps the base tree filter and adds the same tax-range restriction used by setFilter, so
        // tree nodes and list rows come from the same range.
        super.buildTreeListFilter(e);
        TreeListModel source = (TreeListModel) e.getSource();
        source.getTreeFilter().add(buildTaxRangeFilter());
    }

    @Override
    public void initialize() {
        // Registers this plugin so the platform calls createListDataProvider when it builds the
        // list's data provider; without this the merged rate and method display is never
        // installed.
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListDataProviderListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    /**
     * Loads the non-general tax ranges in effect now for the taxpayer type and keeps the ids whose
     * condition JSON matches the organisation given by org_id; an empty list means no range
     * matched.
     */
    private List<Long> initData() {
        Object taxpayertype = this.getParam("taxpayertype");
        Map<Object, DynamicObject> conditionjson = this.queryConditionJson(taxpayertype);
        List<Long> parentTableIdList = this.getParentTableId(conditionjson);
        return parentTableIdList;
    }

    /**
     * 获取申报表参数
     */
    private Object getParam(String param) {
        Object taxpayertype;
        // The parent model is used only when the parent form has a control with this key;
        // otherwise the custom parameter is read, which gives null if it was never passed.
        if (null != this.getView().getParentView() && this.getView().getParentView().getControl(param) != null) {
            taxpayertype = this.getView().getParentView().getModel().getValue(param);
        } else {
            taxpayertype = this.getView().getFormShowParameter().getCustomParams().get(param);
        }
        return taxpayertype;
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Sorting by mergecode puts entries that share a merge code next to each other in the
        // list.
        e.getQFilters().add(this.buildTaxRangeFilter());
        e.setOrderBy("mergecode");
        this.getView().setVisible(Boolean.FALSE, "iscontainnow");
    }

    /**
     * Finds the general range (general = 1) for the taxpayer type that is in effect now: its start
     * date is not after now, and its end date is not before now or is unset.
     */
    private QFilter buildTaxRangeFilter() {
        Date now = new Date();
        QFilter startdate = new QFilter("startdate", "<=", now);
        QFilter enddate = new QFilter("enddate", ">=", now).or(QFilter.isNull("enddate"));
        QFilter taxpayertype = new QFilter("taxpayertype", "=", this.getParam("taxpayertype"));
        QFilter general = new QFilter("general", "=", "1");
        DynamicObject dynamicObject = BusinessDataServiceHelper
                .loadSingle("tpo_tcvat_taxrate", "id", new QFilter[]{startdate, enddate, taxpayertype, general});
        QFilter qFilter;
        // With no general range in effect, the filter matches only entries whose taxrange is null,
        // so the list is still restricted and is not left unfiltered.
        if(dynamicObject!=null){
            qFilter = new QFilter("taxrange", "in", dynamicObject.getLong("id"));
        }else {
            qFilter = new QFilter("taxrange", "is null", null);
        }
        return qFilter;
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The matching range ids are computed again here, because afterCreateNewData does not
        // store the list it gets from initData.
        List<Long> parentTableIdList = initData();
        QFilter idFilter = new QFilter("taxrange", "in", parentTableIdList);
        // When no non-general range matches the organisation, no custom provider is set and the
        // rows are shown without merging.
        if (!CollectionUtils.isEmpty(parentTableIdList)) {
            DynamicObjectCollection dynamicObjects = QueryServiceHelper
                    .query("tpo_tcvat_taxrateentry", "taxmethod,taxrate,mergecode,taxrange", new QFilter[]{idFilter});
            // Groups the entries of the matching ranges by merge code; for example, entries with
            // mergecode M and rates 6% and 9% become M -> [6%, 9%].
            Map<String, List<DynamicObject>> mergecodeMap = dynamicObjects.stream()
                    .collect(Collectors.groupingBy(a -> a.getString("mergecode")));
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int start, int limit) {
                    // For each row on the page, the rates of all entries sharing its merge code
                    // get the row's own rate appended; duplicates are then removed in first-seen
                    // order and the rest joined with '、'. For example, group [6%, 9%] plus row 6%
                    // gives '6%、9%'. The method column is merged the same way.
                    DynamicObjectCollection collection = super.getData(start, limit);
                    for (DynamicObject object : collection) {
                        List<DynamicObject> allNeedMergedCollection = mergecodeMap.get(object.getString("mergecode"));
                        if (allNeedMergedCollection != null && allNeedMergedCollection.size() > 0) {
                            List<String> taxRateList = allNeedMergedCollection.stream().map(r -> r.getString("taxrate"))
                                    .collect(Collectors.toList());
                            taxRateList.add(object.getString("taxrate"));
                            object.set("taxrate", taxRateList.stream().distinct().collect(Collectors.joining("、")));

                            List<String> taxMethodList = allNeedMergedCollection.stream()
                                    .map(r -> r.getString("taxmethod")).collect(Collectors.toList());
                            taxMethodList.add(object.getString("taxmethod"));
                            object.set("taxmethod",
                                    taxMethodList.stream().distinct().collect(Collectors.joining("、")));
                        }
                    }
                    return collection;
                }
            });
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object taxpayertype = this.getParam("taxpayertype");
        //用于选中的数据
        ListView source = (ListView) e.getSource();
        // The rows about to be returned to the parent are held in the ListView's private
        // returnToParentData field, so the field is made accessible and read by reflection.
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, true);
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) ReflectionUtils.getField(field,
                source);
        if (!CollectionUtils.isEmpty(listSelectedRows)) {
            // Each primary key is parsed from its string form, so a key that is not numeric throws
            // NumberFormatException.
            List<Long> ids = listSelectedRows.stream().map(lsr -> Long.parseLong(lsr.getPrimaryKeyValue().toString())).collect(Collectors.toList());
            Map<Object, DynamicObject> taxrates = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "tpo_tcvat_taxrateentry");
            List<String> rateList = null;
            boolean flag1 = false, flag2 = false, flag3 = false, flag5 = false;
            for (Map.Entry<Object, DynamicObject> entry : taxrates.entrySet()) {
                String taxrate = entry.getValue().getString("taxrate");
                List<String> list = Lists.newArrayList(taxrate.split("、"));
                // rateList starts as the first entry's rates split on '、' and is then cut down to
                // the rates present in every later entry. For example, '6%、9%' followed by
                // '9%、13%' leaves [9%]. It stays null if no entries were loaded.
                if (rateList == null) {
                    rateList = list;
                } else {
                    rateList.removeIf(next -> !list.contains(next));
                }
                // Each entry sets exactly one flag from the first character of its number: 1, 2 or
                // 5, and any other start sets flag3.
                String number = entry.getValue().getString("number");
                if (number.startsWith("1")) {
                    flag1 = true;
                } else if (number.startsWith("2")) {
                    flag2 = true;
                } else if (number.startsWith("5")) {
                    flag5 = true;
                } else {
                    flag3 = true;
                }
            }

            // Compares now with a fixed cutoff date to choose which localized label fills the %s
            // in the messages below.
            String laborLabel = new Date().before(DateUtils.stringToDate("2026-06-01"))
                    ? ResManager.loadKDString("劳务类", "TaxRateDateFilterPlugin_14", "taxc-tpo", new Object[0])
                    : ResManager.loadKDString("加工修理修配服务", "TaxRateDateFilterPlugin_15", "taxc-tpo", new Object[0]);

            // For ybnsr, prefix 1 may not be combined with 2, and neither 1 nor 2 may be combined
            // with 5 or any other prefix, while 5 and other prefixes may go together. Each failure
            // shows an error, cancels the close so the list stays open, and returns so only one
            // message appears.
            if (Objects.equals("ybnsr", taxpayertype)) {
                if (flag1 && flag2) {
                    this.getView()
                            .showErrorNotification(String.format(ResManager.loadKDString(
                                            "货物类和%s税收业务类型不允许同时选择，请分别配置规则。",
                                            "TaxRateDateFilterPlugin_0", "taxc-tpo", new Object[0]),
                                    laborLabel));
                    e.setCancel(true);
                    return;
                }
                if (flag1 && (flag3 || flag5)) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString(
                                            "货物类和销售服务、无形资产、不动产类税收业务类型不允许同时选择，请分别配置规则。",
                                            "TaxRateDateFilterPlugin_1", "taxc-tpo", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                if (flag2 && (flag3 || flag5)) {
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("%s和销售服务、无形资产、不动产类税收业务类型不允许同时选择，请分别配置规则。",
                                    "TaxRateDateFilterPlugin_2", "taxc-tpo", new Object[0]), laborLabel));
                    e.setCancel(true);
                    return;
                }
            }

            // For xgmnsr, prefixes 1 and 2 may be combined, but neither may be combined with 5 or
            // another prefix, and 5 may not be combined with another prefix.
            if (Objects.equals("xgmnsr", taxpayertype)) {
                if ((flag1 || flag2) && flag3) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                                    "货物类、%s和销售服务、无形资产、不动产类税收业务类型不允许同时选择，请分别配置规则。",
                                    "TaxRateDateFilterPlugin_4", "taxc-tpo", new Object[0]),
                            laborLabel));
                    e.setCancel(true);
                    return;
                }
                if ((flag1 || flag2) && flag5) {
                    this.getView()
                            .showErrorNotification(String.format(ResManager.loadKDString(
                                            "货物类、%s和销售不动产类税收业务类型不允许同时选择，请分别配置规则。",
                                            "TaxRateDateFilterPlugin_5", "taxc-tpo", new Object[0]),
                                    laborLabel));
                    e.setCancel(true);
                    return;
                }
                if (flag3 && flag5) {
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "销售服务、无形资产和销售不动产类税收业务类型不允许同时选择，请分别配置规则。",
                            "TaxRateDateFilterPlugin_6", "taxc-tpo", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
            // 确认该用户选择的税收业务分类是否具备相同的税率, 没有则报错不允许选择
            if (CollectionUtils.isEmpty(rateList)) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选的税收业务分类没有相同的税率, 请重新选择。",
                        "TaxRateDateFilterPlugin_3", "taxc-tpo", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        Object taxpayertype = this.getParam("taxpayertype");
        // Only the text columns keyed taxmethod and taxrate are reformatted; every other column
        // keeps its default display.
        if (e.getSource() instanceof TextColumnDesc
                && ((TextColumnDesc) e.getSource()).getKey().equals("taxmethod")) {
            DynamicObject rowData = e.getRowData();
            String taxmethod = rowData.getString("taxmethod");
            StringBuilder sb = new StringBuilder();
            // The method is shown as bracketed tags: the general-tax tag for ybnsr whatever the
            // text says, then one tag each for the 5% levy, 3% levy and exempt keywords found in
            // the method, in that order. For example, ybnsr with the 3% keyword shows the general
            // tag followed by the 3% tag.
            if ("ybnsr".equals(taxpayertype)) {
                sb.append(ResManager.loadKDString("【一般计税】", "TaxRateDateFilterPlugin_7", "taxc-tpo",
                        new Object[0]));
            }
            if (taxmethod.contains(ResManager.loadKDString("按5%简易征收", "TaxRateDateFilterPlugin_8",
                    "taxc-tpo", new Object[0]))) {
                sb.append(ResManager.loadKDString("【按5%简易征收】", "TaxRateDateFilterPlugin_9", "taxc-tpo",
                        new Object[0]));
            }
            if (taxmethod.contains(ResManager.loadKDString("按3%简易征收",
                    "TaxRateDateFilterPlugin_10", "taxc-tpo", new Object[0]))) {
                sb.append(ResManager.loadKDString("【按3%简易征收】", "TaxRateDateFilterPlugin_11",
                        "taxc-tpo", new Object[0]));
            }
            if (taxmethod.contains(ResManager.loadKDString("免税",
                    "TaxRateDateFilterPlugin_12", "taxc-tpo", new Object[0]))) {
                sb.append(ResManager.loadKDString("【免税】", "TaxRateDateFilterPlugin_13",
                        "taxc-tpo", new Object[0]));
            }
            e.setFormatValue(sb.toString());
        } else if (e.getSource() instanceof TextColumnDesc
                && ((TextColumnDesc) e.getSource()).getKey().equals("taxrate")) {
            DynamicObject rowData = e.getRowData();
            String taxmethod = rowData.getString("taxmethod");
            String taxrate = rowData.getString("taxrate");
            String[] split = taxrate.split("、");
            List<String> rateList = new ArrayList<>();
            // Leaves out 16%, 17% and 11%, then appends 5% or 3% when the method names that
            // simplified levy and the rate is not already listed; for example, '13%、16%' with the
            // 3% keyword shows '13%、3%'.
            for (String rate : split) {
                if ("16%".equals(rate) || "17%".equals(rate) || "11%".equals(rate)) {
                    continue;
                }
                rateList.add(rate);
            }
            if (taxmethod.contains(ResManager.loadKDString("按5%简易征收",
                    "TaxRateDateFilterPlugin_8", "taxc-tpo", new Object[0])) && !rateList.contains("5%")) {
                rateList.add("5%");
            }
            if (taxmethod.contains(ResManager.loadKDString("按3%简易征收",
                    "TaxRateDateFilterPlugin_10", "taxc-tpo", new Object[0])) && !rateList.contains("3%")) {
                rateList.add("3%");
            }
            e.setFormatValue(String.join("、", rateList));
        }
    }

    /**
     * 获取自动勾选的申报表条件列表
     */
    private Map<Object, DynamicObject> queryConditionJson(Object taxpayertype) {
        // Uses the same effective-date window as buildTaxRangeFilter, but for non-general ranges
        // (general = 0), loading id and conditionjson keyed by id.
        final Date now = new Date();
        QFilter startdate = new QFilter("startdate", "<=", now);
        QFilter enddate = new QFilter("enddate", ">=", now).or(QFilter.isNull("enddate"));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", taxpayertype);
        QFilter general = new QFilter("general", "=", "0");
        // 获取自动勾选的申报表条件列表
        Map<Object, DynamicObject> conditionjson = BusinessDataServiceHelper.loadFromCache("tpo_tcvat_taxrate",
                "id,conditionjson", new QFilter[]{startdate, enddate, taxpayertypeFilter, general});
        return conditionjson;
    }

    /**
     * 获取满足条件的申报表ID列表
     */
    private List<Long> getParentTableId(Map<Object, DynamicObject> conditionjson) {
        List<Long> parentTableIdList = new ArrayList<>();
        // org_id must have a numeric string form, or Long.parseLong throws; each range's
        // conditionjson is passed on as text to be checked against that organisation.
        Object org_id = this.getParam("org_id");
        for (DynamicObject object : conditionjson.values()) {
            String conditionStr = object.get("conditionjson").toString();
            // 确认该ID对应的json是否满足条件
            boolean exists = (Boolean) TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(String.valueOf(org_id)), conditionStr)
                    .getData();
            // 满足条件将ID加入申报表id列表中
            if (exists) {
                // Only ranges whose condition matches the organisation are collected, so
                // createListDataProvider merges entries from those ranges alone.
                parentTableIdList.add(object.getLong("id"));
            }
        }
        return parentTableIdList;
    }
}
