// Stand-in for the base module's TemplateCellSummaryService: only what the project calls, written from its callers.
// The cell summary (roll-up) settings of a declaration's template, read from the host store: for each
// sheet of the template (tpo_multi_template sheetentry.entrysheet → tpo_sheet) with enablecellsummary
// set, the summary map kept in its spread document (TemplateConfigMapBusiness, type
// TemplateConfigMapEnum.CELLSUMMARY); each entry becomes a CellSummaryVo (the entry's members mapped
// onto it by name) under the entry's key.
package kd.taxc.bdtaxr.business.multidideclare.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.TemplateConfigMapBusiness;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.TemplateConfigMapEnum;
import kd.taxc.bdtaxr.common.vo.CellSummaryVo;

public class TemplateCellSummaryService {

    private TemplateCellSummaryService() {
    }

    public static Map<String, CellSummaryVo> getTemplateByCellSummary(DeclareRequestModel requestModel) {
        Map<String, CellSummaryVo> result = new LinkedHashMap<>();
        if (requestModel == null || requestModel.getTemplateId() == null) {
            return result;
        }
        List<Long> sheetIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("tpo_multi_template", "id,sheetentry.entrysheet.id",
                new QFilter[]{new QFilter("id", QCP.equals, requestModel.getTemplateId())})) {
            long sheetId = row.getLong("sheetentry.entrysheet.id");
            if (sheetId != 0L) {
                sheetIds.add(sheetId);
            }
        }
        if (sheetIds.isEmpty()) {
            return result;
        }
        String type = TemplateConfigMapEnum.CELLSUMMARY.getType();
        for (DynamicObject sheet : QueryServiceHelper.query("tpo_sheet", "id,enablecellsummary,content_tag",
                new QFilter[]{new QFilter("id", QCP.in, sheetIds)})) {
            if (!sheet.getBoolean("enablecellsummary")) {
                continue;
            }
            Object summaries = TemplateConfigMapBusiness.getConfigMapByJson(sheet.getString("content_tag"), null).get(type);
            if (!(summaries instanceof Map)) {
                continue;
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) summaries).entrySet()) {
                Object setting = entry.getValue();
                result.put(String.valueOf(entry.getKey()), setting instanceof Map
                        ? JSON.parseObject(JSON.toJSONString(setting), CellSummaryVo.class) : new CellSummaryVo());
            }
        }
        return result;
    }
}
