/*
 * Downloads the fetch formulas of template 100 as a workbook named after its id, uploads an edited
 * copy from examples/formulas.xlsx, and reads the saved formulas back through
 * MultiDiBusinessRuleHelper keyed by cell key.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.tpo.HostRun;
import kd.taxc.tpo.business.multidideclare.MultiDiBusinessRuleHelper;

/** Job 2-J5: a template's fetch formulas downloaded as a workbook, edited and uploaded again. */
class MultiDiFormulasImportPluginTest {

    @Test
    void importsOnlyTheFormulasWhoseTextChanged() {
        HostRun host = new HostRun().data("formulas.json").run("open tpo_template pk=100", "op importformulas", "op download");
        assertTrue(host.messages("openUrl").get(0).contains("formulas_100.xlsx"));
        host.run("upload attachmentpanelap examples/formulas.xlsx", "op update");
        assertEquals("导入成功。", host.messages("success").get(0));
        Map<String, FormulaVo> rules = MultiDiBusinessRuleHelper.getFetchRuleBySheetIds(Collections.singletonList(100L));
        // Both cells hold the formulas of the uploaded workbook.
        assertEquals("{Q[R1#C1]}*0.13", rules.get("R2#C1").getFormula());
        assertEquals("{Q[R2#C1]}+{P[x]}", rules.get("R1#C1").getFormula());
        // Exactly two fetch links exist for template 100 after the import, one per cell checked
        // above.
        assertEquals(2, QueryServiceHelper.query("tpo_template_rule_fetch", "id", new QFilter("template", "=", 100L).toArray()).size());
    }
}
