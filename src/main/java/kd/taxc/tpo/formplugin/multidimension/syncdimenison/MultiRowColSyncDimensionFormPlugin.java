/*
 * Compares the dimensions of selected report items with those of their row and column members. For
 * each member that lacks some of an item's dimensions, it lists what the member has now, what
 * would be added, and the result. refreshData loads the items named by the "itemIds" parameter and
 * their distinct members, and queries every report item that references those members so their
 * names can be listed. If no member lacks anything, the parent view gets a tip and this form
 * closes. Otherwise btnok returns the selected member numbers to the parent under the keys "row"
 * and "col".
 */
package kd.taxc.tpo.formplugin.multidimension.syncdimenison;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;

public class MultiRowColSyncDimensionFormPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshData();
    }

    private void refreshData() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (!customParams.containsKey("itemIds")) {
            return;
        }
        JSONArray jsonParams = (JSONArray) customParams.get("itemIds");
        // The parameter holds report item ids, which are loaded as full objects because their
        // dimensions and member references are read below.
        List<Long> itemIds = jsonParams.toJavaList(Long.class);
        //查询传入的报表项
        DynamicObject[] itemDynamicObjects = BusinessDataServiceHelper.load(itemIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_report_item"));
        //查询传入报表项关联的行成员
        DynamicObject[] rowDynamicObjects = BusinessDataServiceHelper.load(Arrays.stream(itemDynamicObjects).map(item -> item.getDynamicObject("row").getLong("id")).distinct().toArray(),
                MetadataServiceHelper.getDataEntityType("tpo_row_member"));
        //行成员id缓存
        Map<Long, DynamicObject> rowIdMap = Arrays.stream(rowDynamicObjects).collect(Collectors.toMap(row -> row.getLong("id"), row -> row));
        //查询行成员关联的报表项
        DynamicObjectCollection rowReferencedItems = QueryServiceHelper.query("tpo_report_item", "id,name,row", new QFilter[]{new QFilter("row.id", "in", rowIdMap.keySet().toArray())});
        //缓存行成员下的所有引用的报表项名称
        Map<Long, StringBuilder> rowReferencedItemNameMap = new HashMap<>(10);
        // Names are appended per row id with a trailing separator, so items "A" and "B" on row 7
        // give "A;B;".
        rowReferencedItems.forEach(rowReferencedItem -> {
            StringBuilder rowReferencedItemName = rowReferencedItemNameMap.getOrDefault(rowReferencedItem.getLong("row"), new StringBuilder());
            rowReferencedItemName.append(rowReferencedItem.getString("name")).append(";");
            rowReferencedItemNameMap.put(rowReferencedItem.getLong("row"), rowReferencedItemName);
        });
        //查询传入报表项关联的列成员
        DynamicObject[] colDynamicObjects = BusinessDataServiceHelper.load(Arrays.stream(itemDynamicObjects).map(item -> item.getDynamicObject("col").getLong("id")).distinct().toArray(),
                MetadataServiceHelper.getDataEntityType("tpo_col_member"));
        //列成员id缓存
        Map<Long, DynamicObject> colIdMap = Arrays.stream(colDynamicObjects).collect(Collectors.toMap(col -> col.getLong("id"), col -> col));
        //查询列成员关联的报表项
        DynamicObjectCollection colReferencedItems = QueryServiceHelper.query("tpo_report_item", "id,name,col", new QFilter[]{new QFilter("col.id", "in", colIdMap.keySet().toArray())});
        //缓存列成员下的所有引用的报表项名称
        Map<Long, StringBuilder> colReferencedItemNameMap = new HashMap<>(10);
        // Column names are gathered the same way as row names, keyed by column member id.
        colReferencedItems.forEach(colReferencedItem -> {
            StringBuilder colReferencedItemName = colReferencedItemNameMap.getOrDefault(colReferencedItem.getLong("col"), new StringBuilder());
            colReferencedItemName.append(colReferencedItem.getString("name")).append(";");
            colReferencedItemNameMap.put(colReferencedItem.getLong("col"), colReferencedItemName);
        });
        //缓存每个行成员id对应需要同步的维度集合
        Map<Long, Map<String, DimensionCollectionVo>> rowDimensionMap = new HashMap<>(10);
        //缓存每个列成员id对应需要同步的维度集合
        Map<Long, Map<String, DimensionCollectionVo>> colDimensionMap = new HashMap<>(10);
        //解析每个报表项的维度
        Arrays.stream(itemDynamicObjects).forEach(item -> {
            DimensionCollectionVo itemDimensionCollectionVo = DimensionMemberBusiness.getDimensionByDynObject(item);
            // Per row id, the inner map keeps the member's current dimensions under
            // "rowDimensionCollectionVo" and the change under "rowDimensionCollectionVoChange".
            // When several items share a row, their changes are merged into one collection.
            Map<String, DimensionCollectionVo> rowDimensionCollectionVoMap = rowDimensionMap.getOrDefault(item.getDynamicObject("row").getLong("id"), new HashMap<>(10));
            DimensionCollectionVo rowDimensionCollectionVo = DimensionMemberBusiness.getDimensionByDynObject(rowIdMap.get(item.getDynamicObject("row").getLong("id")));
            //报表项维度与行成员维度求差集
            DimensionCollectionVo rowDimensionCollectionVoChange = itemDimensionCollectionVo.subtract(rowDimensionCollectionVo);
            if (!rowDimensionCollectionVoChange.isEmpty()) {
                rowDimensionCollectionVoMap.put("rowDimensionCollectionVo", rowDimensionCollectionVo);
                DimensionCollectionVo rowDimensionCollectionVoChangeTemp = rowDimensionCollectionVoMap.getOrDefault("rowDimensionCollectionVoChange", rowDimensionCollectionVoChange);
                rowDimensionCollectionVoChangeTemp.addAll(rowDimensionCollectionVoChange);
                rowDimensionCollectionVoMap.put("rowDimensionCollectionVoChange", rowDimensionCollectionVoChangeTemp);
                rowDimensionMap.put(item.getDynamicObject("row").getLong("id"), rowDimensionCollectionVoMap);
            }

            // Columns repeat the row steps, keyed by column member id.
            Map<String, DimensionCollectionVo> colDimensionCollectionVoMap = colDimensionMap.getOrDefault(item.getDynamicObject("col").getLong("id"), new HashMap<>(10));
            DimensionCollectionVo colDimensionCollectionVo = DimensionMemberBusiness.getDimensionByDynObject(colIdMap.get(item.getDynamicObject("col").getLong("id")));
            //报表项维度与列成员维度求差集
            DimensionCollectionVo colDimensionCollectionVoChange = itemDimensionCollectionVo.subtract(colDimensionCollectionVo);
            if (!colDimensionCollectionVoChange.isEmpty()) {
                colDimensionCollectionVoMap.put("colDimensionCollectionVo", colDimensionCollectionVo);
                DimensionCollectionVo colDimensionCollectionVoChangeTemp = colDimensionCollectionVoMap.getOrDefault("colDimensionCollectionVoChange", colDimensionCollectionVoChange);
                colDimensionCollectionVoChangeTemp.addAll(colDimensionCollectionVoChange);
                colDimensionCollectionVoMap.put("colDimensionCollectionVoChange", colDimensionCollectionVoChangeTemp);
                colDimensionMap.put(item.getDynamicObject("col").getLong("id"), colDimensionCollectionVoMap);
            }
        });
        // The tip goes to the parent view because this form closes straight away.
        if (rowDimensionMap.isEmpty() && colDimensionMap.isEmpty()) {
            //当前页签所涉及的所有报表项已包含所在报表项的所有维度
            this.getView().getParentView().showTipNotification(ResManager.loadKDString("当前页签所涉及的所有报表项已包含所在报表项的所有维度。", "MultiTemplateEditPlugin_22", "taxc-tpo"));
            this.getView().close();
            return;
        }
        DynamicObjectCollection entryEntityRow = this.getModel().getEntryEntity("entryentityrow");
        // The grid is emptied first, so each refresh shows only members that currently lack
        // dimensions.
        entryEntityRow.clear();
        rowDimensionMap.forEach((rowId, rowDimensionCollectionVoMap) -> {
            DynamicObject row = entryEntityRow.addNew();
            DynamicObject rowDynamicObject = rowIdMap.get(rowId);
            DimensionCollectionVo rowDimensionCollectionVo = rowDimensionCollectionVoMap.get("rowDimensionCollectionVo");
            DimensionCollectionVo rowDimensionCollectionVoChange = rowDimensionCollectionVoMap.get("rowDimensionCollectionVoChange");
            row.set("numberrow", rowDynamicObject.getString("number"));
            row.set("namerow", rowDynamicObject.getString("name"));
            // The before and change texts are built before addAll merges the change into the
            // member's collection. That same object then yields the after text, so building the
            // before text after the merge would make it equal the after text.
            row.set("dimensionbeforerow", DimensionMemberBusiness.getDimensionMembersShowName(rowDimensionCollectionVo));
            row.set("dimensionchangedrow", DimensionMemberBusiness.getDimensionMembersShowName(rowDimensionCollectionVoChange));
            rowDimensionCollectionVo.addAll(rowDimensionCollectionVoChange);
            row.set("dimensionafterrow", DimensionMemberBusiness.getDimensionMembersShowName(rowDimensionCollectionVo));
            // A member with no referencing item gets an empty string.
            row.set("referencedrow", rowReferencedItemNameMap.getOrDefault(rowId, new StringBuilder()).toString());
        });
        DynamicObjectCollection entryEntityCol = this.getModel().getEntryEntity("entryentitycol");
        // The column grid is rebuilt in the same order of steps as the row grid, so its before
        // text is also taken before the merge.
        entryEntityCol.clear();
        colDimensionMap.forEach((colId, colDimensionCollectionVoMap) -> {
            DynamicObject col = entryEntityCol.addNew();
            DynamicObject colDynamicObject = colIdMap.get(colId);
            DimensionCollectionVo colDimensionCollectionVo = colDimensionCollectionVoMap.get("colDimensionCollectionVo");
            DimensionCollectionVo colDimensionCollectionVoChange = colDimensionCollectionVoMap.get("colDimensionCollectionVoChange");
            col.set("numbercol", colDynamicObject.getString("number"));
            col.set("namecol", colDynamicObject.getString("name"));
            col.set("dimensionbeforecol", DimensionMemberBusiness.getDimensionMembersShowName(colDimensionCollectionVo));
            col.set("dimensionchangedcol", DimensionMemberBusiness.getDimensionMembersShowName(colDimensionCollectionVoChange));
            colDimensionCollectionVo.addAll(colDimensionCollectionVoChange);
            col.set("dimensionaftercol", DimensionMemberBusiness.getDimensionMembersShowName(colDimensionCollectionVo));
            col.set("referencedcol", colReferencedItemNameMap.getOrDefault(colId, new StringBuilder()).toString());
        });
        // updateView sends the rebuilt entry rows to the client.
        this.getView().updateView();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            //选择的行、列成员编码
            Map<String, List<String>> numberMap = new HashMap<>(10);
            //获取选择行
            EntryGrid entryGridRow = (EntryGrid) this.getControl("entryentityrow");
            EntryGrid entryGridCol = (EntryGrid) this.getControl("entryentitycol");
            int[] selectRowRows = entryGridRow.getSelectRows();
            int[] selectColRows = entryGridCol.getSelectRows();
            // The user may pick in either grid, and the confirmation is refused only when both
            // selections are null or empty.
            if ((selectRowRows == null || selectRowRows.length == 0) && (selectColRows == null || selectColRows.length == 0)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("请选择要执行的数据。", "MultiSheetSyncDimensionFormPlugin_1", "taxc-tpo")));
                return;
            }
            // A null selection adds no key, while an empty array adds an empty list, so the parent
            // can receive "row" mapped to an empty list.
            if (selectRowRows != null) {
                List<String> numberRows = Arrays.stream(selectRowRows)
                        .mapToObj(selectRow -> (DynamicObject) this.getModel().getEntryEntity("entryentityrow").get(selectRow))
                        .map(entryEntity -> entryEntity.getString("numberrow"))
                        .collect(Collectors.toCollection(() -> new ArrayList<>(10)));
                // Row numbers are kept in selection order as a list, with duplicates included.
                numberMap.put("row", numberRows);
            }
            if (selectColRows != null) {
                List<String> numberCols = Arrays.stream(selectColRows)
                        .mapToObj(selectCol -> (DynamicObject) this.getModel().getEntryEntity("entryentitycol").get(selectCol))
                        .map(entryEntity -> entryEntity.getString("numbercol"))
                        .collect(Collectors.toCollection(() -> new ArrayList<>(10)));
                numberMap.put("col", numberCols);
            }
            //将选择的行、列成员编码返回给父页面
            this.getView().returnDataToParent(numberMap);
            //关闭当前页面
            this.getView().close();
        }
    }

    /**
     * 将JSONArray转换为List<Map<String, String>>
     */
    public static List<Map<String, String>> convertJSONArrayToListMap(JSONArray jsonArray) {
        // Each value is read with getString, so non-string JSON values arrive as their string
        // form.
        List<Map<String, String>> list = new ArrayList<>(10);

        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Map<String, String> map = new HashMap<>(10);

            for (String key : jsonObject.keySet()) {
                map.put(key, jsonObject.getString(key));
            }

            list.add(map);
        }

        return list;
    }
}
