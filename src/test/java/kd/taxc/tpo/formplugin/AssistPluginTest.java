/*
 * Drives the assist-item list and bill through HostRun scripts over taxrate.json, then checks what
 * the plugin leaves in the model, in the saved entity and in the output. newItem opens the list
 * for tax type fjs, picks tree node 9701 and starts a new bill with number FJ1. It adds two entry
 * rows: row 0 gets only a start date and row 1 gets only an end date. Each test continues that
 * script, so indexes 0 and 1 always mean those two rows.
 */
package kd.taxc.tpo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tpo.HostRun;

/** Job 6-J7: surcharge items under a type tree, with a condition per row and open end dates. */
class AssistPluginTest {

    private static HostRun newItem() {
        return new HostRun().data("taxrate.json").run("open tpo_tcvat_assist_list taxtype=fjs", "node treeview 9701", "op new",
                "set number FJ1", "newrow entryentity", "set startdate 2024-01-01", "newrow entryentity", "set enddate 2025-12-31");
    }

    @Test
    void aNewItemTakesTheTypeAndSavesWithAConditionAndAnOpenEnd() {
        // link setting 0 opens the condition dialog of row 0, the filter command sets one
        // taxpayer-type condition, and btnok hands it back before the save runs.
        HostRun host = newItem().run("link setting 0", "filter filtergridap taxpayertype 17 ybnsr", "click btnok", "click bar_save");
        DynamicObject item = host.view().getModel().getDataEntity();
        assertEquals("城建税", item.getString("classtype"));
        assertEquals("fjs", item.getString("taxtype"));
        DynamicObjectCollection rows = item.getDynamicObjectCollection("entryentity");
        assertEquals("纳税人类型 等于 ybnsr", rows.get(0).getString("filterwhere"));
        // Row 0 was given no end date, so the 2999-12-31 value is what the save fills in; row 1
        // keeps the date it was given.
        assertEquals("2999-12-31 00:00:00", rows.get(0).getString("enddate"));
        assertEquals("2025-12-31 00:00:00", rows.get(1).getString("enddate"));
        assertTrue(item.getLong("id") > 0);
    }

    @Test
    void theStoredConditionIsShownAgainAndACancelledDialogChangesNothing() {
        // A condition is set on row 0, then the dialog of row 1 is opened and closed without OK,
        // then the dialog of row 0 is opened again, so the current view at the end is the dialog
        // of row 0.
        HostRun host = newItem().run("link setting 0", "filter filtergridap taxpayertype 17 ybnsr", "click btnok",
                "link setting 1", "close", "link setting 0");
        assertTrue(host.output().contains("\"filterJson\":\"{\\\"filterRow\\\":[{"));
        // The dialog's parent page id leads back to the bill, where row 1 must still have an empty
        // wherejson after its dialog was closed.
        assertEquals("", host.runtime().view(host.view().getFormShowParameter().getParentPageId())
                .getModel().getEntryRowEntity("entryentity", 1).getString("wherejson"));
    }

    @Test
    void theQygmhfGroupFiltersTheRefundEntity() {
        // Setting group 9702 on the bill changes the entityNumber custom parameter that the
        // condition dialog receives.
        HostRun host = newItem().run("set group 9702", "link setting 0");
        assertEquals("tcvat_tax_refund_manage_a", host.view().getFormShowParameter().getCustomParam("entityNumber"));
    }

    @Test
    void aNewTypeDetailTakesTheTaxTypeHidden() {
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_tcvat_assist_list taxtype=fjs", "op newtype");
        assertEquals("fjs", host.view().getModel().getValue("taxtype"));
        // taxtype is filled from the list's own parameter and hidden, so its visible state is
        // false.
        assertFalse(host.view().getVisibleStates().get("taxtype"));
    }
}
