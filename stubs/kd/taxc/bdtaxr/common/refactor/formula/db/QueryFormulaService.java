// Stand-in for the base module's QueryFormulaService: only what the project calls, written from its callers.
// The stored fetch formulas of a multi-dimension template, read from the host store: the links
// tpo_template_rule_fetch {template (sheet), reportitem, formula → tpo_rule_fetch} of the template's
// sheets (tpo_multi_template sheetentry.entrysheet), keyed by report-item number; the first link of a
// number wins.
package kd.taxc.bdtaxr.common.refactor.formula.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class QueryFormulaService {

    private QueryFormulaService() {
    }

    public static Map<String, FormulaVo> queryDBFormulaById(Long templateId) {
        Map<String, FormulaVo> result = new HashMap<>(64);
        if (templateId == null) {
            return result;
        }
        Set<Long> sheetIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("tpo_multi_template", "id,sheetentry.entrysheet.id",
                new QFilter[]{new QFilter("id", QCP.equals, templateId)})) {
            long sheetId = row.getLong("sheetentry.entrysheet.id");
            if (sheetId != 0L) {
                sheetIds.add(sheetId);
            }
        }
        if (sheetIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("tpo_template_rule_fetch",
                "id,template.id,reportitem.number,formula.formula,formula.name,formula.datatype",
                new QFilter[]{new QFilter("template", QCP.in, new ArrayList<>(sheetIds))}, "id")) {
            String key = row.getString("reportitem.number");
            if (StringUtil.isEmpty(key) || result.containsKey(key)) {
                continue;
            }
            FormulaVo vo = new FormulaVo();
            vo.setSheetId(row.getLong("template.id"));
            vo.setFormulaKey(key);
            vo.setFormulaType("1");
            vo.setFormula(row.getString("formula.formula"));
            vo.setFormulaName(row.getString("formula.name"));
            vo.setDatatype(row.getString("formula.datatype"));
            result.put(key, vo);
        }
        return result;
    }
}
