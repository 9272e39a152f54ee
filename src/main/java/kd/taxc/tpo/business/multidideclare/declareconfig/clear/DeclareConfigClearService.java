/*
 * Clears the fill-in configuration of one declaration sheet, picked by the template number. It
 * loads the template and collects codes from its entry rows into a ClearContext: each "row#col"
 * key, the row and column codes it splits into, and their parent codes. Then, as the options flags
 * allow, it deletes formulas, relation rows, report items and row and column members. Each delete
 * helper catches and logs its own exceptions and returns a count, so a failed step does not stop
 * the later steps.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.clear;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants;
import kd.taxc.tpo.business.multidideclare.declareconfig.member.DeclareConfigSheetService;

/**
 * 申报表填报配置清理服务
 */
public class DeclareConfigClearService implements DeclareConfigConstants {

	private static final Log logger = LogFactory.getLog(DeclareConfigClearService.class);

	/**
	 * Clears the template's entry rows and content tag when the options ask for it.
	 */
	private final DeclareConfigSheetService contentService = new DeclareConfigSheetService();

	// ==================== 主要清理入口 ====================

	public void clearSingleSheetData(String sheetNumber,
			DeclareConfigClearOptions options) {
		// Only id, number, name and content_tag are selected here. If no template has this number,
		// the method returns without clearing anything.
		DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(
				"tpo_template",
				"id,number,name,content_tag",
				new QFilter("number", "=", sheetNumber).toArray());

		if (templateObj == null) {
			return;
		}

		Long templateId = templateObj.getLong("id");
		// Codes are collected before any delete runs, because the deletes below remove the data
		// the codes are read from.
		ClearContext ctx = collectClearData(templateId);

		// Must run before clearTemplateRelations. It finds formula ids through the
		// tpo_template_rule_fetch and tpo_template_rule_style rows, and this template's rows are
		// gone after the next call.
		if (options.isDeleteFormula()) {
			deleteFormulasByReportItems(ctx.reportItemNumberSet, options);
		}
		// Runs whatever the options say, unlike the other steps.
		clearTemplateRelations(templateId);
		if (options.isClearTemplateEntry()) {
			contentService.clearTemplateEntry(templateId);
		}
		if (options.isClearContentTag()) {
			contentService.clearTemplateContentTag(templateObj);
		}
	
		// Report items and members are removed only after the formulas and relations that point at
		// them have been handled.
		if (options.isDeleteReportItem()) {
			deleteReportItems(ctx.reportItemNumberSet, options);
		}
		// 删除列维成员（可选）
		if (options.isDeleteColMember()) {
			deleteColMembers(ctx.colNumberSet, options);
		}
		// 删除行维成员（可选）
		if (options.isDeleteRowMember()) {
			deleteRowMembers(ctx.rowNumberSet, options);
		}
		// 删除父级行/列（可选）
		if (options.isDeleteRowMember() && options.isDeleteParentMember() && !ctx.parentRowNumberSet.isEmpty()) {
			deleteRowMembers(ctx.parentRowNumberSet, options);
		}
		if (options.isDeleteColMember() && options.isDeleteParentMember() && !ctx.parentColNumberSet.isEmpty()) {
			deleteColMembers(ctx.parentColNumberSet, options);
		}
	}

	/**
	 * 清空单个页签的关系表（取数公式关系表、样式公式关系表）
	 * 
	 * @param templateId 页签ID
	 */
	public void clearTemplateRelations(Long templateId) {
		// Both deletes share one try. If the fetch delete throws, the style delete is skipped and
		// the error is only logged, not rethrown.
		try {
			// 删除取数公式关系
			DeleteServiceHelper.delete("tpo_template_rule_fetch",
					new QFilter("template", "=", templateId).toArray());
			logger.info("删除页签 [{}] 的取数公式关系", templateId);

			// 删除样式公式关系
			DeleteServiceHelper.delete("tpo_template_rule_style",
					new QFilter("template", "=", templateId).toArray());
			logger.info("删除页签 [{}] 的样式公式关系", templateId);
		} catch (Exception e) {
			logger.error("删除页签 [{}] 关系表失败", templateId, e);
		}
	}

