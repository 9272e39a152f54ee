/*
 * Backs the tax article list (tpo_tax_article). It narrows the issuing-authority column filter to
 * matching tree tags and pre-fills common filters from the billstatus and totaltags custom
 * parameters. It also applies a one-shot full-text search taken from the searchContent custom
 * parameter, which is cleared after use or when the user runs a search. The download operation
 * writes at most 20 selected articles to a folder and zips it. The batch-edit operation opens a
 * modal dialog, and closedCallBack applies the returned values to the selected rows, saves them
 * and refreshes the list. Hyperlink clicks on records in status C open tpo_tax_article_view in a
 * new tab instead of the default form.
 */
package kd.taxc.tpo.formplugin.tctf.article;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tpo.business.tctf.article.ArticalService;
import kd.taxc.tpo.common.utils.tctf.ArticleFacility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class ArticleListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(ArticleListPlugin.class);

    private static final String ARTICLE_DOWNLOAD = "download";
    private static final String EDIT_BATCH = "editbatch";
    /**
     * Bill status value, compared case-insensitively, for which billListHyperLinkClick cancels the
     * default open and shows the view form instead.
     */
    private static final String BILL_C = "C";

    /**
     * Acts only when the filtered column is the issuing-authority name. It loads the enabled tree
     * tags whose tag number is issuingauthority_s and ORs one longnumber condition per distinct
     * tag number. It then requires enable = true and appends both filters to the event's filter
     * list.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        if ("organ.fbasedataid.name".equals(fieldName)) {
            QFilter qFilter =
                    new QFilter("tag.number", QCP.equals, "issuingauthority_s").and("enable", QCP.equals, true);
            DynamicObjectCollection treeTag =
                    QueryServiceHelper.query("tpo_tree_tag", "id,number,tag.number", qFilter.toArray());
            List<String> numbers =
                    treeTag.stream().map(m -> m.getString("number")).distinct().collect(Collectors.toList());
            List<QFilter> qFilters = new ArrayList<>(8);
            QFilter numberFilter = null;
            for (int i = 0; i < numbers.size(); i++) {
                String number = numbers.get(i);

                // A number can sit at the start, the end or the middle of a dot-separated
                // longnumber; for number N the three patterns are "N.%", "%.N" and "%.N.%".
                QFilter filter = new QFilter("longnumber", QCP.like, number + ".%").or("longnumber", QCP.like,
                                "%." + number)
                        .or("longnumber", QCP.like, "%." + number + ".%");
                if (numberFilter == null) {
                    //如果为null的时候，这里只获取到number这一个条件,还没有进行or操作
                    numberFilter = filter;
                } else {
                    numberFilter = numberFilter.or(filter);
                }

                //如果循环到最后一个元素了,便add这个条件
                if (i == numbers.size() - 1) {
                    qFilters.add(numberFilter);
                }
            }
            // When no tags are found the loop never runs, so only the enable condition is added
            // and the longnumber restriction is absent.
            qFilters.add(new QFilter("enable", QCP.equals, true));
            filters.addAll(qFilters);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The custom parameters come from whoever opened this list; when neither billstatus nor
        // totaltags is present the filter panel keeps its own defaults.
        super.filterContainerInit(args);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String billstatus = (String) customParams.get("billstatus");
        Object totaltags = customParams.get("totaltags");
        if (ObjectUtils.isEmpty(billstatus) && ObjectUtils.isEmpty(totaltags)) {
            return;
        }
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (Iterator iterator = commonFilters.iterator(); iterator.hasNext(); ) {
            FilterColumn filterColumn = (FilterColumn)iterator.next();
            String fieldName = filterColumn.getFieldName();
            // The match uses contains, so any common column whose field name includes billstatus
            // receives the default, and only when the parameter is a non-empty string.
            if (fieldName.contains("billstatus") && StringUtils.isNotEmpty(billstatus)) {
                filterColumn.setDefaultValue(billstatus);
            }

            // The totaltags value may be of any type; its toString form becomes the default shown
            // in the tag-name column.
            if (fieldName.contains("totaltags.fbasedataid.name") && totaltags != null) {
                filterColumn.setDefaultValue(totaltags.toString());
            }
        }
    }

    /**
     * Adds a full-text condition when the opener passed searchContent. The ftlike value lists the
     * searched fields, then "#", then the search text, so one value covers the bill number, title,
     * issued number and tag names.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object searchContent = customParams.get("searchContent");
        if (ObjectUtils.isEmpty(searchContent)) {
            return;
        }
        e.getQFilters().add(new QFilter("1", "ftlike", "billno,texttitle,issuednum,totaltags.fbasedataid.name#" + searchContent));
        // Clearing the parameter makes the search apply only once; later reloads of the list use
        // the normal filters.
        this.getView().getFormShowParameter().setCustomParam("searchContent", null);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // A user-driven search drops any pending passed-in search so it does not combine with the
        // panel's filters.
        super.filterContainerSearchClick(args);
        this.getView().getFormShowParameter().setCustomParam("searchContent", null);
    }

    /**
     * Handles the download and batch-edit operations after the framework has run them; other
     * operation keys are ignored.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        if (ARTICLE_DOWNLOAD.equalsIgnoreCase(operateKey)) {
            BillList billlist = getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            QFilter filter = new QFilter("id", QCP.in, ids);
            // The 20-record limit is checked against the loaded records, so selected ids that no
            // longer load are not counted.
            DynamicObject[] load = BusinessDataServiceHelper.load("tpo_tax_article", MetadataUtil.getAllFieldToQuery("tpo_tax_article"), filter.toArray());
            if (load.length > 20) {
                this.getView().showErrorNotification(ResManager.loadKDString("最大同时下载量为20条数据。", "ArticleListPlugin_0", "taxc-tpo", new Object[0]));
                return;
            }
            // The millisecond timestamp names a subfolder under ArticalService.BASE_PATH. The
            // files must be saved there before downloadZip packs the same sequence number and
            // folder.
            String seqNo = String.valueOf(System.currentTimeMillis());
            String uuidBasePath = ArticalService.BASE_PATH + seqNo + File.separator;
            ArticalService.saveDyoFiles(load, uuidBasePath);
            ArticalService.downloadZip(seqNo, uuidBasePath, this.getView());
        } else if (EDIT_BATCH.equalsIgnoreCase(operateKey)) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tpo_tax_article_dialog");
            param.getOpenStyle().setShowType(ShowType.Modal);
            // The EDIT_BATCH action id routes the dialog's return into the batch-edit branch of
            // closedCallBack.
            CloseCallBack closeCallBack = new CloseCallBack(this, EDIT_BATCH);
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    /**
     * Applies the batch-edit dialog result. The map's type is both the article property to change
     * and the key into ArticleFacility.map, which gives the kind of value to write. Nothing
     * happens without a type or a list selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        BillList billList = getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (EDIT_BATCH.equals(event.getActionId()) && event.getReturnData() != null) {
            Map<String, Object> data = (Map<String, Object>) event.getReturnData();
            String type = (String) data.get("type");
            String edit_type = (String) data.get("edit_type");
            Date date = (Date) data.get("date");
            String effecttype = (String) data.get("effecttype");
            String taxincentives = (String) data.get("taxincentives");
            String text = (String) data.get("text");
            // A JSON round trip converts whatever numeric form the dialog returned for tags into a
            // List of Long.
            List<Long> tags = SerializationUtils.fromJsonStringToList(SerializationUtils.toJsonString(data.get("tags")), Long.class);
            if (StringUtils.isEmpty(type) || CollectionUtils.isEmpty(selectedRows)) {
                return;
            }
            List<Object> ids = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObject[] articleList = BusinessDataServiceHelper.load("tpo_tax_article", MetadataUtil.getAllSubFieldString("tpo_tax_article"), new QFilter[]{new QFilter("id", QCP.in, ids)});

            QFilter qFilter = new QFilter("id", QCP.not_equals, 0L);
            // Every tree tag with a non-zero id is loaded once and grouped by id, so each tag id
            // in the loop below is a map lookup rather than a query.
            DynamicObject[] treeTags = BusinessDataServiceHelper.load("tpo_tree_tag", MetadataUtil.getAllSubFieldString("tpo_tree_tag"), qFilter.toArray());
            Map<Long, List<DynamicObject>> map = Arrays.stream(treeTags).collect(Collectors.groupingBy(r -> r.getLong("id")));
            for (DynamicObject articleDyo : articleList) {
                // When type has no entry in ArticleFacility.map, no branch matches and the article
                // is saved unchanged.
                String valueType = ArticleFacility.map.get(type);
                Object value = null;
                if("date".equals(valueType)) {
                    value = date;
                    articleDyo.set(type, value);
                } else if ("effecttype".equals(valueType)) {
                    value = effecttype;
                    articleDyo.set(type, value);
                } else if ("taxincentives".equals(valueType)) {
                    value = taxincentives;
                    articleDyo.set(type, value);
                } else if ("text".equals(valueType)) {
                    value = text;
                    articleDyo.set(type, value);
                } else if ("tags".equals(valueType) && CollectionUtils.isNotEmpty(tags)) {
                    MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) articleDyo.getDynamicObjectCollection(type);
                    // The "all" mode replaces the whole collection. The "add" mode keeps existing
                    // tags and skips ids already present. Any other edit_type neither clears nor
                    // skips.
                    if ("all".equalsIgnoreCase(edit_type)) {
                        dynamicObjectCollection.clear();
                    }

                    List<Long> oldIds = new ArrayList<>(8);
                    if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
                        for (DynamicObject sbxmxx : dynamicObjectCollection) {
                            oldIds.add(sbxmxx.getLong("fbasedataid.id"));
                        }
                    }
                    for (Long id : tags) {
                        // in "add" mode tags already present are skipped
                        if ("add".equalsIgnoreCase(edit_type) && oldIds.contains(id)) {
                            continue;
                        }
                        List<DynamicObject> objects = map.getOrDefault(id, new ArrayList<>());
                        // A row is added only when exactly one tag has that id. For example, with
                        // "add", existing tags {1, 2} and returned [2, 3], only tag 3 is appended,
                        // provided it exists.
                        if (objects.size() == 1) {
                            DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                            DynamicObject object = objects.get(0);
                            dynamicObject.set("fbasedataid", object);
                            dynamicObject.set("fbasedataid_id", id);
                        }
                    }
                }
            }

            // All loaded articles are saved in one operation; failures are shown to the user, and
            // the list refreshes in either case.
            OperationResult localResult = OperationServiceHelper.executeOperate("save", "tpo_tax_article", articleList, OperateOption.create());
            if (!localResult.isSuccess()) {
                this.getView().showOperationResult(localResult);
            }
            billList.refresh();
        }
    }

    /**
     * Reloads the clicked record to read its current status. For status C it cancels the default
     * hyperlink action and passes the record id to tpo_tax_article_view in a new main tab. Other
     * statuses keep the default behaviour.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            return;
        }
        DynamicObject dyo = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tpo_tax_article");
        if (dyo == null) {
            return;
        }
        String billStatus = dyo.getString("billstatus");
        if (BILL_C.equalsIgnoreCase(billStatus)) {
            args.setCancel(true);
            Object id = dyo.get("id");
            FormShowParameter showParameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("id", id);
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("tpo_tax_article_view");
            this.getView().showForm(showParameter);
        }
    }
}
