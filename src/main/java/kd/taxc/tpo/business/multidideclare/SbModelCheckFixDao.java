/*
 * Gathers, for a list of declaration sheet ids, every piece of configuration that
 * multi-dimensional declaration checking needs, and packs it into one SheetConfigVo. The steps run
 * in a fixed order because later queries read ids stored earlier: report items come from the
 * sheets' entries, their row and column members come from the report items, and the rule filters
 * and row/column mapping need those id lists. A single map, baseDataSheetMap, is filled along the
 * way and points both report item ids and template ids at the sheet record that owns them. The
 * small helpers turn loaded arrays into lists and maps, and when a key repeats the first element
 * is kept.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.vo.SheetConfigVo;

/**
 * Only static members; fetchSheetConfigData is the entry point and the rest are helpers for it.
 */
public class SbModelCheckFixDao {
	private static Log logger = LogFactory.getLog(SbModelCheckFixDao.class);
	
	/**
	 *  根据申报表id加载其配置数据
	 */
	public static SheetConfigVo fetchSheetConfigData(List<Long> sheetIds) {
		SheetConfigVo configVo = new SheetConfigVo();
		configVo.setSheetIds(sheetIds);
		
		// 申报表dyn
		List<DynamicObject> sheetObjects = MultiSheetBusiness.querySheetsByIds(sheetIds);
		configVo.setSheetDyns(sheetObjects);
		// Keyed by each sheet's "id"; later steps look up sheets here by template id.
		configVo.setSheetDynMap(toMap(sheetObjects.toArray(new DynamicObject[0])));
		
		// 申报表实体
		List<Sheet> newSheets = MultiSheetBusiness.buildSheetEntitiesBySheetDyn(sheetObjects);
		// Flattens every sheet's rows into cells and keeps only cells whose key contains '#', e.g.
		// a key like "A#B"; blank or '#'-less keys are dropped.
		List<Cell> cellList = newSheets.stream().flatMap(v->v.getRowList().stream()).flatMap(Collection::stream).filter(v -> StringUtil.isNotBlank(v.getCellKey()) && v.getCellKey().contains("#")).collect(Collectors.toList());
		// If two cells share a key the first one met wins, so cellMap can hold fewer entries than
		// cellList.
		Map<String, Cell> cellMap = cellList.stream().collect(Collectors.toMap(v->v.getCellKey(), v->v, (v1,v2)->v1));
		configVo.setSheets(newSheets);
		configVo.setCells(cellList);
		configVo.setCellMap(cellMap);
		
		// id:申报表dyn 的缓存
		Map<Long, DynamicObject> baseDataSheetMap = new HashMap<>(16);
		// The map is attached before it is filled and is filled in place, so the later puts are
		// visible through configVo.
		configVo.setBasedataSheetMap(baseDataSheetMap);
		
		// 项目明细id
		List<Long> reportItemIds = new ArrayList<>(16);
		for (DynamicObject sheetObject : sheetObjects) {
			DynamicObjectCollection entryentity = sheetObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				// Report item ids and template ids share this Long-keyed map; if two sheets list
				// the same report item, the sheet read later overwrites the earlier one.
				baseDataSheetMap.put(entry.getLong("reportitem.id"), sheetObject);
				// Not de-duplicated, so the same id can appear more than once and feeds both the
				// load below and the rule filter.
				reportItemIds.add(entry.getLong("reportitem.id"));
			}
		}
		configVo.setReportItemIds(reportItemIds);
		