	/**
	 * The list stays mutable so callers can add their number or id filter. An empty list puts no
	 * limit on creation time or creator. createtime must be strictly after the given value, and a
	 * creator id of null or 0 is ignored.
	 */
	private List<QFilter> buildTimeAndCreatorFilters(DeclareConfigClearOptions options) {
		List<QFilter> filters = new ArrayList<>();
		if (options.getCreateTimeAfter() != null) {
			filters.add(new QFilter("createtime", ">", options.getCreateTimeAfter()));
		}
		if (options.getCreatorId() != null && options.getCreatorId() != 0L) {
			filters.add(new QFilter("creator", "=", options.getCreatorId()));
		}
		return filters;
	}

	// ==================== 维成员删除 ====================

	public int deleteRowMembers(Set<String> rowNumberSet, DeclareConfigClearOptions options) {
		// A null or empty set returns 0 without running any query.
		if (ObjectUtils.isEmpty(rowNumberSet)) {
			return 0;
		}
		int count = 0;
		try {
			// 按 number 长度倒序排列编码
			List<String> sorted = rowNumberSet.stream()
					.sorted(Comparator.comparingInt(String::length).reversed())
					.collect(Collectors.toList());
			// The sorted list feeds the filter only as a set, so its order matters just for the
			// log line. The delete order is set by the grouping below.
			List<QFilter> baseFilters = buildTimeAndCreatorFilters(options);
			baseFilters.add(new QFilter("number", "in", new HashSet<>(sorted)));
			DynamicObjectCollection rows = QueryServiceHelper.query("tpo_row_member", "id,number",
					baseFilters.toArray(new QFilter[0]));
			if (ObjectUtils.isEmpty(rows)) {
				return 0;
			}
			// 按 number 长度分组，按长度倒序删除，使子项先于父项被删除
			Map<Integer, List<Long>> levelGroups = new LinkedHashMap<>();
			for (DynamicObject row : rows) {
				String num = row.getString("number");
				int len = (num == null) ? 0 : num.length();
				levelGroups.computeIfAbsent(len, k -> new ArrayList<>()).add(row.getLong("id"));
			}
			// 按长度倒序
			List<Integer> descLens = levelGroups.keySet().stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			for (Integer len : descLens) {
				List<Long> ids = levelGroups.get(len);
				DeleteServiceHelper.delete("tpo_row_member",
						new QFilter("id", "in", new HashSet<>(ids)).toArray());
				// Counts the ids passed to the delete, not rows confirmed as removed.
				count += ids.size();
			}

			logger.info("批量删除行维成员: {} 条，编码: {}", count, sorted);
		} catch (Exception e) {
			// On an exception the count built so far is returned, so groups deleted before the
			// failure are still counted.
			logger.error("删除行维成员失败", e);
		}
		return count;
	}

	/**
	 * Unlike rows, columns go in one batch with no ordering by code length. The time and creator
	 * filters are applied in the same query as the number match.
	 */
	public int deleteColMembers(Set<String> colNumberSet, DeclareConfigClearOptions options) {
		if (ObjectUtils.isEmpty(colNumberSet)) {
			return 0;
		}
		int count = 0;
		try {
			List<QFilter> filters = buildTimeAndCreatorFilters(options);
			filters.add(new QFilter("number", "in", colNumberSet));
			DynamicObjectCollection cols = QueryServiceHelper.query("tpo_col_member", "id",
					filters.toArray(new QFilter[0]));
			if (ObjectUtils.isEmpty(cols)) {
				return 0;
			}
			Set<Long> ids = new HashSet<>();
			for (DynamicObject col : cols) {
				ids.add(col.getLong("id"));
			}
			DeleteServiceHelper.delete("tpo_col_member",
					new QFilter("id", "in", ids).toArray());
			count = ids.size();
			logger.info("批量删除列维成员: {} 条，编码: {}", count, colNumberSet);
		} catch (Exception e) {
			logger.error("删除列维成员失败", e);
		}
		return count;
	}

