// Stand-in for the base module's DeclareReportHelpService: only what the project calls, written from its callers.
// The sheets of a declaration's template with their visibility and calculation state, read from the host
// store as the project's MultiTemplateService.loadTemplateSheetByCurrentData reads them: the template's
// sheet entries (tpo_multi_template sheetentry {entrysheet, pid, entryisdisplay, visiableformula,
// entryiscalculate}) in entry order, kept when the sheet (tpo_sheet) is enabled ("1"), status "C" and
// valid on the period start (skssqq); a visibility formula is evaluated by SimpleFormulaContext on the
// current data. The sheets' dimensions are not compared with the request's (smallest honest: every
// valid sheet counts).
package kd.taxc.bdtaxr.business.multidideclare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.context.SimpleFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetFormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class DeclareReportHelpService {

    private DeclareReportHelpService() {
    }

    public static SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel, Map<String, String> currentData) {
        if (requestModel == null || requestModel.getTemplateId() == null) {
            return new SheetCollectionVo();
        }
        List<DynamicObject> entries = QueryServiceHelper.query("tpo_multi_template", "id,sheetentry.id,sheetentry.entrysheet.id,sheetentry.pid,"
                + "sheetentry.entryisdisplay,sheetentry.visiableformula,sheetentry.entryiscalculate",
                new QFilter[]{new QFilter("id", QCP.equals, requestModel.getTemplateId())});
        List<Long> sheetIds = new ArrayList<>();
        Map<Long, Long> entrySheet = new HashMap<>();
        for (DynamicObject entry : entries) {
            long sheetId = entry.getLong("sheetentry.entrysheet.id");
            if (sheetId != 0L) {
                sheetIds.add(sheetId);
                entrySheet.put(entry.getLong("sheetentry.id"), sheetId);
            }
        }
        if (sheetIds.isEmpty()) {
            return new SheetCollectionVo();
        }
        Map<Long, DynamicObject> validSheets = validSheets(sheetIds, DateUtils.stringToDate(requestModel.getSkssqq()));
        Map<String, String> businessMap = requestModel.getBusinessMap();
        SimpleFormulaContext context = new SimpleFormulaContext(currentData == null ? Collections.<String, String>emptyMap() : currentData,
                businessMap, null);
        List<SheetVo> sheetVos = new ArrayList<>();
        for (DynamicObject entry : entries) {
            long sheetId = entry.getLong("sheetentry.entrysheet.id");
            DynamicObject sheet = validSheets.get(sheetId);
            if (sheet == null) {
                continue;
            }
            SheetVo vo = new SheetVo();
            vo.setId(sheetId);
            vo.setVisiableFlag(entry.getString("sheetentry.entryisdisplay"));
            vo.setCalulateFlag(entry.getString("sheetentry.entryiscalculate"));
            vo.setVisiableFormula(entry.getString("sheetentry.visiableformula"));
            vo.setVisiable(!"0".equals(vo.getVisiableFlag()));
            vo.setNumber(sheet.getString("number"));
            vo.setName(sheet.getString("name"));
            vo.setShowName(sheet.getString("showname"));
            vo.setParentId(entrySheet.get(entry.getLong("sheetentry.pid")));
            if (StringUtil.isNotBlank(vo.getVisiableFormula())) {
                SheetFormulaVo formula = new SheetFormulaVo();
                formula.setSheetId(sheetId);
                formula.setFormulaType("1");
                formula.setFormula(vo.getVisiableFormula());
                formula.setSheetFormulaType("visiable");
                vo.setVisiable(!"0".equals(context.calculate(formula)));
            }
            // Flag "0" never calculates; flag "2" calculates only while the sheet is visible.
            vo.setCalulate(!("0".equals(vo.getCalulateFlag()) || (!vo.isVisiable() && "2".equals(vo.getCalulateFlag()))));
            sheetVos.add(vo);
        }
        return new SheetCollectionVo(sheetVos);
    }

    private static Map<Long, DynamicObject> validSheets(List<Long> sheetIds, Date day) {
        QFilter filter = new QFilter("id", QCP.in, sheetIds);
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(new QFilter("status", QCP.equals, "C"));
        if (day != null) {
            filter.and(new QFilter("startdate", QCP.less_equals, day));
            filter.and(new QFilter("enddate", QCP.large_equals, day).or(new QFilter("enddate", "is null", null)));
        }
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject sheet : QueryServiceHelper.query("tpo_sheet", "id,number,name,showname", new QFilter[]{filter})) {
            result.put(sheet.getLong("id"), sheet);
        }
        return result;
    }
}
