/*
 * Checks the key tax-source bill and its list. The parent look-up only accepts items of the chosen
 * type, and changing the type clears the parent. New under a tree node takes that node as parent
 * and copies its type. A save with a parent of another type is stopped before anything is stored.
 */
package kd.taxc.tpo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 6-J11: key tax-source items: a parent of the same type, valid today. */
class KeySrcPluginTest {

    @Test
    void theParentPickerOffersValidItemsOfTheTypeAndChangingTheTypeClearsIt() {
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_keytaxsrc", "set number C1", "set type A");
        // f7 fails when the id is not offered; with type A, both 9803 and 9802 are refused, while
        // 9801 is accepted on the next step.
        assertTrue(host.fails("f7 parent 9803").contains("is not in the look-up list"));
        assertTrue(host.fails("f7 parent 9802").contains("is not in the look-up list"));
        // Changing the type after a parent was picked empties the parent field.
        host.run("f7 parent 9801", "set type B");
        assertNull(host.view().getModel().getValue("parent"));
    }

    @Test
    void aNewItemUnderATreeNodeKeepsThatParentAndTakesItsType() {
        // With node 9802 selected, New carries that node into the bill as parent and copies its
        // type, B.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_keytaxsrc_list", "node treeview 9802", "op new");
        assertEquals("B", host.view().getModel().getValue("type"));
        assertEquals(9802L, ((DynamicObject) host.view().getModel().getValue("parent")).getLong("id"));
    }

    @Test
    void aParentOfAnotherTypeStopsTheSave() {
        // set bypasses the look-up, so a parent of type B reaches the save on a bill of type A.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_keytaxsrc", "set number C1", "set type A",
                "set parent 9802", "op save");
        assertEquals("子报表项目需与上级同一类型。", host.messages("error").get(0));
        // The save stopped before writing, so the bill's key is not found in tpo_keytaxsrc.
        assertFalse(QueryServiceHelper.exists("tpo_keytaxsrc", host.view().getModel().getDataEntity().getPkValue()));
    }
}
