/*
 * Static data-access helpers for multidimensional declaration templates. They delete and copy a
 * template's formula rows and dynamic row rules, create missing report item cells from "row#col"
 * numbers, and collect ids of records tied to a set of sheets. The only shared state is the
 * dynamic row field list constant; each method runs its own queries and saves through the platform
 * service helpers. The copy and delete paths work over every entity in
 * MultiDiConstant.TEMPLATE_FORMULA_MAP plus bdtaxr_template_dynrow. The sheet query methods return
 * either ids grouped by entity id or single id lists.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.multidimension.MultiDiConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.enums.FormulaTypeEnum;
import kd.taxc.tpo.common.vo.DeclareCellKeyVo;
import kd.taxc.tpo.formplugin.multidimension.MultiDiHelper;

public class MultiSheetDao {
	/**
	 * Serves both as the select list when dynamic row rules are loaded and as the set of
	 * properties copyDynrowFormula copies, so adding a field here makes it both loaded and copied;
	 * "id" is skipped during the copy.
	 */
	private static final String DYN_ROW_ALL_KEYS = "id,dynrow_no,rule_name,start_row,enable,rule_id,modifier,creator,template_id,modifytime,createtime,seq_no,group_no,type,pluginpath,disablefrontop,modeltype";
	
	/**
	 * 根据报表项和规则类型删除布局公式
	 * @param templateId
	 * @param cellNumber
	 * @param formulaType
	 */
	public static void deleteTemplateSheetFormulaByCellNumberAndType(Long templateId, String cellNumber, String formulaType) {
		// The two filters are passed together as an array, so only rows matching both the template
		// and the report item number are deleted.
		QFilter qFilter = new QFilter("template.id", "=", templateId);
		QFilter qFilter1 = new QFilter("reportitem.number", "=", cellNumber);
		// An empty formulaType deletes across every formula entity in TEMPLATE_FORMULA_MAP. A
		// non-empty type that is not a key of the map matches neither branch, so nothing is
		// deleted.
		if(StringUtils.isEmpty(formulaType)) {
			MultiDiConstant.TEMPLATE_FORMULA_MAP.values().forEach(formulaBillId -> {
				DeleteServiceHelper.delete(formulaBillId, new QFilter[] { qFilter, qFilter1 });
			});
		} else if (MultiDiConstant.TEMPLATE_FORMULA_MAP.containsKey(formulaType)) {
			DeleteServiceHelper.delete(MultiDiConstant.TEMPLATE_FORMULA_MAP.get(formulaType), new QFilter[] { qFilter, qFilter1 });
		}
	}
	
	/**
	 * 根据表头成员删除动态行布局公式
	 * @param templateId
	 * @param cellNumber
	 * @return
	 */
	public static int deleleTemplateSheetDynrowByCellNumber(Long templateId, String cellNumber) {
		// 获取单元格行列成员
		DeclareCellKeyVo cellKeyVo = DeclareCellKeyService.getMembersByCellKey(cellNumber);
		// Each member gets the suffix "#1". For example, row member R1 and column member C2
		// produce the dynrow_no values "R1#1" and "C2#1".
		String dynrowNo1 = cellKeyVo.getRowMember() + "#1";
		String dynrowNo2 = cellKeyVo.getColMember() + "#1";
		QFilter dynrowNoFilter =  new QFilter("dynrow_no", "=", dynrowNo1).or("dynrow_no", "=", dynrowNo2);
		// The OR of the two dynrow_no values sits inside the AND with template_id, so deletions
		// stay within this template.
		QFilter qFilter = new QFilter("template_id", "=", templateId).and(dynrowNoFilter);
		// The returned count is whatever DeleteServiceHelper.delete reports for the matched rows.
		int delete = DeleteServiceHelper.delete("bdtaxr_template_dynrow", qFilter.toArray());
		return delete;
	}
	
	/**
	 * 保存单元格
	 * @param modelId
	 * @param bbxList
	 * @param dimensionMemberMap
	 */
	public static void buildReportCell(Long modelId, Set<String> bbxList, DimensionCollectionVo dimensionMemberMap) {
		// An empty set returns before any query or save.
		if (bbxList.isEmpty()) {
			return;
		}

		// 查询出已经存在的
		List<List<String>> partList = Lists.partition(new ArrayList<>(bbxList), 1000);// 分批查询，每批1000个
		DynamicObjectCollection reportCell = new DynamicObjectCollection();
		DynamicObjectCollection partReportCell = null;
		for (List<String> part : partList) {
			partReportCell = QueryServiceHelper.query("tpo_report_item", "id,number",
					new QFilter("number", "in", part).and("model", "=", modelId).toArray());
			reportCell.addAll(partReportCell);
		}

		// The merge function keeps the first id when the same number occurs twice in the model, so
		// toMap does not throw on duplicates.
		Map<String, Long> existMap = reportCell.stream().collect(
				Collectors.toMap(c -> c.getString("number"), c -> c.getLong("id"), (key, key1) -> key));

		// 需要新增的
		List<String> collect = bbxList.stream().filter(c -> c.contains("#") && !existMap.containsKey(c))
				.collect(Collectors.toList());
		// 需要被新增单元格的行列
		List<String> rows = collect.stream().map(c -> c.split("#")[0]).collect(Collectors.toList());
		// rows and cols are parallel lists built from the same filtered candidates. Here they
		// serve only as lookup criteria for the member queries below.
		List<String> cols = collect.stream().map(c -> c.split("#")[1]).collect(Collectors.toList());

		// 行列成员
		Map<String, DynamicObject> rowMembers = MultiDiHelper.queryRowDimensionByNumber(rows, modelId).stream()
				.collect(Collectors.toMap(c -> c.getString("number"),c -> c, (key, key1) -> key));
		// Members are keyed by number, and the first one wins on duplicates. This matches how the
		// candidate's split parts are looked up below.
		Map<String, DynamicObject> colMembers = MultiDiHelper.queryColDimensionByNumber(cols, modelId).stream()
				.collect(Collectors.toMap(c -> c.getString("number"),c -> c, (key, key1) -> key));

		// 新增 单元格
		ArrayList<DynamicObject> reportCellCreate = new ArrayList<>(bbxList.size());
		// Each candidate is split again and needs both its row and its column member to exist in
		// the model. For example, "R1#C9" with no column C9 in the model is skipped silently and
		// no cell is created.
		for (String bbx : collect) {
				String[] split = bbx.split("#");
				String rowNum = split[0];
				String colNum = split[1];
				if (rowMembers.containsKey(rowNum) && colMembers.containsKey(colNum)) {
					DynamicObject rowM = rowMembers.get(rowNum);
					DynamicObject colM = colMembers.get(colNum);

					DynamicObject cell = BusinessDataServiceHelper.newDynamicObject("tpo_report_item");
					cell.set("number", bbx);
					// The name mirrors the number format. A row named "Income" and a column named
					// "Amount" give "Income#Amount", and longname is built the same way from
					// fullname.
					String name = rowM.getString("name") + '#'+ colM.getString("name");
					//单元格名称
					cell.set("name",name);
					
					String longName = rowM.getString("fullname") + '#' + colM.getString("fullname");
					//单元格长名称
					cell.set("longname",longName);
					cell.set("row", rowM.getLong("id"));
					cell.set("col", colM.getLong("id")); 
					cell.set("model", modelId);
					// 状态
					cell.set("status", "C");
					cell.set("enable", "1");
					cell.set("createtime", new Date());
					// Creator and modifier are both the current request user. The two timestamps
					// come from separate new Date() calls.
					cell.set("creator", RequestContext.get().getCurrUserId());
					cell.set("modifytime", new Date());
					cell.set("modifier", RequestContext.get().getCurrUserId());
					reportCellCreate.add(cell);
				}
		}
		// Dimension attributes are applied to all new cells before a single batch save. When no
		// candidate qualified, nothing is saved.
		if (reportCellCreate.size() > 0) {
			// 设置多维度属性
			DimensionMemberBusiness.setDynamicObjectsDimension(reportCellCreate,dimensionMemberMap);
			SaveServiceHelper.save(reportCellCreate.toArray(new DynamicObject[reportCellCreate.size()]));

		}
	}
	
	/**
	 * 判断编码是否重复
	 * @param id
	 * @param number
	 * @param billEntityId
	 * @return
	 */
	public static boolean checkNumberRepeat(Long id, String number, String billEntityId) {
		// The "!=" on id excludes the record being edited, so true means another tpo_template row
		// already uses this number.
		QFilter numberQfilter = new QFilter("id", "!=", id).and("number", "=", number);
		return QueryServiceHelper.exists("tpo_template", numberQfilter.toArray());
	}

	/**
	 * 批量查询单元格信息
	 * 
	 * @param modelId 模型id
	 * @param bbxList 单元格number
	 * @return 单元格
	 */
	public static DynamicObjectCollection queryReportItemByCellNumber(Long modelId, Set<String> bbxList) {
			
		// Same batching of 1000 as in buildReportCell. An empty set runs no query and yields an
		// empty collection, and each returned row carries only id and number.
		List<List<String>> partList = Lists.partition(new ArrayList<>(bbxList), 1000);// 分批查询，每批1000个
		DynamicObjectCollection reportCell = new DynamicObjectCollection();//单元格
		DynamicObjectCollection partReportCell = null;
		
		for(List<String> part:partList) {
			partReportCell = QueryServiceHelper.query("tpo_report_item", "id,number", new QFilter("number", "in", part).and("model", "=",
                modelId).toArray());
			reportCell.addAll(partReportCell);
		}
        
		return reportCell;
	}
	
	/**
	 * 删除多余报表项单据
	 * @param id
	 * @param bbxList
	 */
    public static void deleteChangeOldRel(Long id, Set<String> bbxList) {
        // The filter is shared by all three relation entities; each one is queried by this
        // template id.
        QFilter qFilter = new QFilter("template", "=", id);
        List<String> entitys = Arrays.asList("tpo_template_rule_check","tpo_template_rule_fetch","tpo_template_rule_style");
        //删除多余的关联信息
        for(String relEntityId:entitys) {
        	//查询关联信息中报表项编码不存在于母模板中的数据
        	DynamicObjectCollection query = QueryServiceHelper.query(relEntityId, "id,reportitem.number", qFilter.toArray());
            // Every related row whose report item number is absent from bbxList is deleted.
            List<Object> ids = query.stream().filter(c -> !bbxList.contains(c.getString("reportitem.number"))).
            		map(c -> c.get("id")).collect(Collectors.toList());
            // Deletion happens inside the same iteration, so each relation entity is queried and
            // cleaned independently of the others.
            DeleteServiceHelper.delete(relEntityId,new QFilter[] { new QFilter("id", "in", ids)});
        }
    
    }
    
    /**
     * 根据母模板保存关联信息
     * @param originalId
     */
    public static void saveRelationsByOrigialId(Long originalId, Long templateId, Long modelId) {
    	// For each formula entity, every field of the source template's rows is loaded, copied
    	// with the target templateId and saved. Each copy takes its dimension values from its
    	// source row's own settings in copyFormula, and entities with no rows are skipped.
    	QFilter qFilter =  new QFilter("template.id", "=", originalId);
		for(String formulaBillID : MultiDiConstant.TEMPLATE_FORMULA_MAP.values()) {
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(formulaBillID,
					MetadataUtil.getAllFieldToQuery(formulaBillID), new QFilter[]{qFilter});
			if (dynamicObjects.length > 0) {
				SaveServiceHelper.save(copyFormula(formulaBillID, dynamicObjects, templateId, null));
			}
			
		}
    	//复制动态行数据
		//bdtaxr_template_dynrow
		QFilter q2 = new QFilter("template_id", "=", originalId).and("template_id", "!=", 0L);
		// The extra "!= 0" condition means an originalId of 0 copies no dynamic row rules.
		DynamicObject[] dynrows = BusinessDataServiceHelper.load("bdtaxr_template_dynrow",
				DYN_ROW_ALL_KEYS, new QFilter[]{q2});
		if (dynrows.length > 0) {
			SaveServiceHelper.save(copyDynrowFormula(dynrows, templateId, DYN_ROW_ALL_KEYS));
		}
    }
    
    /**
     * 根据模板id集合删除关联数据
     * @param templateIds
     */
    public static void deleteRelationsByTemplateIds(List<Long> templateIds) {
    	// Every formula entity and the dynamic row entity are cleared for all listed templates. No
    	// check is made on the list before deleting.
    	MultiDiConstant.TEMPLATE_FORMULA_MAP.values().forEach(formulaBillId -> {
			DeleteServiceHelper.delete(formulaBillId, new QFilter[] { new QFilter("template", "in", templateIds) });
		});
    	//动态行规则公式
    	QFilter qFilter = new QFilter("template_id", "in", templateIds);
    	DeleteServiceHelper.delete("bdtaxr_template_dynrow", qFilter.toArray());
    }
    
    /**
     * 复制规则公式
     * @param formulaBillID
     * @param dynamicObjects
     * @param templateid
     * @return
     */
	private static DynamicObject[] copyFormula(String formulaBillID, DynamicObject[] dynamicObjects, Object templateid, DimensionCollectionVo dimensionMemberMap) {
		// Only template, reportitem, formula, creator and model are carried over, plus createtime.
		// Other fields of the source rows are not copied.
		List<DynamicObject> list = new ArrayList<>();
		if (dynamicObjects.length > 0) {
			// One timestamp is shared by every copy made in this call.
			Date now = new Date();
			for (DynamicObject dyo : dynamicObjects) {
				// Dimension settings are looked up once per source row by its id, so each copy
				// keeps its own source's dimensions.
				DimensionCollectionVo dimensionMemberMapCopy = DimensionMemberBusiness.getDimensionByEntityNumberAndId(formulaBillID, dyo.get("id"));
				DynamicObject object = BusinessDataServiceHelper.newDynamicObject(formulaBillID);
				object.set("template", templateid);
				object.set("reportitem", dyo.get("reportitem"));
				object.set("formula", dyo.get("formula"));
				object.set("creator", dyo.get("creator"));
				object.set("model", dyo.get("model"));
				// This overwrites the creator set two lines above, so copies record the current
				// user rather than the source's creator.
				object.set("creator", RequestContext.get().getCurrUserId());
				object.set("createtime", now);
				
				// The dimensions are applied to each new object singly, since every row has its
				// own dimension collection.
				DimensionMemberBusiness.setDynamicObjectsDimension(Lists.newArrayList(object), dimensionMemberMapCopy);
				list.add(object);
			}
		}
		return list.toArray(new DynamicObject[list.size()]);
	}
	
	/**
	 * 复制动态行规则公式
	 * @param dynamicObjects
	 * @param templateId
	 * @param allFields
	 * @return
	 */
	private static DynamicObject[] copyDynrowFormula(DynamicObject[] dynamicObjects, Long templateId,String allFields) {
		List<DynamicObject> list = new ArrayList<>();
		if (dynamicObjects.length > 0) {
			for (DynamicObject dyo : dynamicObjects) {
				DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bdtaxr_template_dynrow");
				// Every listed field except "id" is copied. template_id, createtime and modifytime
				// are then set after the loop, so these overrides win over the copied values.
				for (String key : allFields.split(",")) {
					if (!key.equals("id")) {
						object.set(key, dyo.get(key));
					}
				}
				object.set("template_id", templateId);
				object.set("createtime", new Date());
				object.set("modifytime", new Date());
				list.add(object);
			}
		}
		return list.toArray(new DynamicObject[list.size()]);
	}

	/**
	 * 查询模型下可以布局的单元格
	 * @param modelId
	 * @return
	 */
    public static DynamicObjectCollection queryReportItemByModelId(Long modelId) {
    	// Returns number and name for every report item of the model, with no filter on status or
    	// enable.
    	DynamicObjectCollection query = QueryServiceHelper.query("tpo_report_item", "number ,name", new QFilter("model", "=", modelId).toArray());
    	return query;
    }

	/**
	 * 根据表ID获取表对象
	 * 
	 * @param sheetIds 表ID
	 * @return 表对象
	 */
	public static DynamicObject[] querySheetsByIds(List<Long> sheetIds) {
		// Loads complete tpo_sheet objects by primary key using the entity's metadata type, rather
		// than a field-limited query.
		return BusinessDataServiceHelper.load(sheetIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_sheet"));
	}

	/**
	 * 根据表id批量获取所有布局配置项
	 * 
	 * @param sheetIds 表id
	 * @return 布局配置项
	 */
	public static Map<String, Set<Long>> querySheetRelationsConfigBySheetIds(List<Long> sheetIds) {
		// One set per related entity. Sets drop ids repeated across sheet entries or formula rows,
		// unlike the list-returning methods below.
		Set<Long> reportItemIds = new HashSet<>(10);
		Set<Long> rowIds = new HashSet<>(10);
		Set<Long> colIds = new HashSet<>(10);
		Set<Long> cellCalFormulaIds = new HashSet<>(10);
		Set<Long> cellCheckFormulaIds = new HashSet<>(10);
		Set<Long> cellStyleFormulaIds = new HashSet<>(10);
		Set<Long> calIds = new HashSet<>(10);
		Set<Long> checkFormulaIds = new HashSet<>(10);
		Set<Long> styleFormulaIds = new HashSet<>(10);
		Set<Long> dynrowIds = new HashSet<>(10);

		DynamicObjectCollection query;
		QFilter filter;
		// 单元格、行、列
		filter = new QFilter("id", "=", sheetIds);
		query = QueryServiceHelper.query("tpo_sheet",
				"entryentity.reportitem.id,entryentity.reportitem.row.id,entryentity.reportitem.col.id",
				new QFilter[] { filter });
		// Each sheet entry row contributes its report item id and that item's row and column
		// member ids.
		if (EmptyCheckUtils.isNotEmpty(query)) {
			query.forEach(row -> {
				reportItemIds.add(row.getLong("entryentity.reportitem.id"));
				rowIds.add(row.getLong("entryentity.reportitem.row.id"));
				colIds.add(row.getLong("entryentity.reportitem.col.id"));
			});
		}

		// 公式
		filter = new QFilter("template.id", "=", sheetIds);
		// Each template rule row contributes two ids: the template-level config row itself and the
		// formula it references. They go into separate sets.
		query = QueryServiceHelper.query("tpo_template_rule_fetch", "id,formula.id", new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			query.forEach(row -> {
				cellCalFormulaIds.add(row.getLong("id"));
				calIds.add(row.getLong("formula.id"));
			});
		}
		filter = new QFilter("template.id", "=", sheetIds);
		query = QueryServiceHelper.query("tpo_template_rule_check", "id,formula.id", new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			query.forEach(row -> {
				cellCheckFormulaIds.add(row.getLong("id"));
				checkFormulaIds.add(row.getLong("formula.id"));
			});
		}
		filter = new QFilter("template.id", "=", sheetIds);
		query = QueryServiceHelper.query("tpo_template_rule_style", "id,formula.id", new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			query.forEach(row -> {
				cellStyleFormulaIds.add(row.getLong("id"));
				styleFormulaIds.add(row.getLong("formula.id"));
			});
		}

		// 动态行
		filter = new QFilter("template_id", "in", sheetIds).and("modeltype", "=", "3");
		// Only dynamic row rules whose modeltype is "3" are collected, the same restriction as in
		// queryDynrowBySheetIds.
		query = QueryServiceHelper.query("bdtaxr_template_dynrow", "id", new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			query.forEach(row -> dynrowIds.add(row.getLong("id")));
		}

		// Keys are entity ids, so callers look up each id set by the name of the entity it belongs
		// to.
		Map<String, Set<Long>> result = new HashMap<>(10);
		result.put("tpo_report_item", reportItemIds);
		result.put("tpo_row_member", rowIds);
		result.put("tpo_col_member", colIds);
		result.put("tpo_template_rule_fetch", cellCalFormulaIds);
		result.put("tpo_template_rule_check", cellCheckFormulaIds);
		result.put("tpo_template_rule_style", cellStyleFormulaIds);
		result.put("tpo_rule_fetch", calIds);
		result.put("tpo_rule_check", checkFormulaIds);
		result.put("tpo_rule_style", styleFormulaIds);
		result.put("bdtaxr_template_dynrow", dynrowIds);
		return result;
	}

	/**
	 * 根据表id批量获取所有报表项
	 * 
	 * @param sheetIds 表id列表
	 * @return 报表项id列表
	 */
	public static List<Long> queryReportItemBySheetIds(List<Long> sheetIds) {
		// Returns a list, so ids repeated across sheets or entries are kept. An empty query yields
		// an immutable empty list.
		QFilter filter = new QFilter("id", "=", sheetIds);
		DynamicObjectCollection query = QueryServiceHelper.query("tpo_sheet", "entryentity.reportitem.id",
				new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			return query.stream().map(row -> row.getLong("entryentity.reportitem.id")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * 根据表id批量获取所有的行成员
	 * 
	 * @param sheetIds 表id列表
	 * @return 行成员列表
	 */
	public static List<Long> queryRowDimensionBySheetIds(List<Long> sheetIds) {
		QFilter filter = new QFilter("id", "=", sheetIds);
		DynamicObjectCollection query = QueryServiceHelper.query("tpo_sheet", "entryentity.reportitem.row.id",
				new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			return query.stream().map(row -> row.getLong("entryentity.reportitem.row.id"))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * 根据表id批量获取所有的列成员
	 * 
	 * @param sheetIds 表id列表
	 * @return 列成员列表
	 */
	public static List<Long> queryColDimensionBySheetIds(List<Long> sheetIds) {
		QFilter filter = new QFilter("id", "=", sheetIds);
		DynamicObjectCollection query = QueryServiceHelper.query("tpo_sheet", "entryentity.reportitem.col.id",
				new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			return query.stream().map(row -> row.getLong("entryentity.reportitem.col.id"))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * 根据表id批量获取取数/校验/样式配置
	 * 
	 * @param sheetIds   表id列表
	 * @param formulaType 公式类型
	 * @return 单元格公式配置id列表
	 */
	public static List<Long> queryCellFormulaBySheetIds(List<Long> sheetIds, FormulaTypeEnum formulaType) {
		// formulaType selects the template-level config entity through getCellFormulaEntityId, and
		// the ids of its rows for these sheets are returned.
		QFilter filter = new QFilter("template.id", "=", sheetIds);
		DynamicObjectCollection query = QueryServiceHelper.query(formulaType.getCellFormulaEntityId(), "id",
				new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			return query.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}
	
	/**
	 * 根据表id批量获取单元格取数/校验/样式公式
	 * 
	 * @param sheetIds   表id列表
	 * @param formulaType 公式类型
	 * @return 公式id列表
	 */
	public static List<Long> queryFormulaBySheetIds(List<Long> sheetIds, FormulaTypeEnum formulaType) {
		// Queries the same entity as queryCellFormulaBySheetIds but returns the referenced formula
		// ids, with duplicates kept.
		QFilter filter = new QFilter("template.id", "=", sheetIds);
		DynamicObjectCollection query = QueryServiceHelper.query(formulaType.getCellFormulaEntityId(), "formula.id",
				new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			return query.stream().map(row -> row.getLong("formula.id")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Returns ids of dynamic row rules for the given sheets with modeltype "3". These are the same
	 * ids collected under bdtaxr_template_dynrow in querySheetRelationsConfigBySheetIds, but here
	 * as a list.
	 */
	public static List<Long> queryDynrowBySheetIds(List<Long> sheetIds) {
		QFilter filter = new QFilter("template_id", "in", sheetIds).and("modeltype", "=", "3");
		DynamicObjectCollection query = QueryServiceHelper.query("bdtaxr_template_dynrow", "id",
				new QFilter[] { filter });
		if (EmptyCheckUtils.isNotEmpty(query)) {
			return query.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}
}
