/*
 * Checks the common dimension member list and member bill over dimensions.json and
 * dimensions2.json. Selecting a group node narrows the list and keeps the node id in the page
 * cache, and the root clears it again. A member opened from a group shows the group's taxation
 * system and taxes. A new member bill opened with no group closes at once with a tip.
 */
package kd.taxc.tpo.formplugin.commondimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 5-J10: common dimension members browsed by group, and a member's tax texts taken from its group. */
class CommonDimensionMemberPluginTest {

    private static HostRun list() {
        // Both data sets are needed, because the members and groups are read from both.
        return new HostRun().data("dimensions.json").data("dimensions2.json").run("open tpo_co_dimension_member_list");
    }

    @Test
    void aGroupNodeNarrowsTheListAndItsMemberShowsTheGroupsTaxes() {
        HostRun host = list().run("node treeview 51");
        assertEquals(1, host.runtime().listRows(host.view()).size());
        // The selected group is kept in the page cache under nodeid.
        assertEquals("51", host.view().getPageCache().get("nodeid"));
        // Node 0 is the root: all three members are listed and nodeid is removed.
        host.run("node treeview 0");
        assertEquals(3, host.runtime().listRows(host.view()).size());
        assertNull(host.view().getPageCache().get("nodeid"));
        // The group is selected again so that the bill opened by link number 0 belongs to group
        // 51.
        host.run("node treeview 51", "link number 0");
        assertEquals("中国税制", host.view().getModel().getValue("taxationsys"));
        String taxes = (String) host.view().getModel().getValue("taxcategory");
        // The taxes are joined by 、 in no fixed order, so either order passes.
        assertTrue("企业所得税、增值税".equals(taxes) || "增值税、企业所得税".equals(taxes), taxes);
    }

    @Test
    void aGroupWithoutTaxesLeavesTheTextsAndANewMemberWithoutGroupCloses() {
        // Group 50 has no taxes, so taxationsys is left as an empty string.
        HostRun host = list().run("node treeview 50", "link number 0");
        assertEquals("", host.view().getModel().getValue("taxationsys"));
        host.run("close");
        FormView listView = host.view();
        // An ADDNEW member bill is opened by hand from the list with no group passed, which makes
        // the bill close at once and show a tip.
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId("tpo_co_dimension_member");
        bill.setStatus(OperationStatus.ADDNEW);
        FormView member = host.runtime().open(bill, listView);
        assertTrue(member.isClosed());
        assertEquals("请先选择维度类型。", host.messages("tip").get(0));
    }
}
