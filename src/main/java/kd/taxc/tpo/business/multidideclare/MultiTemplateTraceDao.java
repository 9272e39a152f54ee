/*
 * Reads template trace relations ("tpo_template_trace") and turns them into DeclareTraceVo
 * objects. queryTemplateTraceBySheetIdsAndCellKeys works in two steps: it turns the cell keys into
 * report item ids by matching item numbers, then loads the enabled trace rows whose current sheet
 * and current report item match. buildDeclareTraceVo then maps one such row onto a value object,
 * filling in source sheet and source cell details only when those references are set.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.vo.DeclareTraceVo;

public class MultiTemplateTraceDao {

	private static final Log LOGGER = LogFactory.getLog(MultiTemplateTraceDao.class);

	/**
	 * 查询溯源关系
	 * @param sheetIds 报表ID
	 * @param cellKeys 指标key
	 * @return
	 */
	public static DynamicObject[] queryTemplateTraceBySheetIdsAndCellKeys(List<Long> sheetIds, List<String> cellKeys) {
		LOGGER.info("MultiTemplateTraceDao.queryTemplateTraceBySheetIdsAndCellKeys，sheetIds：{0},cellKeys:{1}", sheetIds, cellKeys);
		// Either input being null or empty gives an empty array, not null, so callers can loop
		// over the result without a check.
		if (EmptyCheckUtils.isEmpty(sheetIds) || EmptyCheckUtils.isEmpty(cellKeys)) {
			return new DynamicObject[0];
		}
		//通过cellKeys查询报表指标
		DynamicObject[] reportItems = loadReportItemByNumbers(cellKeys);
		// If no cell key matches a report item number, no trace query runs.
		if (EmptyCheckUtils.isEmpty(reportItems)) {
			return new DynamicObject[0];
		}
		//查询，用当前的cellKey关联当前指标
		List<Long> reportItemIds = Arrays.stream(reportItems).map(v -> v.getLong("id")).collect(Collectors.toList());
		return loadTemplateTraceByCurReport(sheetIds, reportItemIds);
	}

	/**
	 * 构建索源对象
	 *
	 * @param templateTrace 溯源关系
	 * @return
	 */
	public static DeclareTraceVo buildDeclareTraceVo(DynamicObject templateTrace) {
		DeclareTraceVo declareTraceVo = new DeclareTraceVo();
		declareTraceVo.setCurSheetId(templateTrace.getString("cursheet.id"));
		declareTraceVo.setCurCellKey(templateTrace.getString("curreportitem.number"));
		declareTraceVo.setSrcTemplateType(templateTrace.getString("srctemplatetype.number"));
		declareTraceVo.setSrcDeclareType(templateTrace.getString("srcdeclaretype"));
		declareTraceVo.setSrcOrgType(templateTrace.getString("srcorgtype"));
		declareTraceVo.setSrcPeriodType(templateTrace.getString("srcperiodtype"));
		declareTraceVo.setSrcPeriodOffset(templateTrace.getInt("srcperiodoffset"));
		// The source sheet id and name stay unset when the row has no source sheet reference.
		if (templateTrace.get("srcsheet") != null) {
			declareTraceVo.setSrcSheetId(templateTrace.getString("srcsheet.id"));
			// The name depends on the type of the referenced sheet: a "tpo_sheet" record supplies
			// its own showname, and any other entity falls back to the name stored on the trace
			// row in "srcsheetname".
			if ("tpo_sheet".equals(templateTrace.getString("srcsheet.billentityid"))) {
				declareTraceVo.setSrcSheetName(templateTrace.getString("srcsheet.showname"));
			} else {
				declareTraceVo.setSrcSheetName(templateTrace.getString("srcsheetname"));
			}
		}
		// Cell key, row name and column name all come from the source report item, and stay unset
		// when it is absent.
		if (templateTrace.get("srcreportitem") != null) {
			declareTraceVo.setSrcCellKey(templateTrace.getString("srcreportitem.number"));
			declareTraceVo.setSrcRowName(templateTrace.getString("srcreportitem.row.name"));
			declareTraceVo.setSrcColName(templateTrace.getString("srcreportitem.col.name"));
		}
		LOGGER.info("MultiTemplateTraceDao.buildDeclareTraceVo，declareTraceVo：{0}", SerializationUtils.toJsonString(declareTraceVo));
		return declareTraceVo;
	}

	/**
	 * All three conditions must hold: current sheet in sheetIds, current report item in
	 * reportItemIds, and enable equal to "1".
	 */
	private static DynamicObject[] loadTemplateTraceByCurReport(List<Long> sheetIds, List<Long> reportItemIds) {
		QFilter qFilter = new QFilter("cursheet", "in", sheetIds);
		qFilter.and(new QFilter("curreportitem", "in", reportItemIds));
		qFilter.and(new QFilter("enable", "=", "1"));
		String selectProperties = MetadataUtil.getAllFieldToQuery("tpo_template_trace");
		return BusinessDataServiceHelper.load("tpo_template_trace", selectProperties, new QFilter[]{qFilter});
	}

	/**
	 * Selects only the id, since the caller uses nothing else from these report items.
	 */
	private static DynamicObject[] loadReportItemByNumbers(List<String> cellKeys) {
		QFilter qFilter = new QFilter("number", "in", cellKeys);
		return BusinessDataServiceHelper.load("tpo_report_item", "id", new QFilter[]{qFilter});
	}
}
