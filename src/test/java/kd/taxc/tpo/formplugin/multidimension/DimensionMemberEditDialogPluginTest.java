/*
 * Checks the dimension dialog of one formula rule. The rows are rebuilt from the
 * dimensionMemberIdMap passed on opening, members are picked through the look-up of the focused
 * row, and btnok returns JSON with the rule id and index. A row with no members stops OK.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 5-J3: the dimension dialog of one formula rule. */
class DimensionMemberEditDialogPluginTest {

    /**
     * ruleId and index come back as formula and index, and the map names one bd_country dimension
     * with member 1.
     */
    private static final String OPEN = "open tpo_formula_wdpz ruleId=1001 index=0 dimensionMemberIdMap="
            + "{'dimensionVoList':[{'dimensionType':'bd_country','dimensionMember':[1]}]}";

    @Test
    void rebuildsTheRowsFromTheMapAndReturnsThePickedMembers() {
        HostRun host = new HostRun().data("dimensions.json").run(OPEN);
        // Member 1 of the map is shown by name on row 0.
        assertEquals("中国", host.view().getModel().getEntryEntity("dimensionentry").get(0).getString("dimensionmember"));
        // Picks members 1 and 2 for row 0 through its look-up.
        host.run("focus dimensionentry 0", "click dimensionmember", "select 1 2", "ok");
        FormView dialog = host.view();
        host.run("click btnok");
        // The names of the picked members are joined by commas into dimensionDesc, and the whole
        // string must match, including key order.
        assertEquals("{\"dimensionVoList\":[{\"dimensionDesc\":\"中国,新加坡\",\"dimensionMember\":[1,2],"
                + "\"dimensionType\":\"bd_country\"}],\"formula\":1001,\"index\":0}", dialog.getReturnData());
        assertTrue(dialog.isClosed());
    }

    @Test
    void aRowWithoutMembersStopsOk() {
        // Row 0's member is cleared before OK, so an error is shown and the dialog stays the
        // current form.
        HostRun host = new HostRun().data("dimensions.json").run(OPEN, "set dimensionmember null 0", "op btnok");
        assertEquals("维度成员不允许为空。", host.messages("error").get(0));
        assertEquals("tpo_formula_wdpz", host.view().getMeta().formId);
    }
}
