/*
 * Opens the rule-fetch list built from two data files, then checks its computed dimension column
 * and its report-item link. Both tests start from the list() helper, so they see the same two
 * rows.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Jobs 5-J4 and 5-J9: a rule relation list shows each row's dimensions and opens the cell's formula config. */
class TempRuleRelationListPluginTest {

    private static HostRun list() {
        return new HostRun().data("dimensions.json").data("dimensions2.json").run("open tpo_template_rule_fetch_list");
    }

    @Test
    void showsTheDimensionsOfEachRowAndBlankForARowWithout() {
        HostRun host = list();
        assertEquals("国家和地区:中国;税种:增值税,企业所得税",
                host.runtime().listRows(host.view()).get(0).getString("dimensionshow"));
        assertEquals("", host.runtime().listRows(host.view()).get(1).getString("dimensionshow"));
    }

    @Test
    void theReportItemLinkOpensTheFormulaConfigOfThatCell() {
        HostRun host = list().run("link reportitem_number 0");
        FormView config = host.view();
        assertEquals("tpo_formula_config", config.getMeta().formId);
        Map<String, Object> params = config.getFormShowParameter().getCustomParams();
        assertEquals("{cellkey=R0101#C01, templateid=300, templatenum=T001, templatetype=5}",
                new java.util.TreeMap<>(params).toString());
        host.run("close");
        // After the config form closes, the last runtime log entry records the list again with its
        // 2 rows.
        assertEquals("tpo_template_rule_fetch_list list: 2 rows", host.runtime().getLog().get(host.runtime().getLog().size() - 1));
    }
}
