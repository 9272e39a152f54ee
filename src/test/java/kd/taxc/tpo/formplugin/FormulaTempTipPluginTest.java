/*
 * Builds cell references in the formula helper dialog by picking a node in rowtree and a node in
 * columntree, then pressing formulaadd, which appends the reference to largetextfield. The formula
 * type passed on opening decides the reference shape. Each add appends to the text, so picks build
 * up in order.
 */
package kd.taxc.tpo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 2-J6: cell references built from a table's row and field trees. */
class FormulaTempTipPluginTest {

    /**
     * The line ends at formulatype= so each test appends its own type.
     */
    private static final String OPEN = "open tpo_formula_temp_tip entityid=tpo_demo_table templateType=T1 formulatype=";

    @Test
    void buildsTheSameReferenceWhicheverWayTheTreesStand() {
        // After button_change the two trees swap roles, so the second pick takes the table from
        // columntree and the field from rowtree, yet it yields the same reference shape as the
        // first pick.
        HostRun host = new HostRun().data("formulas.json").run(OPEN + "2", "node rowtree tpo_demo_table#1",
                "node columntree amt", "click formulaadd", "click button_change", "node columntree tpo_demo_table#2",
                "node rowtree rate", "click formulaadd");
        assertEquals("{F[{Q[tpo_demo_table#1#amt]}]}{F[{Q[tpo_demo_table#2#rate]}]}", host.view().getModel().getValue("largetextfield"));
        host.run("click btn_submit");
        // btn_submit returns the whole text as a JSON object keyed by largetextfield.
        assertEquals("{\"largetextfield\":\"{F[{Q[tpo_demo_table#1#amt]}]}{F[{Q[tpo_demo_table#2#rate]}]}\"}", host.messages("returned").get(0));
    }

    @Test
    void anotherFormulaTypeGivesAFieldKey() {
        HostRun host = new HostRun().data("formulas.json").run(OPEN + "1", "node rowtree tpo_demo_table#1",
                "node columntree amt", "click formulaadd");
        // Type 1 joins table, row and field with underscores (the # becomes _) inside double
        // braces.
        assertEquals("{{tpo_demo_table_1_amt}}", host.view().getModel().getValue("largetextfield"));
    }
}