		// 项目明细dyn
		DynamicObject[] reportItemObjects = BusinessDataServiceHelper.load(reportItemIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_report_item"));
		configVo.setReportItemDyns(toList(reportItemObjects));
		// Indexed by the report item "number"; a repeated number keeps the first record.
		configVo.setReportItemDynMap(toStrMap(reportItemObjects, "number"));
		
		// 行表头维度和列表头维度
		// 行 (行维度id)
		List<Long> rowIds = configVo.getReportItemDyns().stream().map(a->a.getLong("row.id")).collect(Collectors.toList());
		// 行 (维度列表dyn)
		DynamicObject[] rowObjects = BusinessDataServiceHelper.load(rowIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_row_member"));
		// One row id per report item in report item order, repeats included; getRowColMapping
		// reads this list later.
		configVo.setRowIds(rowIds);
		configVo.setRowDyns(toList(rowObjects));
		
		// 列 (列维度id)
		List<Long> colIds = configVo.getReportItemDyns().stream().map(a->a.getLong("col.id")).collect(Collectors.toList());
		// 列 (维度列表dyn)
		DynamicObject[] colObjects = BusinessDataServiceHelper.load(colIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_col_member"));
		configVo.setColIds(colIds);
		configVo.setColDyns(toList(colObjects));
		// Column members get a number-keyed map, while row members are stored only as a list.
		configVo.setColDynMap(toStrMap(colObjects, "number"));
		
		//设置动态表配置信息
		DynamicObject[] dynrowDyns = BusinessDataServiceHelper.load("bdtaxr_template_dynrow", "id,dynrow_no,template_id", new QFilter("template_id", "in", sheetIds).and("modeltype", "=", '3').toArray());
		// Dynamic-row templates of model type '3' among the requested sheets are registered in
		// baseDataSheetMap under their template id.
		for (DynamicObject dynamicObject : dynrowDyns) {
			Long sheetId = dynamicObject.getLong("template_id");
			baseDataSheetMap.put(sheetId, configVo.getSheetDynMap().get(sheetId));
		}
		configVo.setDynrowDyns(toList(dynrowDyns));
		
		// 取数关系
		String ruleSelectProperties = "formula,template,reportitem,id";
		// One filter serves the fetch, check and style relation loads, so all three are limited to
		// the same sheets and report items collected above.
		QFilter[] ruleFilter = new QFilter("template", "in", configVo.getSheetIds()).and("reportitem", "in", configVo.getReportItemIds()).toArray();
		DynamicObject[] fetchRelations = BusinessDataServiceHelper.load("tpo_template_rule_fetch", ruleSelectProperties, ruleFilter);
		// Each sheet that has a fetch relation is registered under its template id, the same way
		// the check and style loops below do it.
		for (DynamicObject relation : fetchRelations) {
			Long sheetId = relation.getLong("template.id");
			baseDataSheetMap.put(sheetId, configVo.getSheetDynMap().get(sheetId));
		}
		configVo.setFetchRelations(toList(fetchRelations));
		// 取数规则
		List<Long> fetchRuleIds = Arrays.stream(fetchRelations).map(a->a.getLong("formula.id")).collect(Collectors.toList());
		DynamicObject[] fetchRules = BusinessDataServiceHelper.load(fetchRuleIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_rule_fetch"));
		configVo.setFetchDyns(toList(fetchRules));
		
		// 校验关系
		DynamicObject[] checkRelations = BusinessDataServiceHelper.load("tpo_template_rule_check", ruleSelectProperties, ruleFilter);
		// Same registration as for fetch relations, this time for sheets that have check
		// relations.
		for (DynamicObject relation : checkRelations) {
			Long sheetId = relation.getLong("template.id");
			baseDataSheetMap.put(sheetId, configVo.getSheetDynMap().get(sheetId));
		}
		configVo.setCheckRelations(toList(checkRelations));
		// 校验规则
		List<Long> checkRuleIds = Arrays.stream(checkRelations).map(a->a.getLong("formula.id")).collect(Collectors.toList());
		DynamicObject[] checkRules = BusinessDataServiceHelper.load(checkRuleIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_rule_check"));
		configVo.setCheckDyns(toList(checkRules));
		
		// 样式关系
		DynamicObject[] styleRelations = BusinessDataServiceHelper.load("tpo_template_rule_style", ruleSelectProperties, ruleFilter);
		// Same registration again, for sheets that have style relations.
		for (DynamicObject relation : styleRelations) {
			Long sheetId = relation.getLong("template.id");
			baseDataSheetMap.put(sheetId, configVo.getSheetDynMap().get(sheetId));
		}
		configVo.setStyleRelations(toList(styleRelations));
		// 样式规则
		List<Long> styleRuleIds = Arrays.stream(styleRelations).map(a->a.getLong("formula.id")).collect(Collectors.toList());
		DynamicObject[] styleRules = BusinessDataServiceHelper.load(styleRuleIds.toArray(), MetadataServiceHelper.getDataEntityType("tpo_rule_style"));
		configVo.setStyleDyns(toList(styleRules));
		
		// 行列维度组成的新版项目和旧版的映射map
		Map<String, String> rowcolMapping = getRowColMapping(configVo);
		// Must run after the row and column ids are stored, since getRowColMapping filters on
		// them.
		configVo.setRowcolMappingMap(rowcolMapping);
		
		// 多维取数规则
		Map<String, FormulaVo> calFormulas = MultiDiBusinessRuleHelper.getFetchRuleBySheetIds(sheetIds, new DimensionCollectionVo());
		// Each rule family is fetched by sheet id with an empty DimensionCollectionVo rather than
		// with the ids loaded above.
		configVo.setCalFormulas(calFormulas);
		
		// 多维校验规则
		Map<String, List<FormulaVo>> checkFormulas = MultiDiBusinessRuleHelper.getCheckRuleBySheetIds(sheetIds, new DimensionCollectionVo());
		configVo.setCheckFormulas(checkFormulas);
		
		// 多维样式规则
		Map<String,FormulaVo> styleFormulas = MultiDiBusinessRuleHelper.getStyleRuleBySheetIds(sheetIds, new DimensionCollectionVo());
		configVo.setStyleFormulas(styleFormulas);
		
		return configVo;
	}

	
	/**
	 * Builds a map from the row-member#column-member key to the table#row#column key. A mapping
	 * record matches if any of its row members is in rowIds or any of its column members is in
	 * colIds. For each record every row entry is paired with every column entry. For example,
	 * table "T1" with row "3", rowmember "R01", column "2" and columnmember "C05" gives "R01#C05"
	 * -> "T1#3#2".
	 */
	private static Map<String, String> getRowColMapping(SheetConfigVo configVo) {
		DynamicObjectCollection mappings = QueryServiceHelper.query("tpo_rowcol_mapping","id", new QFilter[] { new QFilter("rowentity.rowmember", "in", configVo.getRowIds()).or(new QFilter("columnentity.columnmember", "in", configVo.getColIds())) });
		// The query returns only ids; the full load below is needed to read the row and column
		// entry collections.
		List<Long> ids = (List<Long>) mappings.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
		DynamicObject[] mappingInfoCollection = BusinessDataServiceHelper.load((Object[]) ids.toArray(), EntityMetadataCache.getDataEntityType("tpo_rowcol_mapping"));
        Map<String, String> reportItemsMapping = new HashMap<String, String>(16);
        for (DynamicObject object : mappingInfoCollection) {
            String table = object.getString("number");
            DynamicObjectCollection rowCollection = object.getDynamicObjectCollection("rowentity");
            DynamicObjectCollection colCollection = object.getDynamicObjectCollection("columnentity");
            for (DynamicObject rowObject : rowCollection) {
                StringBuilder rowMember = new StringBuilder(rowObject.getString("rowmember.number"));
                StringBuilder secondVersionRow = new StringBuilder(table).append('#').append(rowObject.getString("row"));
                for (DynamicObject colObject : colCollection) {
                    String colMember = colObject.getString("columnmember.number");
                    String secondVersionColumn = colObject.getString("column");
                    String secondVersionReportItem = new StringBuilder(secondVersionRow).append('#').append(secondVersionColumn).toString();
                    String thirdVersionReportItem = new StringBuilder(rowMember).append('#').append(colMember).toString();
                    // A key already produced by an earlier record or entry is overwritten, so the
                    // last pairing wins.
                    reportItemsMapping.put(thirdVersionReportItem, secondVersionReportItem);
                }
            }
        }
        return reportItemsMapping;
     }
	
	
	/**
	 * Keeps the array order; an empty array gives an empty list.
	 */
	private static List<DynamicObject> toList(DynamicObject[] objects) {
		return Arrays.stream(objects).collect(Collectors.toList());
	}
	
	/**
	 * Throws if "id" is null via Collectors.toMap's value rules only for null values; duplicate
	 * ids keep the first object.
	 */
	private static Map<Long, DynamicObject> toMap(DynamicObject[] objects) {
		return Arrays.stream(objects).collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2)->v1));
	}
	
	/**
	 * Keys by the given string property; duplicates keep the first object in array order.
	 */
	private static Map<String, DynamicObject> toStrMap(DynamicObject[] objects, String property) {
		return Arrays.stream(objects).collect(Collectors.toMap(k -> k.getString(property), v -> v, (v1, v2)->v1));
	}
}
