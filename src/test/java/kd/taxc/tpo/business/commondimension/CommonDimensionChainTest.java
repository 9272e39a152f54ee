/*
 * Drives the multi-dimension template form through text commands to check that dimension entry
 * rows are filled in order. Each member picker is limited by the member chosen in the row above
 * it.
 */
package kd.taxc.tpo.business.commondimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tpo.HostRun;

/** Job 5-J2: parents before children, pickers narrowed to the chosen parents, children cleared on change. */
class CommonDimensionChainTest {

    /**
     * Each test starts from a fresh host with both dimension data files loaded and the template
     * form open.
     */
    private static HostRun template() {
        return new HostRun().data("dimensions.json").data("dimensions2.json").run("open tpo_multi_template");
    }

    @Test
    void pickersFollowTheChosenParentsAndAChangeClearsTheChain() {
        HostRun host = template().run("focus dimensionentry 0", "click dimensionmember", "select 1", "ok",
                "focus dimensionentry 1", "click dimensionmember");
        // With member 1 in row 0, row 1's picker must not list 11; likewise row 2's picker must
        // not list 22 after choosing 10.
        assertTrue(host.fails("select 11").contains("the list shows no row 11"));
        host.run("select 10", "ok", "focus dimensionentry 2", "click dimensionmember");
        assertTrue(host.fails("select 22").contains("the list shows no row 22"));
        host.run("select 20", "ok", "focus dimensionentry 0", "click dimensionmember", "select 2", "ok");
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("dimensionentry");
        // Changing row 0 to member 2 must clear row 2's member and its subentries.
        assertNull(rows.get(2).get("dimensionmember"));
        assertTrue(rows.get(2).getDynamicObjectCollection("dimensionsubentry").isEmpty());
    }

    @Test
    void aChildWithoutItsParentIsRefusedAndDisabledMembersAreNotOffered() {
        HostRun host = template().run("focus dimensionentry 2", "click dimensionmember");
        assertEquals("请先填写税收制度。", host.messages("error").get(0));
        // No picker opens: the current view is still the template form.
        assertEquals("tpo_multi_template", host.view().getMeta().formId);
        host.run("focus dimensionentry 3", "click dimensionmember");
        assertTrue(host.fails("select 41").contains("the list shows no row 41"));
    }
}
