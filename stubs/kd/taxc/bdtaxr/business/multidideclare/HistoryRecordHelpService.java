// Stand-in for the base module's HistoryRecordHelpService: only what the project calls, written from its callers.
// Helpers of the cell edit history, reading the host store:
// - the history of a declaration: tctb_declare_his rows of the sbbid, cell → its last target value;
// - the save dto: the changed cells' values before the change (the response's data), the shown values,
//   and the second→third mapping: for an entity-table declaration (its head in the model's main table
//   has declaredataversion ENTITYTABLE) the mapping the store holds, read as
//   MultiDeclareDetailService.queryEntityTableData reads it through ReportItemsMappingService; else empty;
// - a cell's sheet and project: the sheet (tpo_sheet) whose entry rows hold the cell's report item,
//   "id|showname" (name when no show name), and the report item (tpo_report_item) of the cell's
//   "row#col" (a dynamic-row key "row#index#col" counts as "row#col"; a second-version key that the
//   dto's mapping holds counts as its third-version key);
// - a value alias: for a base-data cell (cell type "5", formula {"val":"<entity>"}) the names of the
//   records whose ids the value holds ("、"-separated); other cells have no alias ("").
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.multidideclare.service.ReportItemsMappingService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.dto.DeclareTable;
import kd.taxc.bdtaxr.common.dto.HistoryRecordSaveDto;
import kd.taxc.bdtaxr.common.enums.DeclareDataVersionEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class HistoryRecordHelpService {

    private HistoryRecordHelpService() {
    }

    /** Cell → last recorded target value ("" for a cleared cell) of the declaration's history. */
    public static Map<String, String> doQueryCellEditHistory(String sbbId) {
        Map<String, String> result = new HashMap<>();
        if (StringUtil.isBlank(sbbId)) {
            return result;
        }
        Object id = sbbId;
        try {
            id = Long.valueOf(sbbId.trim());
        } catch (NumberFormatException e) {
            id = sbbId;
        }
        for (DynamicObject row : QueryServiceHelper.query("tctb_declare_his", "id,cellid,targetvalue,modifydatefield",
                new QFilter[]{new QFilter("sbbid", QCP.equals, id)}, "modifydatefield,id")) {
            String cell = row.getString("cellid");
            if (StringUtil.isNotBlank(cell)) {
                String value = row.getString("targetvalue");
                result.put(cell, value == null ? "" : value);
            }
        }
        return result;
    }

    public static HistoryRecordSaveDto buildHistoryRecordSaveDto(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
                                                               Map<String, String> changedData, Map<String, String> showData) {
        Map<String, String> before = new HashMap<>();
        Map<String, String> stored = responseModel == null ? null : responseModel.getData();
        if (changedData != null && stored != null) {
            for (String key : changedData.keySet()) {
                if (stored.containsKey(key)) {
                    before.put(key, stored.get(key));
                }
            }
        }
        HistoryRecordSaveDto dto = new HistoryRecordSaveDto();
        dto.setOldChangedData(before);
        dto.setShowData(showData == null ? new HashMap<String, String>() : showData);
        dto.setSecondToThirdMappingInfo(new HashMap<String, String>());
        DeclareTable table = requestModel == null ? null : MultiTableEnum.getDeclareTable(requestModel.getModelId());
        DynamicObject head = table == null ? null : QueryServiceHelper.queryOne(table.getMainTable(), "id,declaredataversion",
                new QFilter[]{new QFilter("id", QCP.equals, requestModel.getId())});
        if (head != null && DeclareDataVersionEnum.ENTITYTABLE == DeclareDataVersionEnum.getEnumByValue(head.getString("declaredataversion"))) {
            dto.setSecondToThirdMappingInfo(ReportItemsMappingService.changeMapKeyVauleByMapping(ReportItemsMappingService.getReportItemsMappingInfoByVersionType(
                    requestModel, ReportItemsMappingService.getThirdVersionReportItemsByTemplate(requestModel), "thirdVersion")));
        }
        return dto;
    }

    /** "sheetId|sheetName" of the sheet holding the cell's report item, or "" when none does. */
    public static String getCellEditHistorySheetInfo(String cellKey, HistoryRecordSaveDto saveDto) {
        String item = reportItem(cellKey, saveDto);
        if (item == null) {
            return "";
        }
        DynamicObject sheet = first(QueryServiceHelper.query("tpo_sheet", "id,name,showname",
                new QFilter[]{new QFilter("entryentity.reportitem.number", QCP.equals, item)}, "id"));
        if (sheet == null) {
            return "";
        }
        String name = StringUtil.isNotBlank(sheet.getString("showname")) ? sheet.getString("showname") : sheet.getString("name");
        return sheet.getString("id") + "|" + (name == null ? "" : name);
    }

    /** The name of the cell's report item, or "" when the store has none. */
    public static String getCellEditHistoryProjectName(String cellKey, HistoryRecordSaveDto saveDto) {
        DynamicObject item = reportItemRow(cellKey, saveDto);
        return item == null || item.getString("name") == null ? "" : item.getString("name");
    }

    /** The id of the cell's report item as text, or "" when the store has none. */
    public static String getCellEditHistoryProjectId(String cellKey, HistoryRecordSaveDto saveDto) {
        DynamicObject item = reportItemRow(cellKey, saveDto);
        return item == null ? "" : item.getString("id");
    }

    /** The display text of the cell's value for base-data cells, else "". */
    public static String getValueByCellType(String cellKey, Map<String, FormulaVo> cellTypeFormulas, Map<String, String> data,
                                            Map<String, String> secondToThirdMapping) {
        FormulaVo cellType = cellTypeFormulas == null ? null : cellTypeFormulas.get(cellKey);
        String value = data == null ? null : data.get(cellKey);
        if (cellType == null || !"5".equals(cellType.getCellType()) || StringUtil.isBlank(value) || StringUtil.isBlank(cellType.getFormula())) {
            return "";
        }
        String entity;
        try {
            Object parsed = JSON.parse(cellType.getFormula());
            entity = parsed instanceof JSONObject ? ((JSONObject) parsed).getString("val") : null;
        } catch (RuntimeException e) {
            entity = null;
        }
        if (StringUtil.isBlank(entity)) {
            return "";
        }
        List<String> names = new ArrayList<>();
        for (String id : value.split("、")) {
            if (StringUtil.isBlank(id)) {
                continue;
            }
            Object pk = id.trim();
            try {
                pk = Long.valueOf(id.trim());
            } catch (NumberFormatException e) {
                pk = id.trim();
            }
            DynamicObject record = QueryServiceHelper.queryOne(entity, "id,name", new QFilter[]{new QFilter("id", QCP.equals, pk)});
            if (record != null && record.getString("name") != null) {
                names.add(record.getString("name"));
            }
        }
        return String.join("、", names);
    }

    private static DynamicObject reportItemRow(String cellKey, HistoryRecordSaveDto saveDto) {
        String item = reportItem(cellKey, saveDto);
        if (item == null) {
            return null;
        }
        return first(QueryServiceHelper.query("tpo_report_item", "id,number,name",
                new QFilter[]{new QFilter("number", QCP.equals, item)}, "id"));
    }

    /** "row#col" of a cell key ("row#index#col" → "row#col"; a mapped second-version key → its third), or null for a key without '#'. */
    private static String reportItem(String cellKey, HistoryRecordSaveDto saveDto) {
        Map<String, String> mapping = saveDto == null ? null : saveDto.getSecondToThirdMappingInfo();
        if (mapping != null && mapping.containsKey(cellKey)) {
            cellKey = mapping.get(cellKey);
        }
        if (cellKey == null || cellKey.indexOf('#') <= 0) {
            return null;
        }
        return cellKey.substring(0, cellKey.indexOf('#')) + cellKey.substring(cellKey.lastIndexOf('#'));
    }

    private static DynamicObject first(List<DynamicObject> rows) {
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }
}