	public int deleteReportItems(Set<String> reportItemNumberSet, DeclareConfigClearOptions options) {
		if (ObjectUtils.isEmpty(reportItemNumberSet)) {
			return 0;
		}
		int count = 0;
		try {
			// The first query matches by number only. The time and creator filters are applied as
			// a second pass over the ids found.
			DynamicObjectCollection items = QueryServiceHelper.query("tpo_report_item", "id",
					new QFilter("number", "in", reportItemNumberSet).toArray());
			if (ObjectUtils.isEmpty(items)) {
				return 0;
			}
			Set<Long> ids = new HashSet<>();
			for (DynamicObject item : items) {
				ids.add(item.getLong("id"));
			}
			List<QFilter> filters = buildTimeAndCreatorFilters(options);
			// The id set is replaced by only those items that also pass the filters. If none pass,
			// the check below returns 0.
			if (!filters.isEmpty()) {
				filters.add(new QFilter("id", "in", ids));
				DynamicObjectCollection checked = QueryServiceHelper.query("tpo_report_item", "id",
						filters.toArray(new QFilter[0]));
				ids.clear();
				for (DynamicObject item : checked) {
					ids.add(item.getLong("id"));
				}
			}
			if (ids.isEmpty()) {
				return 0;
			}
			DeleteServiceHelper.delete("tpo_report_item",
					new QFilter("id", "in", ids).toArray());
			count = ids.size();
			logger.info("批量删除报表项: {} 条", count);
		} catch (Exception e) {
			logger.error("删除报表项失败", e);
		}
		return count;
	}

	/**
	 * Returns {fetchCount, styleCount}. Formula ids are taken from the relation tables whose
	 * report item number is in the set, then checked against the time and creator filters before
	 * the formula records are deleted. The relation rows are not deleted here. Both halves share
	 * one try, so a failure in the fetch half skips the style half.
	 */
	public int[] deleteFormulasByReportItems(Set<String> reportItemNumberSet, DeclareConfigClearOptions options) {
		if (ObjectUtils.isEmpty(reportItemNumberSet)) {
			return new int[] { 0, 0 };
		}
		int fetchCount = 0;
		int styleCount = 0;

		try {
			// Matches on the related report item's number, with no limit to a single template.
			DynamicObjectCollection fetchRelations = QueryServiceHelper.query("tpo_template_rule_fetch", "formula",
					new QFilter("reportitem.number", "in", reportItemNumberSet).toArray());

			Set<Long> fetchIds = new HashSet<>();
			for (DynamicObject rel : fetchRelations) {
				fetchIds.add(rel.getLong("formula"));
			}

			if (!fetchIds.isEmpty()) {
				List<QFilter> fetchFilters = buildTimeAndCreatorFilters(options);
				fetchFilters.add(new QFilter("id", "in", fetchIds));
				DynamicObjectCollection validFetch = QueryServiceHelper.query("tpo_rule_fetch", "id",
						fetchFilters.toArray(new QFilter[0]));

				Set<Long> validFetchIds = new HashSet<>();
				for (DynamicObject r : validFetch) {
					validFetchIds.add(r.getLong("id"));
				}
				if (!validFetchIds.isEmpty()) {
					DeleteServiceHelper.delete("tpo_rule_fetch",
							new QFilter("id", "in", validFetchIds).toArray());
					fetchCount = validFetchIds.size();
					logger.info("批量删除取数公式: {} 条", fetchCount);
				}
			}

			DynamicObjectCollection styleRelations = QueryServiceHelper.query("tpo_template_rule_style", "formula",
					new QFilter("reportitem.number", "in", reportItemNumberSet).toArray());

			Set<Long> styleIds = new HashSet<>();
			for (DynamicObject rel : styleRelations) {
				styleIds.add(rel.getLong("formula"));
			}

			if (!styleIds.isEmpty()) {
				List<QFilter> styleFilters = buildTimeAndCreatorFilters(options);
				styleFilters.add(new QFilter("id", "in", styleIds));
				DynamicObjectCollection validStyle = QueryServiceHelper.query("tpo_rule_style", "id",
						styleFilters.toArray(new QFilter[0]));

				Set<Long> validStyleIds = new HashSet<>();
				for (DynamicObject r : validStyle) {
					validStyleIds.add(r.getLong("id"));
				}
				if (!validStyleIds.isEmpty()) {
					DeleteServiceHelper.delete("tpo_rule_style",
							new QFilter("id", "in", validStyleIds).toArray());
					styleCount = validStyleIds.size();
					logger.info("批量删除样式公式: {} 条", styleCount);
				}
			}

		} catch (Exception e) {
			logger.error("删除公式失败", e);
		}

		return new int[] { fetchCount, styleCount };
	}

