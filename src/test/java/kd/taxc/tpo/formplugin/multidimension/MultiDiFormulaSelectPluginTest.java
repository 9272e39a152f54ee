/*
 * Covers tpo_rule_select_dialog, the rule picker a cell's rule row opens, and the JSON answers it
 * returns to its opener for a pick, a new rule or a hyperlinked edit. The list is filtered by
 * model and cell, and cancel leaves the opener's row as it was.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.tpo.HostRun;

/** Job 2-J2: the rule picker of a cell, with its new-rule and edit-rule answers. */
class MultiDiFormulaSelectPluginTest {

    /**
     * Picker for check rules of cell 500 in model 9, answering for row 0.
     */
    private static final String OPEN = "open tpo_rule_select_dialog formulatype=checkrule cellid=500 model=9 row=0";

    @Test
    void listsTheModelsGeneralRulesAndTheCellsOwnOnes() {
        // 8003 is bound to another cell, 8004 belongs to another model
        HostRun host = new HostRun().data("formulas.json").run(OPEN);
        // billlistap is hidden in this picker.
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("billlistap"));
        assertEquals("[8001, 8002, 8005, 8006, 8007]", host.runtime().listRows(host.view()).stream().map(r -> r.getPkValue())
                .collect(Collectors.toList()).toString());
        host.run("ok");
        // ok without a selected row is refused with a tip.
        assertEquals("没有选中行。", host.messages("tip").get(0));
        host.run("select 8002", "ok");
        String returned = host.messages("returned").get(0);
        // The answer carries okreturn and the selected row's primary key.
        assertTrue(returned.contains("\"okreturn\":true") && returned.contains("\"selectedRow\":8002"), returned);
    }

    @Test
    void cancelClosesThePickerAndLeavesTheRule() {
        HostRun host = new HostRun().data("formulas.json").run("open tpo_formula_config templatenum=T100 templateid=100 cellkey=R1#C1 model=9",
                "tab tabap check", "focus check_entryentity 0", "f7 checkrule", "click btncancel");
        assertEquals("tpo_formula_config", host.view().getMeta().formId);
        // Row 0 still holds 8001 after the cancel.
        assertEquals(8001L, ((DynamicObject) host.view().getModel().getValue("checkrule", 0)).getPkValue());
    }

    @Test
    void aNewRuleOrAHyperlinkedOneIsAnsweredToTheOpener() {
        HostRun host = new HostRun().data("formulas.json").run(OPEN, "click newrule");
        // A new-rule click answers only the formula type and newrule, here the string "true"
        // rather than a boolean.
        assertEquals("{\"formulatype\":\"checkrule\",\"newrule\":\"true\"}", host.messages("returned").get(0));
        // A second picker opens on the same host, so its answer is the second returned message.
        host.run(OPEN, "link number 1");
        String returned = host.messages("returned").get(1);
        // The edit answer carries editrule and id 8002 of hyperlinked row 1.
        assertTrue(returned.contains("\"editrule\":true") && returned.contains("\"selectedRow\":8002"), returned);
    }
}
