/*
 * Checks the transaction type definition list over taxrate.json. New on the tree root is refused
 * with an error and the list stays open, while New under node 9601 opens the tpo_bizdef bill.
 * Opened with dataSourceFilter=true, the list shows a single row and the tree holds a single
 * group.
 */
package kd.taxc.tpo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 6-J9: transaction type definitions by group: no New on the root, a data-source view of one group. */
class BizDefListPluginTest {

    @Test
    void newIsRefusedOnTheRootAndOpensTheBillUnderAGroup() {
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_bizdef_list", "op new");
        assertEquals("根节点不能新增数据", host.messages("error").get(0));
        // The error alone is not enough: the current form must still be the list and not a bill.
        assertEquals("tpo_bizdef_list", host.view().getMeta().formId);
        host.run("node treeview 9601", "op new");
        assertEquals("tpo_bizdef", host.view().getMeta().formId);
    }

    @Test
    void asADataSourceOnlyTheInputInvoiceGroupShows() {
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_bizdef_list dataSourceFilter=true");
        assertEquals(1, host.runtime().listRows(host.view()).size());
        assertEquals("BD1", host.runtime().listRows(host.view()).get(0).getString("number"));
        // The tree holds two nodes, and subtracting one leaves the single group that stays shown
        // beside the root.
        assertEquals(1, ((kd.bos.form.control.TreeView) host.view().getControl("treeview")).getNodes().size() - 1);
    }
}
