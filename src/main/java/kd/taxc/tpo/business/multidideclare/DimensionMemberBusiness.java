/*
 * Static facade over dimension members: it reads, compares, merges and writes the dimension
 * collections attached to report items, row and column members, sheets and templates. Most reads
 * delegate to DimensionMemberService or DimensionMemberDao. The query variants differ only in the
 * DimensionComparisonTypeEnum they pass, and most of them also filter the results by date and
 * status. The update methods share one pattern: load full objects by id, read each object's
 * dimensions with getDimensionByDynObject, either union them with the source dimensions or replace
 * them, write the result back with setDynamicObjectDimension, then save. Only the row and column
 * sync runs its saves inside a transaction.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;
import kd.taxc.tpo.common.enums.DimensionEntryTableEnum;

/**
 * 维度成员处理
 *
 */
public class DimensionMemberBusiness {
	/**
	 * Used only when the row and column member saves fail in updateRowColDimensionFromItem.
	 */
	private static Log logger = LogFactory.getLog(DimensionMemberBusiness.class);
    /**
     * 获取动态对象维度成员别名
     *
     * @param dynamicObject
     * @return
     */
    public static Map<String, String> getDimensionMemberAliasMap(DynamicObject dynamicObject) {
        return DimensionMemberService.getDimensionMemberAliasMap(dynamicObject);
    }




    /**
     * Loads the dimension objects for all ids in one DAO call, then builds the alias map from the
     * whole batch rather than one object at a time.
     */
    public static Map<String, String> getBatchDimensionMemberAliasMap(String entityNumber, List<Object> ids) {
        List<DynamicObject> dynamicObjects = DimensionMemberDao.queryDimensionObjectByEntiyNumberAndIds(entityNumber, ids);
        return DimensionMemberService.getBatchDimensionMemberAliasMap(dynamicObjects);
    }