	// ==================== 内部工具方法 ====================

	/**
	 * 收集清理数据
	 */
	private ClearContext collectClearData(Long templateId) {
		// Returns an empty context when the template is missing, and every later delete step then
		// does nothing.
		ClearContext ctx = new ClearContext();

		// Loaded again by id so that the entryentity collection is available, which the first load
		// in clearSingleSheetData did not select.
		DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(templateId, "tpo_template");
		if (templateObj != null) {
			DynamicObjectCollection entryEntities = templateObj.getDynamicObjectCollection("entryentity");

			if (!ObjectUtils.isEmpty(entryEntities)) {
				for (DynamicObject entry : entryEntities) {
					String rowcol = entry.getString("rowcol");
					// Entries without "#" are skipped entirely.
					if (!StringUtils.isEmpty(rowcol) && rowcol.contains("#")) {
						// 收集报表项编码
						ctx.reportItemNumberSet.add(rowcol);

						// 解析出行维编码和列维编码
						String[] parts = rowcol.split("#", 2);
						// With the limit of 2 in the split, "A#B#C" gives row "A" and column
						// "B#C", while "#C" gives an empty row, which is not added, and column
						// "C".
						String rowNumber = parts[0];
						String colNumber = parts[1];

						if (StringUtils.isNotEmpty(rowNumber)) {
							ctx.rowNumberSet.add(rowNumber);
						}
						if (StringUtils.isNotEmpty(colNumber)) {
							ctx.colNumberSet.add(colNumber);
						}
					}
				}
			}
		}

		// Looks up only one level of parents. A parent code may also be one of the collected child
		// codes, and the sets keep one copy of each code.
		if (!ctx.rowNumberSet.isEmpty()) {
			DynamicObjectCollection rowResults = QueryServiceHelper.query("tpo_row_member",
					"number,parent.number",
					new QFilter("number", "in", ctx.rowNumberSet).toArray());

			for (DynamicObject row : rowResults) {
				String parentNumber = row.getString("parent.number");
				if (StringUtils.isNotEmpty(parentNumber)) {
					ctx.parentRowNumberSet.add(parentNumber);
				}
			}
		}

		if (!ctx.colNumberSet.isEmpty()) {
			DynamicObjectCollection colResults = QueryServiceHelper.query("tpo_col_member",
					"number,parent.number",
					new QFilter("number", "in", ctx.colNumberSet).toArray());

			for (DynamicObject col : colResults) {
				String parentNumber = col.getString("parent.number");
				if (StringUtils.isNotEmpty(parentNumber)) {
					ctx.parentColNumberSet.add(parentNumber);
				}
			}
		}

		return ctx;
	}

	/**
	 * A per-call holder filled by collectClearData and read by clearSingleSheetData.
	 * reportItemNumberSet holds the full "row#col" keys.
	 */
	private static class ClearContext {
		Set<String> rowNumberSet = new HashSet<>(16);
		Set<String> parentRowNumberSet = new HashSet<>(16);
		Set<String> colNumberSet = new HashSet<>(16);
		Set<String> parentColNumberSet = new HashSet<>(16);
		Set<String> reportItemNumberSet = new HashSet<>(16);
	}
}
