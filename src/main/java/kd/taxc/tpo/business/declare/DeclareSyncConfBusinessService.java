/*
 * Converts declaration cell keys between the second-version form "table#row#column" and the
 * third-version form "rowmember#colmember" using records of the tpo_rowcol_mapping entity, and
 * looks up the enabled sync type for a template type. The three public cell-key methods reduce
 * their input to row, index and column lists, turn those into QFilters and pass them to
 * getMappingByQFilter. That method queries matching ids, adds the tcvat_nsrxx records bound to
 * tpo_declare_main_tsc, loads the full records and pairs every row entry with every column entry.
 * getReportItemsMappingByTemplate2Id builds the same pairs but picks records by the table numbers
 * of a template's metadata. Every method is static and keeps no state, so each call queries the
 * data again.
 */
package kd.taxc.tpo.business.declare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.TemplateFormulaServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tpo.business.multidideclare.DeclareCellKeyService;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;

/**
 * 申报二期到三期的同步处理类
 *
 */
public class DeclareSyncConfBusinessService {

	/**
	 * 申报数据同步元数据实体
	 */
	private static final String DECLARE_SYNC_CONF = "tpo_declare_sync_conf";
	/**
	 * 模板类型
	 */
	private static final String TEMPLATETYPE = "templatetype.number";
	/**
	 * 同步类型
	 */
	private static final String SYNCTYPE = "synctype";
	/**
	 * 是否启用
	 */
	private static final String ENABLE = "enable";
	/**
	 * 已启用
	 */
	private static final String ENABLE_VALUE = "1";
	/**
	 * 行列关系表
	 */
	private static final String ROWCOL_MAPPING = "tpo_rowcol_mapping";


	/**
	 * 根据模板类型获取同步类型
	 *
	 * @param templateType 模板类型
	 * @return 同步类型
	 */
	public static String getSyncTypeBytemplateType(String templateType) {
		// An empty string, not null, is returned when no enabled configuration matches the
		// template type.
		String syncType = "";
		// 模板类型过滤
		QFilter templateTypeFilter = new QFilter(TEMPLATETYPE, "=", templateType);
		// 是否启用 已启用 过滤
		QFilter enableFilter = new QFilter(ENABLE, "=", ENABLE_VALUE);
		// Only synctype is selected, and queryOne yields a single record, so the value of only one
		// matching enabled configuration is read.
		DynamicObject obj = QueryServiceHelper.queryOne(DECLARE_SYNC_CONF, SYNCTYPE,
				new QFilter[]{templateTypeFilter, enableFilter});
		// 获取同步类型
		if (obj != null) {
			syncType = obj.getString(SYNCTYPE);
		}
		return syncType;
	}

	/**
	 * 根据申报二期版本的的格式获取行列映射关系的集合
	 * Map的key封装申报二期版本的行列数据，Value封装申报三期版本的行列数据
	 *
	 * @param secondVersionReportItems 申报二期版本的行列数据
	 * @return Map集合
	 */
	public static Map<String, String> getReportItemsMappingBySecondVersion(List<String> secondVersionReportItems) {
		// Null or empty input returns an empty mutable map without any query.
		if (CollectionUtils.isEmpty(secondVersionReportItems)) {
			return new HashMap<>(0);
		}
		int itemsSize = secondVersionReportItems.size();
		List<String> rowList = new ArrayList<>(itemsSize);
		List<String> indexList = new ArrayList<>(itemsSize);
		List<String> colList = new ArrayList<>(itemsSize);
		DeclareCellKeyVo cellKeyVo;
		for (String cellKey : secondVersionReportItems) {
			// Each key is split into row member, row index and column member, which become three
			// independent value lists.
			cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
			rowList.add(cellKeyVo.getRowMember());
			indexList.add(String.valueOf(cellKeyVo.getIndex()));
			colList.add(cellKeyVo.getColMember());
		}
		// tcvat_nsrxx and row index "1" are forced into the lists so that the tcvat_nsrxx mapping
		// can still pass these filters when no input key names it.
		if (!rowList.contains("tcvat_nsrxx")) {
			rowList.add("tcvat_nsrxx");
		}
		if (!indexList.contains("1")) {
			indexList.add("1");
		}
		// The three "in" filters are checked separately against the record number, any row entry
		// and any column entry. The resulting map therefore covers every row and column of each
		// matched record and can hold more keys than were passed in.
		QFilter rowFilter = new QFilter("number", "in", rowList);
		QFilter indexFilter = new QFilter("rowentity.row", "in", indexList);
		QFilter colFilter = new QFilter("columnentity.column", "in", colList);

		List<QFilter> filters = new ArrayList<>(16);
		filters.add(rowFilter);
		filters.add(indexFilter);
		filters.add(colFilter);
		return getMappingByQFilter(filters, true);
	}

