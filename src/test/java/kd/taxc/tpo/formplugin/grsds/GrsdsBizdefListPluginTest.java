/*
 * Checks the IIT custom item list: New on the root node is refused with an error, and New under
 * node 9622 opens the tpo_tiit_bizdef_entry bill.
 */
package kd.taxc.tpo.formplugin.grsds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 6-J10: IIT custom items: New is refused on the root node only. */
class GrsdsBizdefListPluginTest {

    @Test
    void newIsRefusedOnTheRootAndAllowedUnderAnItem() {
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_tiit_bizdef", "op new");
        assertEquals("根节点不能新增数据。", host.messages("error").get(0));
        host.run("node treeview 9622", "op new");
        // The current form after New under a node is the entry bill and not the list.
        assertEquals("tpo_tiit_bizdef_entry", host.view().getMeta().formId);
    }
}
