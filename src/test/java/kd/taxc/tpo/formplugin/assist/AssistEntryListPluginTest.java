/*
 * Checks the assist entry list opened for one declaration cell. cellId gives entity, entry and
 * field joined by #, and a known entity sets the caption and hides that cell's unused columns.
 * fieldNameMap renames columns, which shows up in the output. An unknown entity changes nothing.
 */
package kd.taxc.tpo.formplugin.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 6-J8: the assist list of one declaration cell, titled and trimmed for that cell. */
class AssistEntryListPluginTest {

    @Test
    void theCellNamesTheCaptionHidesItsUnusedFieldsAndRenamesColumns() {
        // fieldNameMap maps a column key to the label it should show.
        HostRun host = new HostRun().run("open tpo_tcvat_assist_entrylist cellId=tcvat_rule_jjdj#entryentity#jjdj"
                + " fieldNameMap={'startdate':'生效日期'}");
        assertEquals("加计抵减项目", host.view().getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("policy"));
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("filterwhere"));
        // A renamed column is not hidden: its visible state is never set, so it reads null, not
        // true.
        assertNull(host.view().getVisibleStates().get("startdate"));
        // A renamed column is printed as key(label) in the output.
        assertTrue(host.output().contains("startdate(生效日期)"));
    }

    @Test
    void anUnknownEntityHidesNothingAndKeepsTheCaption() {
        // This entity has no setup, so no visible state or caption is set.
        HostRun host = new HostRun().run("open tpo_tcvat_assist_entrylist cellId=tcvat_rule_other#entryentity#x");
        assertTrue(host.view().getVisibleStates().isEmpty());
        assertNull(host.view().getFormShowParameter().getCaption());
    }
}