	/**
	 * 根据申报三期版本的的格式获取行列映射关系的集合
	 * Map的key封装申报三期版本的行列数据，Value封装申报二期版本的行列数据
	 *
	 * @param thirdVersionReportItems 申报三期版本的行列数据
	 * @return Map集合
	 */
	public static Map<String, String> getReportItemsMappingByThirdVersion(List<String> thirdVersionReportItems) {
		if (CollectionUtils.isEmpty(thirdVersionReportItems)) {
			return new HashMap<>(0);
		}
		int itemsSize = thirdVersionReportItems.size();
		List<String> rowList = new ArrayList<>(itemsSize);
		List<String> colList = new ArrayList<>(itemsSize);
		DeclareCellKeyVo cellKeyVo;
		for (String cellKey : thirdVersionReportItems) {
			cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellKey);
			rowList.add(cellKeyVo.getRowMember());
			colList.add(cellKeyVo.getColMember());
		}
		// Third-version keys are matched on member numbers in the row and column entries.
		// getMappingByQFilter still adds the tcvat_nsrxx records itself.
		QFilter rowFilter = new QFilter("rowentity.rowmember.number", "in", rowList);
		QFilter colFilter = new QFilter("columnentity.columnmember.number", "in", colList);

		List<QFilter> filters = new ArrayList<>(16);
		filters.add(rowFilter);
		filters.add(colFilter);
		return getMappingByQFilter(filters, false);
	}

	/**
	 * 根据申报三期版本的的格式获取行列映射关系的集合
	 * Map的key封装申报三期版本的行列数据，Value封装申报二期版本的行列数据
	 *
	 * @param thirdVersionReportItemsVo 申报三期版本的行列数据
	 * @return Map集合
	 */
	public static Map<String, String> getReportItemsMappingByThirdVersionItemsVo(List<DeclareCellKeyVo> thirdVersionReportItemsVo) {
		// Works the same as getReportItemsMappingByThirdVersion, but the caller supplies
		// already-split value objects, so no key parsing is done here.
		if (CollectionUtils.isEmpty(thirdVersionReportItemsVo)) {
			return new HashMap<>(0);
		}
		int itemsSize = thirdVersionReportItemsVo.size();
		List<String> rowList = new ArrayList<>(itemsSize);
		List<String> colList = new ArrayList<>(itemsSize);
		for (DeclareCellKeyVo cellKeyVo : thirdVersionReportItemsVo) {
			rowList.add(cellKeyVo.getRowMember());
			colList.add(cellKeyVo.getColMember());
		}
		QFilter rowFilter = new QFilter("rowentity.rowmember.number", "in", rowList);
		QFilter colFilter = new QFilter("columnentity.columnmember.number", "in", colList);

		List<QFilter> filters = new ArrayList<>(16);
		filters.add(rowFilter);
		filters.add(colFilter);
		return getMappingByQFilter(filters, false);
	}

	/**
	 * 根据过滤条件获取行列映射关系的集合
	 * mappingType为true时，Map的key封装申报二期版本的行列数据，Value封装申报三期版本的行列数据；为false时相反
	 *
	 * @param filters 行列关系表的过滤条件
	 * @param mappingType 是否以申报二期版本的行列数据作为key
	 * @return Map集合
	 */
	private static Map<String, String> getMappingByQFilter(List<QFilter> filters, boolean mappingType) {
		// 查询行列关系table列表数据
		QFilter[] qFilterArr = new QFilter[filters.size()];
		// Only ids are fetched here. The full records, with their entry collections, are loaded
		// further down.
		DynamicObjectCollection collection = QueryServiceHelper.query(ROWCOL_MAPPING, "id", filters.toArray(qFilterArr));
		// 申报表TCVAT_NSRXX为特殊公共规则item,因此将其主键添加到需要加载的数据中
		QFilter rowFilter = new QFilter("number", "=", "tcvat_nsrxx");
		QFilter rowMemberFilter = new QFilter("rowentity.rowmember.number", "=", "tpo_declare_main_tsc");
		// These tcvat_nsrxx records are added whatever the caller's filters are, so their cells
		// are in every result of this method.
		DynamicObjectCollection nsrxxCollection = QueryServiceHelper.query(ROWCOL_MAPPING, "id", new QFilter[]{rowFilter, rowMemberFilter});
		List<Long> ids = collection.stream().map(e -> (long) e.getLong("id")).collect(Collectors.toList());
		List<Long> nsrxxIds = nsrxxCollection.stream().map(e -> (long) e.getLong("id")).collect(Collectors.toList());
		// An id found by both queries is listed twice. Reprocessing that record would only rewrite
		// its own keys with the same values.
		ids.addAll(nsrxxIds);
		DynamicObject[] mappingInfoCollection = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(ROWCOL_MAPPING));
		String table;
		DynamicObjectCollection rowCollection;
		DynamicObjectCollection colCollection;
		String colMember;
		String reportValue;
		String rowValue;
		String key;
		// 行列关系映射对象
		Map<String, String> reportItemsMapping = new HashMap<>(16);
		// 循环迭代封装数据
		for (DynamicObject object : mappingInfoCollection) {
			// 获取二期申报表名（number字段）
			table = object.getString("number");
			rowCollection = object.getDynamicObjectCollection("rowentity");
			colCollection = object.getDynamicObjectCollection("columnentity");
			// Every row entry is crossed with every column entry. Example: a record numbered T
			// with rows 1 and 2 (members R1, R2) and columns a, b (members A, B) yields four
			// pairs: T#1#a to R1#A, T#1#b to R1#B, T#2#a to R2#A and T#2#b to R2#B.
			for (DynamicObject rowObject : rowCollection) {
				StringBuilder rowMember = new StringBuilder(rowObject.getString("rowmember.number"));
				// 设置申报二期版本的key
				StringBuilder secondVersionRow = new StringBuilder(table).append('#').append(rowObject.getString("row"));
				for (DynamicObject colObject : colCollection) {
					colMember = colObject.getString("columnmember.number");
					key = colObject.getString("column");
					reportValue = new StringBuilder(secondVersionRow).append('#').append(key).toString();
					rowValue = new StringBuilder(rowMember).append('#').append(colMember).toString();
					// mappingType only chooses the direction. If two records produce the same key,
					// the one processed later overwrites the earlier value.
					if (mappingType) {
						reportItemsMapping.put(reportValue, rowValue);
					} else {
						reportItemsMapping.put(rowValue, reportValue);
					}
				}
			}
		}
		return reportItemsMapping;
	}

	/**
	 * 根据模板id获取申报二期版本的格式与申报三期版本的格式映射关系的集合
	 * Map的key封装申报二期版本的行列数据，Value封装申报三期版本的行列数据
	 *
	 * @param templateId 模板id
	 * @return Map集合
	 */
	public static Map<String, String> getReportItemsMappingByTemplate2Id(Long templateId) {
		// 通过模板id获取映射集合
		Map<String, String> metadataMap = TemplateFormulaServiceHelper.getMetaDataListByTmpId(templateId);
		// 行列关系映射对象
		Map<String, String> reportItemsMapping = new HashMap<>(16);
		// When the template has no metadata, an immutable empty map is returned, unlike the
		// mutable empty maps of the other methods.
		if (EmptyCheckUtils.isEmpty(metadataMap)) {
			return Collections.emptyMap();
		}
		String selectProperties = "id,number,rowentity,rowentity.row,rowentity.rowmember,columnentity,columnentity.column,columnentity.columnmember";
		// 过滤整个模板相关的行列关系
		DynamicObject[] mappingInfoCollection = BusinessDataServiceHelper
				.load(ROWCOL_MAPPING, selectProperties, new QFilter("number", "in", metadataMap.keySet()).toArray());
		String table;
		DynamicObjectCollection rowCollection;
		DynamicObjectCollection colCollection;
		String colMember;
		String reportValue;
		String rowValue;
		String key;
		// 循环迭代封装数据
		for (DynamicObject object : mappingInfoCollection) {
			// 获取二期申报表名（number字段）
			table = object.getString("number");
			rowCollection = object.getDynamicObjectCollection("rowentity");
			colCollection = object.getDynamicObjectCollection("columnentity");
			for (DynamicObject rowObject : rowCollection) {
				StringBuilder rowMember = new StringBuilder(rowObject.getString("rowmember.number"));
				// 设置申报二期版本的key
				StringBuilder secondVersionRow = new StringBuilder(table).append('#').append(rowObject.getString("row"));
				for (DynamicObject colObject : colCollection) {
					colMember = colObject.getString("columnmember.number");
					key = colObject.getString("column");
					reportValue = new StringBuilder(secondVersionRow).append('#').append(key).toString();
					rowValue = new StringBuilder(rowMember).append('#').append(colMember).toString();
					// The direction is always second-version key to third-version value, and no
					// tcvat_nsrxx records are added here.
					reportItemsMapping.put(reportValue, rowValue);
				}
			}
		}
		return reportItemsMapping;
	}


}
