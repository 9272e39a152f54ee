/*
 * Checks the table-and-field picker. A table is chosen from the type tree, limited by the orgs
 * parameter, and then one of its listed fields is chosen. OK returns both ids as JSON in the
 * output. When something is missing, OK stops with a prompt instead.
 */
package kd.taxc.tpo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 6-J12: a data-source table picked from the type tree, then one of its amount fields. */
class TableTreePluginTest {

    @Test
    void theTableShowsOnlyAmountFieldsAndReturnsTheChosenOne() {
        // orgs=100 limits the tables; selecting tree node 5001 lists its fields, and only one
        // field row appears.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_table_tree orgs=100", "node treeviewap 5001");
        assertEquals(1, host.runtime().listRows(host.view()).size());
        host.run("click ok");
        // OK with no field row selected stops with a prompt and returns nothing.
        assertEquals("请选择字段", host.messages("message").get(0).trim());
        host.run("select 50011", "click ok");
        // Both ids come back as strings.
        assertTrue(host.output().contains("returned: {\"tableid\":\"5001\",\"fieldid\":\"50011\"}"));
    }

    @Test
    void aPassedTableAndFieldArePreselected() {
        // The tableid and fieldid passed on opening count as selected, so OK returns them with no
        // pick.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_table_tree tableid=5001 fieldid=50011", "click ok");
        assertTrue(host.output().contains("returned: {\"tableid\":\"5001\",\"fieldid\":\"50011\"}"));
    }

    @Test
    void withNoTableOfTheOrgsOkAsksForATable() {
        // Org 200 has no table, so OK stops at the table prompt before any field is checked.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_table_tree orgs=200", "click ok");
        assertEquals("请选择表", host.messages("message").get(0).trim());
    }
}