    /**
     * 根据实体标识和ID 获取维度
     *
     * @param entityNumber
     * @param id
     * @return
     */
    public static DimensionCollectionVo getDimensionByEntityNumberAndId(String entityNumber, Object id) {
        // The single id is wrapped in a one-element list so the batch DAO query can be reused.
        // Only the first returned object is used, and an empty collection comes back when nothing
        // matches, so callers never receive null.
        List<DynamicObject> dynamicObjects = DimensionMemberDao.queryDimensionObjectByEntiyNumberAndIds(entityNumber, Collections.singletonList(id));
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)){
            return DimensionMemberService.getDimensionByDynObject(dynamicObjects.get(0));
        }
        return new DimensionCollectionVo();

    }

    /**
     * 获取动态对象维度
     *
     * @param dynamicObject：动态对象
     * @return kd.taxc.bdtaxr.common.vo.DimensionCollectionVo
     */
    public static DimensionCollectionVo getDimensionByDynObject(DynamicObject dynamicObject) {
        return DimensionMemberService.getDimensionByDynObject(dynamicObject);
    }

    /**
     * 设置数据动态对象维度
     *
     * @param dynamicObjects : 数据动态对象
     * @param dimensionCollectionVo : 维度数据
     * @return void
     */
    public static void setDynamicObjectsDimension(List<DynamicObject> dynamicObjects, DimensionCollectionVo dimensionCollectionVo) {
        // A null or empty list, or an empty dimension collection, returns without touching any
        // object. The single-object setter further down has no such guard.
        if(EmptyCheckUtils.isEmpty(dynamicObjects) || EmptyCheckUtils.isEmpty(dimensionCollectionVo)) {
            return;
        }
        DimensionMemberService.setDynamicObjectsDimension(dynamicObjects, dimensionCollectionVo);
    }


    /**
     * 设置动态对象的维度成员数据
     *
     * @param dynamicObject 动态对象
     * @param dimensionCollectionVo : 维度集数据
     */
    public static void setDynamicObjectDimension(DynamicObject dynamicObject, DimensionCollectionVo dimensionCollectionVo) {
        DimensionMemberService.setDynamicObjectDimension(dynamicObject, dimensionCollectionVo);
    }



    /**
     * 根据维度查询包含该维度的实体，并按日期和状态过滤
     *
     * @param entityNumber
     * @param dimensionCollectionVo
     * @param startDate     起始日期
     * @param endDate       结束日期
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryEntitiesContainedInDimension(String entityNumber, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        // The select list includes startdate, enddate, enable and status because
        // filterByDateAndStatus reads these fields from every returned object. It also includes
        // the dimension entry and sub-entry fields used by the CONTAINS comparison.
        List<DynamicObject> entities = DimensionMemberService.queryEntityIdsByDimMap(
                entityNumber, dimensionCollectionVo,
                DimensionComparisonTypeEnum.CONTAINS,
                "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid");
		return filterByDateAndStatus(entities, startDate, endDate);
    }

    /**
     * 根据维度查询所有维度相交的实体
     *
     * @param entityNumber
     * @param dimensionCollectionVo
     * @param selectFields  查询字段
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryEntitiesContainedInDimension(String entityNumber, DimensionCollectionVo dimensionCollectionVo, String selectFields) {
        // Uses ALL_INTERSECTS with the caller's select fields and returns the raw matches, with no
        // date or status filtering.
        return DimensionMemberService.queryEntityIdsByDimMap(entityNumber, dimensionCollectionVo, DimensionComparisonTypeEnum.ALL_INTERSECTS,selectFields);
    }

    /**
     * 根据维度查询所有维度相交的实体，并按日期和状态过滤
     *
     * @param entityNumber
     * @param dimensionCollectionVo
     * @param startDate     起始日期
     * @param endDate       结束日期
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> queryEntitiesAllIntersectsDimension(String entityNumber, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        List<DynamicObject> entities = DimensionMemberService.queryEntityIdsByDimMap(entityNumber,
                dimensionCollectionVo,
                DimensionComparisonTypeEnum.ALL_INTERSECTS,
                "id,number,name,enable,status,startdate,enddate,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid");
        return filterByDateAndStatus(entities, startDate, endDate);
    }


    /**
     * 根据维度查询维度完全相等的实体
     * @param entityNumber
     * @param dimensionCollectionVo
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<DynamicObject> queryEntitiesEqualsDimension(String entityNumber, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        // Passes null select fields and the FULL_EQUALITY comparison, then applies the same date
        // and status filter as the other date-bounded queries.
        List<DynamicObject> entities = DimensionMemberService.queryEntityIdsByDimMap(entityNumber,
                dimensionCollectionVo,
                DimensionComparisonTypeEnum.FULL_EQUALITY,null);
        return filterByDateAndStatus(entities, startDate, endDate);
    }

    /**
     * 维度相交
     * 维度相同时也满足
     *
     * @param entityNumber
     * @param dimensionCollectionVo
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<DynamicObject> queryEntitiesIntersectsDimension(String entityNumber, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        // INTERSECTS comparison. Per the method comment, identical dimensions also count as
        // intersecting.
        List<DynamicObject> entities = DimensionMemberService.queryEntityIdsByDimMap(entityNumber,
                dimensionCollectionVo,
                DimensionComparisonTypeEnum.INTERSECTS,null);
        return filterByDateAndStatus(entities, startDate, endDate);
    }


    /**
     * 被包含
     * @param entityNumber
     * @param dimensionCollectionVo
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<DynamicObject> queryEntitiesContainedByDimension(String entityNumber, DimensionCollectionVo dimensionCollectionVo, Date startDate, Date endDate) {
        // CONTAINS_BY comparison: entities whose dimensions are contained by the given collection.
        List<DynamicObject> entities = DimensionMemberService.queryEntityIdsByDimMap(entityNumber,
                dimensionCollectionVo,
                DimensionComparisonTypeEnum.CONTAINS_BY,null);
        return filterByDateAndStatus(entities, startDate, endDate);
    }


    /**
     * 从行或列中得到维度信息
     *
     * @param parentRowObjs 行或列动态对象
     * @return kd.taxc.bdtaxr.common.vo.DimensionCollectionVo
     */
    public static DimensionCollectionVo getDimensionFromDynCollection(DynamicObjectCollection parentRowObjs) {
        return DimensionMemberService.getDimensionFromDynCollection(parentRowObjs);
    }

    /**
     * 合并多个分录行维至一个维度对象中
     *
     * @param entityNumber : 实体标识
     * @param ids :行列集结合
     * @return kd.taxc.bdtaxr.common.vo.DimensionCollectionVo
     */
    public static DimensionCollectionVo queryMergeDimensionByEntityNumberAndIds(String entityNumber, List<Object> ids) {
        return DimensionMemberService.queryMergeDimensionByEntityNumberAndIds(entityNumber, ids);
    }

    /**
     * 根据实体标识和ID查询维度数据动态对象
     *
     * @param entityNumber
     * @param ids
     * @return
     */
    public static List<DynamicObject> queryDimensionObjectByEntiyNumberAndIds(String entityNumber, List<Object> ids) {
        return DimensionMemberDao.queryDimensionObjectByEntiyNumberAndIds(entityNumber, ids);
    }

    /**
     * 查询被引用的维度成员
     *
     * @param dimensionType
     * @return
     */
    public static List<Long> queryReferencedDimensionMembers(String dimensionType) {
        // A set is used because the same member id can be referenced from several entry tables.
        // Each enum constant contributes one entry table and sub-entry table pair to the DAO
        // query. Converting the set to a list gives a duplicate-free result with no guaranteed
        // order.
        Set<Long> referencedDimensionMembers = new HashSet<>(10);
        for (DimensionEntryTableEnum dimensionEntryTableEnum : DimensionEntryTableEnum.values()) {
            referencedDimensionMembers.addAll(DimensionMemberDao.queryReferencedDimensionMembers(dimensionType, dimensionEntryTableEnum.getDimensionEntryTable(), dimensionEntryTableEnum.getDimensionSubEntryTable()));
        }
        return new ArrayList<>(referencedDimensionMembers);
    }


    /**
     * 根据实体标识和 ID 查询可用的数据动态对象
     *
     * @param entityNumber
     * @param ids
     * @return
     */
    public static List<DynamicObject> queryEnableDimensionObjectByEntityIdAndIds(String entityNumber, List<Object> ids, String selectProperties) {
        return DimensionMemberDao.queryEnableDimensionObjectByEntityIdAndIds(entityNumber, ids, selectProperties);
    }


	/**
	 * 根据日期和状态过滤处理
	 * 
	 * @param entities
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public static List<DynamicObject> filterByDateAndStatus(List<DynamicObject> entities, Date startDate, Date endDate) {
		// A null startDate yields an empty list, not the unfiltered input, so date-bounded queries
		// return nothing without a start.
		List<DynamicObject> result = new ArrayList<>(8);
		if (startDate == null) {
			return result;
		}
		// The start is widened to the first moment of its day and a non-null end to the last
		// moment of its day, so records that touch either boundary day still count. A null end
		// stays null and is passed through to getIntersectionDate.
		startDate = DateUtils.getDayFirst(startDate);
		if (endDate != null) {
			endDate = DateUtils.getDayLast(endDate);
		}
		for (DynamicObject entity : entities) {
			Date dynStartDate = entity.getDate("startdate");
			Date dynEndDate = entity.getDate("enddate");
			String enable = entity.getString("enable");
			String status = entity.getString("status");
			// An entity is kept only when three conditions all hold: status is "C", enable is "1",
			// and its own start/end period overlaps the requested range. For example, an entity
			// with status "C" and enable "1" whose period overlaps the range is kept; the same
			// entity with enable "0" is dropped.
			if ("C".equals(status) && "1".equals(enable)
					&& DateUtils.getIntersectionDate(startDate, endDate, dynStartDate, dynEndDate) != null) {
				result.add(entity);
			}
		}
		return result;
	}
    /**
     * 通过维度成员构造分录行或列编号
     *
     * @param dimensionCollectionVo
     * @return java.lang.String
     */
    public static String buildNumberFromDimension(DimensionCollectionVo dimensionCollectionVo) {
        // The number is built from aliases of exactly two dimension types, taxation system then
        // tax category. Members of any other dimension type play no part in the number.
        StringBuilder number = new StringBuilder();
        //获取维度成员别名map
        Map<String, Map<String, String>> dimensionMemberAliasMap = DimensionMemberDao.getDimensionMemberAliasMap(dimensionCollectionVo);
        //获取税务制度维度
        Map<String, String> taxationSysMap = dimensionMemberAliasMap.get("bd_taxationsys");
        if (!CollectionUtils.isEmpty(taxationSysMap)) {
            // Taxation-system aliases are joined with "_" in the map's iteration order.
            String joinedTaxationSys = String.join("_", taxationSysMap.values());
            number.append(joinedTaxationSys);
        }
        //获取税种维度
        Map<String, String> taxcategOryMap = dimensionMemberAliasMap.get("bd_taxcategory");
        if (!CollectionUtils.isEmpty(taxcategOryMap)) {
            // The separator is added only when a taxation-system part already exists. For example,
            // aliases {A, B} and category {X} give "A_B_X"; with no taxation systems the result is
            // just "X"; with neither, the result is "".
            if (number.length() > 0) {
                number.append("_");
            }
            String joinedTaxCategory = String.join("_", taxcategOryMap.values());
            number.append(joinedTaxCategory);
        }
        return number.toString();
    }

    /**
     * 获取维度成员组名称
     *
     * @param dimensionCollectionVo
     * @return java.lang.String
     */
    public static String getDimensionMembersShowName(DimensionCollectionVo dimensionCollectionVo) {
        // A null or empty collection gives "" without calling the service.
        if (dimensionCollectionVo!=null&&!dimensionCollectionVo.isEmpty()){
            return DimensionMemberService.getDimensionMembersShowName(dimensionCollectionVo);
        }
        return "";
    }



    public static List<DynamicObject> filterDynamicObjectsByDimension(List<DynamicObject> dynamicObjects, DimensionCollectionVo dimensionCollectionVo, DimensionComparisonTypeEnum comparisonType) {
        return DimensionMemberService.filterDynamicObjectsByDimension(dynamicObjects, dimensionCollectionVo, comparisonType);
    }




    /**
     * 通过基础资料编码查询匹配基础资料
     *
     * @param entityNumber
     * @param codes
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
     */
    public static Map<String, DynamicObject> queryDimensionBaseDataMapByCodes(String entityNumber, List<String> codes) {
        DynamicObject[] dynamicObjects = DimensionMemberDao.queryDimensionBaseDataByCodes(entityNumber, codes);
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            // Keys the result by each object's "code". If two objects share a code, the merge
            // function keeps the first one and no duplicate-key exception is thrown. When nothing
            // is found, an immutable empty map is returned.
            return Arrays.stream(dynamicObjects).collect(Collectors.toMap(k -> k.getString("code"), v -> v, (v1, v2) -> v1));
        }
        return Collections.emptyMap();
    }

    /**
     * 通过基础资料主键ID查询匹配基础资料
     *
     * @param entityNumber
     * @param ids
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public static DynamicObject[] queryDimensionBaseDataMapByIds(String entityNumber, List<Object> ids, String selectProperties) {
        // Returns an empty array rather than null when the DAO finds nothing, so callers can
        // iterate the result directly.
        DynamicObject[] dynamicObjects = DimensionMemberDao.queryDimensionBaseDataByIds(entityNumber, ids, selectProperties, "number");
        if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
            return dynamicObjects;
        }
        return new DynamicObject[0];
    }

    /**
     * <p>单个表单，根据行列编码，更新对应的行维或者列维</p>
     *
     * @param sheet
     * @param numberRows
     * @param numberCols
     * @return void
     */
    public static void updateRowColDimensionBySingleSheet(DynamicObject sheet,List<String> numberRows, List<String> numberCols) {
        //单据条目：表单 -> 取项
        DynamicObjectCollection itemEntry = sheet.getDynamicObjectCollection("entryentity");
        // Keeps only the sheet entries whose report item's row number is in numberRows or whose
        // column number is in numberCols. It takes their ids and reloads them as full
        // tpo_report_item objects, so the item dimensions and row/column references are available
        // to the update step.
        DynamicObject[] itemDynamicObjects = BusinessDataServiceHelper.load(
                itemEntry.stream().map(item -> item.getDynamicObject("reportitem")).filter(
                        reportitem -> numberRows.contains(reportitem.getDynamicObject("row").getString("number")) || numberCols.contains(reportitem.getDynamicObject("col").getString("number"))
                ).map(reportitem -> reportitem.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("tpo_report_item"));
        // numberRows and numberCols are passed on unchanged. The item method re-checks each item's
        // own row and column separately, so an item matched only by its row does not alter its
        // column member.
        updateRowColDimensionFromItem(itemDynamicObjects, numberRows, numberCols);
    }

    /**
     * <p>表单单取为基础，根据传入的行编码，列编码，更新行维和列维</p>
     *
     * @param itemDynamicObjects
     * @param numberRows
     * @param numberCols
     * @return void
     */
    public static void updateRowColDimensionFromItem(DynamicObject[] itemDynamicObjects,  List<String> numberRows, List<String> numberCols) {
        //取行维成员主表维度信息
        DynamicObjectCollection queryRow = QueryServiceHelper.query("tpo_row_member","id,number" ,new QFilter[]{new QFilter("number","in",numberRows)});
        // The query returns only id and number, so the members are reloaded as full objects to get
        // their dimension entries, which are read and rewritten below.
        DynamicObject[] rowObjs = BusinessDataServiceHelper.load(queryRow.stream().map(dyn -> dyn.getLong("id")).toArray(Long[]::new),
                MetadataServiceHelper.getDataEntityType("tpo_row_member"));
        //取列维成员主表维度信息
        DynamicObjectCollection queryCol = QueryServiceHelper.query("tpo_col_member","id,number" ,new QFilter[]{new QFilter("number","in",numberCols)});
        DynamicObject[] colObjs = BusinessDataServiceHelper.load(queryCol.stream().map(dyn -> dyn.getLong("id")).toArray(Long[]::new),
                MetadataServiceHelper.getDataEntityType("tpo_col_member"));
        // toMap has no merge function here. If two loaded row members share a number, toMap throws
        // IllegalStateException; the column map below behaves the same way.
        Map<String, DynamicObject> rowNumberMap = Arrays.stream(rowObjs).collect(Collectors.toMap(rowObj1 -> rowObj1.getString("number"), rowObj1 -> rowObj1));
        Map<String, DynamicObject> colNumberMap = Arrays.stream(colObjs).collect(Collectors.toMap(colObj1 -> colObj1.getString("number"), colObj1 -> colObj1));
        for (DynamicObject itemDynamicObject : itemDynamicObjects) {
            String rowNumber = itemDynamicObject.getDynamicObject("row").getString("number");
            String colNumber = itemDynamicObject.getDynamicObject("col").getString("number");
            // The item's dimensions are read once and compared against both its row member and its
            // column member.
            DimensionCollectionVo itemDimensionVo = getDimensionByDynObject(itemDynamicObject);
            if (numberRows.contains(rowNumber)){
                DynamicObject rowObj = rowNumberMap.get(rowNumber);
                DimensionCollectionVo rowDimensionCollectionVo = getDimensionByDynObject(rowNumberMap.get(rowNumber));
                // The union is built as row plus (item minus row), adding only the members the row
                // lacks. The row object is changed in place, and several items can share one row,
                // so later items add to earlier results. For example, a row with {A}, then an item
                // with {A,B}, then an item with {C}, ends up with {A,B,C}.
                DimensionCollectionVo rowDimensionCollectionVoChange = itemDimensionVo.subtract(rowDimensionCollectionVo);
                rowDimensionCollectionVo.addAll(rowDimensionCollectionVoChange);
                setDynamicObjectDimension(rowObj, rowDimensionCollectionVo);
                //更新
                rowNumberMap.put(rowNumber, rowObj);
            }
            if (numberCols.contains(colNumber)){
                DynamicObject colObj = colNumberMap.get(colNumber);
                DimensionCollectionVo colDimensionCollectionVo = getDimensionByDynObject(colNumberMap.get(colNumber));
                DimensionCollectionVo colDimensionCollectionVoChange = itemDimensionVo.subtract(colDimensionCollectionVo);
                colDimensionCollectionVo.addAll(colDimensionCollectionVoChange);
                setDynamicObjectDimension(colObj,colDimensionCollectionVo);
                //更新
                colNumberMap.put(colNumber, colObj);
            }
        }
        //更新完了，保存
        DynamicObject[] rows = rowNumberMap.values().toArray(new DynamicObject[0]);
        DynamicObject[] cols = colNumberMap.values().toArray(new DynamicObject[0]);
        // Both saves share one transaction. A failure in either marks it for rollback and
        // rethrows, so neither set of changes is kept.
        try(TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(rows);
                SaveServiceHelper.save(cols);
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        } catch (Exception e) {
            logger.error("行维列维同步维度保存失败");
            throw new KDBizException(ResManager.loadKDString("行维列维同步维度保存失败。", "MultiTemplateEditPlugin_28", "taxc-tpo", new Object[0]));
        }
    }

    /**
     * <p>更新表单下的取项维度为并集</p>
     *
     * @param sheet
     * @param itemNumbers
     * @return void
     */
    public static void updateItemDimensionBySingleSheet(DynamicObject sheet, List<String> itemNumbers) {
        //单据条目：表单 -> 取项
        DynamicObjectCollection itemEntry = sheet.getDynamicObjectCollection("entryentity");
        // Report items are selected by their own number against itemNumbers. Items whose number is
        // not listed are not loaded or changed.
        List<Long> reportItemList = new ArrayList<>(10);
        for (DynamicObject item : itemEntry) {
            if (itemNumbers.contains(item.getDynamicObject("reportitem").getString("number"))) {
                reportItemList.add(item.getDynamicObject("reportitem").getLong("id"));
            }
        }
        // The sheet's dimensions are read once and reused as the union source for every item.
        DimensionCollectionVo sheetDimension = getDimensionByDynObject(sheet);
        DynamicObject[] itemDynamicObjects = BusinessDataServiceHelper.load(reportItemList.toArray(),
                MetadataServiceHelper.getDataEntityType("tpo_report_item"));
        Arrays.stream(itemDynamicObjects).forEach(itemDynamicObject -> {
            DimensionCollectionVo itemDimension = getDimensionByDynObject(itemDynamicObject);
            // Each item keeps its existing members and gains the sheet members it lacks, so no
            // item member is ever removed by this method.
            itemDimension.addAll(sheetDimension.subtract(itemDimension));
            setDynamicObjectDimension(itemDynamicObject,itemDimension);
        });
        // Saved without an explicit transaction, unlike the row and column sync.
        SaveServiceHelper.save(itemDynamicObjects);
    }


    /**
     * <p>用表单维度覆盖表单下的取项维度，不取并集</p>
     *
     * @param sheet
     * @param itemNumbers
     * @return void
     */
    public static void overrideUpdateItemDimensionBySingleSheet(DynamicObject sheet, List<String> itemNumbers) {
        //单据条目：表单 -> 取项
        DynamicObjectCollection itemEntry = sheet.getDynamicObjectCollection("entryentity");
        List<Long> reportItemList = new ArrayList<>(10);
        for (DynamicObject item : itemEntry) {
            if (itemNumbers.contains(item.getDynamicObject("reportitem").getString("number"))) {
                reportItemList.add(item.getDynamicObject("reportitem").getLong("id"));
            }
        }
        // The same sheet dimension collection object is passed to every item.
        DimensionCollectionVo sheetDimension = getDimensionByDynObject(sheet);
        DynamicObject[] itemDynamicObjects = BusinessDataServiceHelper.load(reportItemList.toArray(),
                MetadataServiceHelper.getDataEntityType("tpo_report_item"));
        Arrays.stream(itemDynamicObjects).forEach(itemDynamicObject -> {
            // There is no union step: each item's dimension is set straight from the sheet's
            // collection, whereas updateItemDimensionBySingleSheet first keeps the item's own
            // members.
            setDynamicObjectDimension(itemDynamicObject,sheetDimension);
        });
        SaveServiceHelper.save(itemDynamicObjects);
    }

    /**
     * <p>单个模版下，根据模版下的表单编号，更新模版下的表单的维度，取模版维度和表单维度的并集</p>
     *
     * @param template
     * @param sheetNumbers
     * @return void
     */
    public static void updateSheetDimensionBySingleTemplate(DynamicObject template, List<String> sheetNumbers) {
        //按编号查询表单
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_sheet","id,number" ,new QFilter[]{new QFilter("number","in",sheetNumbers)});
        DynamicObject[] sheetDynamicObjects = BusinessDataServiceHelper.load(query.stream().map(dyn -> dyn.getLong("id")).toArray(Long[]::new),
                MetadataServiceHelper.getDataEntityType("tpo_sheet"));
        DimensionCollectionVo templateDimension = getDimensionByDynObject(template);
        Arrays.stream(sheetDynamicObjects).forEach(sheet -> {
            DimensionCollectionVo sheetDimensionByDynObject = getDimensionByDynObject(sheet);
            // Same union rule as for items: each sheet keeps its members and gains the template
            // members it lacks.
            sheetDimensionByDynObject.addAll(templateDimension.subtract(sheetDimensionByDynObject));
            setDynamicObjectDimension(sheet, sheetDimensionByDynObject);
        });
        // Saved without an explicit transaction.
        SaveServiceHelper.save(sheetDynamicObjects);
    }

    /**
     * <p>单个模版下，根据模版下的表单编号，更新模版下的表单的维度，取模版维度重复覆盖表单维度</p>
     *
     * @param template
     * @param sheetNumbers
     * @return void
     */
    public static void overrideUpdateSheetDimensionBySingleTemplate(DynamicObject template, List<String> sheetNumbers) {
        //按编号查询表单
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_sheet","id,number" ,new QFilter[]{new QFilter("number","in",sheetNumbers)});
        // Same number-only sheet lookup as the union variant.
        DynamicObject[] sheetDynamicObjects = BusinessDataServiceHelper.load(query.stream().map(dyn -> dyn.getLong("id")).toArray(Long[]::new),
                MetadataServiceHelper.getDataEntityType("tpo_sheet"));
        DimensionCollectionVo templateDimension = getDimensionByDynObject(template);
        Arrays.stream(sheetDynamicObjects).forEach(sheet -> {
            // Each sheet is set directly from the template's single collection object, with no
            // union with the sheet's own members.
            setDynamicObjectDimension(sheet, templateDimension);
        });
        // Saved without an explicit transaction.
        SaveServiceHelper.save(sheetDynamicObjects);
    }

}
