/*
 * Loads the rules attached to report templates and turns them into FormulaVo lookups keyed by
 * report item number. Fetch rules come from tpo_template_rule_fetch and check rules from
 * tpo_template_rule_check. Style and data-format rules both come from tpo_template_rule_style and
 * are split by formula.celltype "9". Each lookup has a by-template form that filters on one
 * template id and a by-sheet form that filters on a list of sheet ids; most by-sheet forms then
 * keep only rows whose own dimensions intersect the requested DimensionCollectionVo. Single-rule
 * lookups keep one FormulaVo per item number, check rules collect a list per number, and
 * data-format rows are mapped through getDataFormatRuleMap.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;

/**
 * 获取报表模板中取数规则、校验规则、格式规则。
 */
public class MultiDiBusinessRuleHelper {

	/**
	 * Key pattern with a single %s placeholder, to be filled through String.format; the two
	 * constants below follow the same shape with other prefixes.
	 */
	private static final String CAL_FORMULA = "calFormula_%s";

	private static final String CHECK_FORMULA = "checkFormula_%s";

	private static final String CELL_TYPE_FORMULA = "cellTypeFormula_%s";

	public static void removeFormulaCache(Long templateId) {
	}

	/**
	 * 取数规则查询
	 */
	public static Map<String, FormulaVo> getFetchRuleByTemplate(Long templateId) {
		// The query already excludes null item numbers, and the stream filter below also drops
		// empty ones, so no empty string can become a map key.
		QFilter qFilter = new QFilter("template", "=", templateId).and(QFilter.isNotNull("reportitem.number"));
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_fetch",
				"id,template,reportitem,formula,model", qFilter.toArray());
		Map<String, FormulaVo> result = Arrays.stream(formulas)
				.filter(row -> StringUtil.isNotEmpty(row.getString("reportitem.number")))
				.collect(Collectors.toMap(row -> row.getString("reportitem.number"), row -> {
					FormulaVo formulaVo = new FormulaVo();
					formulaVo.setFormulaKey(row.getString("reportitem.number"));
					formulaVo.setFormulaType("1");
					formulaVo.setFormula(row.getString("formula.formula"));
					formulaVo.setFormulaName(row.getString("formula.name"));
					formulaVo.setDatatype(row.getString("formula.datatype"));
					return formulaVo;
				}, (k1, k2) -> k1));
		return result;
	}

	/**
	 * 取数规则查询
	 */
	public static Map<String, FormulaVo> getFetchRuleBySheetIds(List<Long> sheetIds, DimensionCollectionVo dimensions) {
		// Besides the rule fields, this also loads each rule's dimension type entries and member
		// sub-entries; each loaded row is then passed whole to getDimensionByDynObject.
		String selectProperties = "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,"
				+ "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,"
				+ "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,"
				+ "template,reportitem,formula,model";
		QFilter qFilter = new QFilter("template", "in", sheetIds).and(QFilter.isNotNull("reportitem.number"));
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_fetch",
				selectProperties, qFilter.toArray());
		List<DynamicObject> voildFormulas = new ArrayList<>(10);
		// For each loaded rule, its own dimensions are built from the row and compared with the
		// requested ones in INTERSECTS mode. Rows that fail the comparison are dropped before any
		// FormulaVo is built.
		Arrays.stream(formulas).forEach(row -> {
			DimensionCollectionVo billDimensions = DimensionMemberService.getDimensionByDynObject(row);
			if (DimensionMemberRelationService.compareDimension(billDimensions, dimensions,
					DimensionComparisonTypeEnum.INTERSECTS)) {
				voildFormulas.add(row);
			}
		});
		Map<String, FormulaVo> result = voildFormulas.stream()
				.filter(row -> StringUtil.isNotEmpty(row.getString("reportitem.number")))
				.collect(Collectors.toMap(row -> row.getString("reportitem.number"), row -> {
					FormulaVo formulaVo = new FormulaVo();
					formulaVo.setSheetId(row.getLong("template.id"));
					formulaVo.setFormulaKey(row.getString("reportitem.number"));
					formulaVo.setFormulaType("1");
					formulaVo.setFormula(row.getString("formula.formula"));
					formulaVo.setFormulaName(row.getString("formula.name"));
					formulaVo.setDatatype(row.getString("formula.datatype"));
					return formulaVo;
				}, (k1, k2) -> k1));
		return result;
	}


	/**
	 * 取数规则查询
	 */
	public static Map<String, FormulaVo> getFetchRuleBySheetIds(List<Long> sheetIds) {
		String selectProperties = "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,"
				+ "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,"
				+ "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,"
				+ "template,reportitem,formula,model";
		QFilter qFilter = new QFilter("template", "in", sheetIds).and(QFilter.isNotNull("reportitem.number"));
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_fetch",
				selectProperties, qFilter.toArray());
		List<DynamicObject> voildFormulas = new ArrayList<>(10);
		Arrays.stream(formulas).forEach(row -> {
			voildFormulas.add(row);
		});
		Map<String, FormulaVo> result = voildFormulas.stream()
				.filter(row -> StringUtil.isNotEmpty(row.getString("reportitem.number")))
				.collect(Collectors.toMap(row -> row.getString("reportitem.number"), row -> {
					FormulaVo formulaVo = new FormulaVo();
					formulaVo.setSheetId(row.getLong("template.id"));
					formulaVo.setFormulaKey(row.getString("reportitem.number"));
					formulaVo.setFormulaType("1");
					formulaVo.setFormula(row.getString("formula.formula"));
					formulaVo.setFormulaName(row.getString("formula.name"));
					formulaVo.setDatatype(row.getString("formula.datatype"));
					return formulaVo;
				}, (k1, k2) -> k1));
		return result;
	}
	/**
	 * 校验规则查询
	 */
	public static Map<String, List<FormulaVo>> getCheckRuleByTemplate(Long templateId) {
		QFilter qFilter = new QFilter("template", "=", templateId);
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_check",
				"id,template,reportitem,formula,model", qFilter.toArray());
		// Capacity is twice the row count; zero rows yield an empty map.
		Map<String, List<FormulaVo>> result = new HashMap<>(formulas.length * 2);
		for (DynamicObject row : formulas) {
			if (!StringUtil.isEmpty(row.getString("reportitem.number"))) {
				// getOrDefault followed by put means the first row for a number stores a new list
				// and later rows append to it. For example, two rows with item number "A1" give
				// one entry holding two FormulaVo objects.
				List<FormulaVo> orDefault = result.getOrDefault(row.getString("reportitem.number"),
						new ArrayList<>());
				FormulaVo formulaVo = new FormulaVo();
				formulaVo.setSheetId(row.getLong("template.id"));
				formulaVo.setFormulaKey(row.getString("reportitem.number"));
				formulaVo.setFormulaType("2");
				formulaVo.setFormula(row.getString("formula.formula"));
				formulaVo.setFormulaName(row.getString("formula.name"));
				formulaVo.setTitle(row.getString("formula.title"));
				formulaVo.setContent(row.getString("formula.content"));
				formulaVo.setChecktype(row.getString("formula.checktype"));
				orDefault.add(formulaVo);
				result.put(row.getString("reportitem.number"), orDefault);
			}

		}
		return result;
	}

	/**
	 * 校验规则查询
	 */
	public static Map<String, List<FormulaVo>> getCheckRuleBySheetIds(List<Long> sheetIds, DimensionCollectionVo dimensions) {
		QFilter qFilter = new QFilter("template", "in", sheetIds);
		String selectProperties = "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,"
				+ "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,"
				+ "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,"
				+ "template,reportitem,formula,model";
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_check",
				selectProperties, qFilter.toArray());
		List<DynamicObject> voildFormulas = new ArrayList<>(10);
		Arrays.stream(formulas).forEach(row -> {
			DimensionCollectionVo billDimensions = DimensionMemberService.getDimensionByDynObject(row);
			if (DimensionMemberRelationService.compareDimension(billDimensions, dimensions,
					DimensionComparisonTypeEnum.INTERSECTS)) {
				voildFormulas.add(row);
			}
		});
		// Sized from the rows that passed the dimension check, not from all loaded rows.
		Map<String, List<FormulaVo>> result = new HashMap<>(voildFormulas.size() * 2);
		for (DynamicObject row : voildFormulas) {
			if (StringUtil.isEmpty(row.getString("reportitem.number")))
				continue;
			List<FormulaVo> orDefault = result.getOrDefault(row.getString("reportitem.number"),
					new ArrayList<>());
			FormulaVo formulaVo = new FormulaVo();
			formulaVo.setSheetId(row.getLong("template.id"));
			formulaVo.setFormulaKey(row.getString("reportitem.number"));
			formulaVo.setFormulaType("2");
			formulaVo.setFormula(row.getString("formula.formula"));
			formulaVo.setFormulaName(row.getString("formula.name"));
			formulaVo.setTitle(row.getString("formula.title"));
			formulaVo.setContent(row.getString("formula.content"));
			formulaVo.setChecktype(row.getString("formula.checktype"));
			orDefault.add(formulaVo);
			result.put(row.getString("reportitem.number"), orDefault);
		}
		return result;
	}

	/**
	 * 校验规则查询
	 */
	public static Map<String, List<FormulaVo>> getCheckRuleByTemplate(Long templateId, String checkType) {
		QFilter qFilter = new QFilter("template", "=", templateId);
		qFilter.and(new QFilter("formula.checktype", "=", checkType));
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_check",
				"id,template,reportitem,formula,model", qFilter.toArray());
		Map<String, List<FormulaVo>> result = new HashMap<>(formulas.length * 2);
		for (DynamicObject row : formulas) {
			if (!StringUtil.isEmpty(row.getString("reportitem.number"))) {
				List<FormulaVo> orDefault = result.getOrDefault(row.getString("reportitem.number"),
						new ArrayList<>());
				FormulaVo formulaVo = new FormulaVo();
				formulaVo.setSheetId(row.getLong("template.id"));
				formulaVo.setFormulaKey(row.getString("reportitem.number"));
				formulaVo.setFormulaType("2");
				formulaVo.setFormula(row.getString("formula.formula"));
				formulaVo.setFormulaName(row.getString("formula.name"));
				formulaVo.setTitle(row.getString("formula.title"));
				formulaVo.setContent(row.getString("formula.content"));
				formulaVo.setChecktype(row.getString("formula.checktype"));
				orDefault.add(formulaVo);
				result.put(row.getString("reportitem.number"), orDefault);
			}

		}
		return result;
	}

	/**
	 * 校验规则查询
	 */
	public static Map<String, List<FormulaVo>> getCheckRuleBySheetIds(List<Long> sheetIds, String checkType, DimensionCollectionVo dimensions)
	{
		QFilter qFilter = new QFilter("template", "in", sheetIds);
		qFilter.and(new QFilter("formula.checktype", "=", checkType));
		String selectProperties = "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,"
				+ "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,"
				+ "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,"
				+ "template,reportitem,formula,model";
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_check",
				selectProperties, qFilter.toArray());
		List<DynamicObject> voildFormulas = new ArrayList<>(10);
		Arrays.stream(formulas).forEach(row -> {
			DimensionCollectionVo billDimensions = DimensionMemberService.getDimensionByDynObject(row);
			if (DimensionMemberRelationService.compareDimension(billDimensions, dimensions,
					DimensionComparisonTypeEnum.INTERSECTS)) {
				voildFormulas.add(row);
			}
		});
		Map<String, List<FormulaVo>> result = new HashMap<>(voildFormulas.size() * 2);
		for (DynamicObject row : voildFormulas) {
			if (StringUtil.isEmpty(row.getString("reportitem.number")))
				continue;
			List<FormulaVo> orDefault = result.getOrDefault(row.getString("reportitem.number"),
					new ArrayList<>());
			FormulaVo formulaVo = new FormulaVo();
			formulaVo.setSheetId(row.getLong("template.id"));
			formulaVo.setFormulaKey(row.getString("reportitem.number"));
			formulaVo.setFormulaType("2");
			formulaVo.setFormula(row.getString("formula.formula"));
			formulaVo.setFormulaName(row.getString("formula.name"));
			formulaVo.setTitle(row.getString("formula.title"));
			formulaVo.setContent(row.getString("formula.content"));
			formulaVo.setChecktype(row.getString("formula.checktype"));
			orDefault.add(formulaVo);
			result.put(row.getString("reportitem.number"), orDefault);
		}
		return result;
	}

	/**
	 * 格式规则查询
	 */
	public static Map<String, FormulaVo> getStyleRuleByTemplate(Long templateId) {
		QFilter qFilter = new QFilter("template", "=", templateId);
		QFilter notFormatTypeFilter = new QFilter("formula.celltype", "!=", "9");
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_style",
				"id,template,reportitem,formula,model", new QFilter[] { qFilter, notFormatTypeFilter });
		Map<String, FormulaVo> result = Arrays.stream(formulas)
				.filter(row -> StringUtil.isNotEmpty(row.getString("reportitem.number")))
				.collect(Collectors.toMap(row -> row.getString("reportitem.number"), row -> {
					FormulaVo formulaVo = new FormulaVo();
					formulaVo.setSheetId(row.getLong("template.id"));
					formulaVo.setFormulaKey(row.getString("reportitem.number"));
					formulaVo.setFormulaType("3");
					String formulaName = row.getString("formula.formula");
					formulaVo.setFormula(formulaName);
					formulaVo.setCellType(row.getString("formula.celltype"));
					// The name is the formula text with tab characters removed, while the formula
					// itself keeps them. For example, "A\tB" gives the name "AB"; null or empty
					// text is passed through unchanged.
					formulaVo.setFormulaName(StringUtil.isNotEmpty(formulaName) ? formulaName.replace("\t", "") : formulaName);
					return formulaVo;
				}, (k1, k2) -> k1));
		return result;
	}

	/**
	 * 格式规则查询
	 */
	public static Map<String, FormulaVo> getStyleRuleBySheetIds(List<Long> sheetIds,DimensionCollectionVo dimensions) {
		String selectProperties = "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,"
				+ "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,"
				+ "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,"
				+ "template,reportitem,formula,model";
		QFilter qFilter = new QFilter("template", "in", sheetIds);
		QFilter notFormatTypeFilter = new QFilter("formula.celltype", "!=", "9");
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_style",
				selectProperties, new QFilter[] { qFilter, notFormatTypeFilter });
		List<DynamicObject> voildFormulas = new ArrayList<>(10);
		Arrays.stream(formulas).forEach(row -> {
			DimensionCollectionVo billDimensions = DimensionMemberService.getDimensionByDynObject(row);
			if (DimensionMemberRelationService.compareDimension(billDimensions, dimensions,
					DimensionComparisonTypeEnum.INTERSECTS)) {
				voildFormulas.add(row);
			}
		});
		Map<String, FormulaVo> result = voildFormulas.stream()
				.filter(row -> StringUtil.isNotEmpty(row.getString("reportitem.number")))
				.collect(Collectors.toMap(row -> row.getString("reportitem.number"), row -> {
					FormulaVo formulaVo = new FormulaVo();
					formulaVo.setFormulaKey(row.getString("reportitem.number"));
					formulaVo.setFormulaType("3");
					String formulaName = row.getString("formula.formula");
					formulaVo.setFormula(formulaName);
					formulaVo.setFormulaName(StringUtil.isNotEmpty(formulaName) ? formulaName.replace("\t", "") : formulaName);
					formulaVo.setCellType(row.getString("formula.celltype"));
					return formulaVo;
				}, (k1, k2) -> k1));
		return result;
	}

	/**
	 * 数据格式规则查询
	 */
	public static Map<String, String> getDataFormatRuleByTemplate(Long templateId) {
		QFilter qFilter = new QFilter("template", "=", templateId);
		QFilter dataFormatFilter = new QFilter("formula.celltype", "=", "9");
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_style",
				"id,template,reportitem,formula,model", new QFilter[] { qFilter, dataFormatFilter });
		return getDataFormatRuleMap(formulas);
	}

	/**
	 * Maps each row's item number to its formula text. Unlike the other lookups, item numbers are
	 * not checked for emptiness, and a later row with the same number replaces an earlier one.
	 * Null or empty input returns an empty map. Otherwise the capacity is the row count plus 16;
	 * for example, 5 rows give 21.
	 */
	public static Map<String, String> getDataFormatRuleMap(DynamicObject[] formulas) {
		int initSize = 16;
		if (formulas == null || formulas.length == 0)
			return new HashMap<>(initSize);
		initSize = formulas.length + initSize;
		Map<String, String> result = new HashMap<>(initSize);
		for (DynamicObject obj : formulas) {
			result.put(obj.getString("reportitem.number"), obj.getString("formula.formula"));
		}
		return result;
	}

	/**
	 * 数据格式规则查询
	 */
	public static Map<String, String> getDataFormatRuleBySheetIds(List<Long> sheetIds, DimensionCollectionVo dimensions) {
		QFilter qFilter = new QFilter("template", "in", sheetIds);
		QFilter dataFormatFilter = new QFilter("formula.celltype", "=", "9");
		String selectProperties = "id,number,name,enable,status,dimensionentry,dimensionentry.dimensiontype,dimensionentry.dimensiontype.id,"
				+ "dimensionentry.dimensiontype.number,dimensionentry.dimensiontype.name,dimensionentry.dimensiontype.bizobject,dimensionentry.dimensiontype.bizobject.id,"
				+ "dimensionentry.dimensiontype.bizobject.number,dimensionentry.dimensiontype.bizobject.name,dimensionsubentry,dimensionsubentry.memberid,"
				+ "template,reportitem,formula,model";
		DynamicObject[] formulas = BusinessDataServiceHelper.load("tpo_template_rule_style",
				selectProperties, new QFilter[] { qFilter, dataFormatFilter });
		List<DynamicObject> voildFormulas = new ArrayList<>(10);
		Arrays.stream(formulas).forEach(row -> {
			DimensionCollectionVo billDimensions = DimensionMemberService.getDimensionByDynObject(row);
			if (DimensionMemberRelationService.compareDimension(billDimensions, dimensions,
					DimensionComparisonTypeEnum.INTERSECTS)) {
				voildFormulas.add(row);
			}
		});
		// Converts the matching rows into an array for getDataFormatRuleMap; with no matches the
		// array is empty and the result is an empty map.
		return getDataFormatRuleMap(voildFormulas.toArray(voildFormulas.toArray(new DynamicObject[0])));
	}

}
