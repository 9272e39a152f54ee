// Stand-in for the base module's FormulaService: only what the project calls, written from its callers.
// Formulas of an old-style (second-version) template, read from the host store: entity
// tpo_formula_temp_edit rows {template (reference to the template), fieldkey (the cell key a
// "${fieldkey}" placeholder names), formula}.
package kd.taxc.bdtaxr.common.formula.biz;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class FormulaService {

    private FormulaService() {
    }

    /** fieldkey → formula text of the template's formulas; a later row wins on a repeated key. */
    public static Map<String, String> queryFormulaTemplate(String templateId) {
        Map<String, String> result = new LinkedHashMap<>(32);
        Long id;
        try {
            id = StringUtil.isBlank(templateId) ? null : Long.valueOf(templateId.trim());
        } catch (NumberFormatException e) {
            id = null;
        }
        if (id == null) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("tpo_formula_temp_edit", "id,fieldkey,formula",
                new QFilter[]{new QFilter("template", QCP.equals, id)}, "id")) {
            String key = row.getString("fieldkey");
            if (StringUtil.isNotBlank(key)) {
                result.put(key, row.getString("formula") == null ? "" : row.getString("formula"));
            }
        }
        return result;
    }
}
