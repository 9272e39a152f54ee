/*
 * Checks the dimension rows of a tpo_multi_template over dimensions.json. A template has five
 * rows, and rows after the country row need the country filled first. Each pick stores the member
 * ids in the row's dimensionsubentry. Picking a new country clears the rows that depend on it, and
 * a save with empty members is refused.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 5-J1: a template's dimension set picked through the member look-up and saved. */
class DimensionMemberEditPluginTest {

    @Test
    void picksMembersInDependencyOrderAndSaves() {
        HostRun host = new HostRun().data("dimensions.json").run("open tpo_multi_template", "set number T1",
                "focus dimensionentry 1", "click dimensionmember");
        // Row 1 refuses its look-up until row 0, the country, is filled.
        assertEquals("请先填写国家和地区。", host.messages("error").get(0));
        // Each row is filled in turn: ids 1, 10, 20, 40 and 30 go to rows 0 to 4 in that order,
        // then the bill is saved.
        host.run("focus dimensionentry 0", "click dimensionmember", "select 1", "ok",
                "focus dimensionentry 1", "click dimensionmember", "select 10", "ok",
                "focus dimensionentry 2", "click dimensionmember", "select 20", "ok",
                "focus dimensionentry 3", "click dimensionmember", "select 40", "ok",
                "focus dimensionentry 4", "click dimensionmember", "select 30", "ok",
                "op save");
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("dimensionentry");
        assertEquals("中国", rows.get(0).getString("dimensionmember"));
        assertEquals("增值税", rows.get(2).getString("dimensionmember"));
        // The picked id is stored in the row's dimensionsubentry and read back as text.
        DynamicObject subRow = rows.get(2).getDynamicObjectCollection("dimensionsubentry").get(0);
        assertEquals("20", subRow.getString("memberid"));
        // A key above zero shows the save was written.
        assertTrue(host.view().getModel().getDataEntity().getLong("id") > 0);
    }

    @Test
    void reselectingTheCountryClearsTheRowsThatDependOnIt() {
        // Row 0 is changed from member 1 to member 2 after row 1 was filled.
        HostRun host = new HostRun().data("dimensions.json").run("open tpo_multi_template",
                "focus dimensionentry 0", "click dimensionmember", "select 1", "ok",
                "focus dimensionentry 1", "click dimensionmember", "select 10", "ok",
                "focus dimensionentry 0", "click dimensionmember", "select 2", "ok");
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("dimensionentry");
        // Row 1 loses both its member name and its sub-rows.
        assertNull(rows.get(1).get("dimensionmember"));
        assertTrue(rows.get(1).getDynamicObjectCollection("dimensionsubentry").isEmpty());
    }

    @Test
    void emptyMembersStopTheSave() {
        // A new template with no members cannot be saved.
        HostRun host = new HostRun().data("dimensions.json").run("open tpo_multi_template", "op save");
        assertEquals("维度成员不允许为空。", host.messages("error").get(0));
        // The refused save wrote nothing under the bill's key.
        assertFalse(QueryServiceHelper.exists("tpo_multi_template", host.view().getModel().getDataEntity().getPkValue()));
    }

    @Test
    void aClearedUpperTypeKeepsItsRowAndTheLowerPickLandsOnItsOwnRow() {
        // Row 0's dimension type is cleared after rows 0 and 1 were filled, and then row 2 is
        // picked.
        HostRun host = new HostRun().data("dimensions.json").run("open tpo_multi_template",
                "focus dimensionentry 0", "click dimensionmember", "select 1", "ok",
                "focus dimensionentry 1", "click dimensionmember", "select 10", "ok", "set dimensiontype null 0",
                "focus dimensionentry 2", "click dimensionmember", "select 20", "ok");
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("dimensionentry");
        // The cleared row is not removed, so all five rows remain.
        assertEquals(5, rows.size());
        assertEquals("20", rows.get(2).getDynamicObjectCollection("dimensionsubentry").get(0).getString("memberid"));
        // Member 20 goes into the sub-rows of row 2 only, and row 3 stays empty.
        assertTrue(rows.get(3).getDynamicObjectCollection("dimensionsubentry").isEmpty());
    }
}
