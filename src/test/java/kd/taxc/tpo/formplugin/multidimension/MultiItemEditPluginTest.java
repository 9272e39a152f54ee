/*
 * Checks two flows on report item 502 from sheets.json. The first pushes the item's dimensions
 * onto a chosen column member and reads the stored members back through BusinessDataServiceHelper.
 * The second counts the sync questions raised across two saves of changed dimensions.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 4-J7: a report item's dimensions pushed onto its column member; the prompt after a save. */
class MultiItemEditPluginTest {

    @Test
    void appendUpdateWidensTheChosenColumnMember() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_report_item pk=502", "click appendupdateitem",
                "focus entryentitycol 0", "ok");
        assertEquals("行维列维同步维度成功。", host.messages("success").get(0));
        assertEquals("20", BusinessDataServiceHelper.loadSingle(402L, "tpo_col_member").getDynamicObjectCollection("dimensionentry")
                .get(0).getDynamicObjectCollection("dimensionsubentry").get(0).getString("memberid"));
        // Row member 302 was never chosen, so its dimension entries stay empty.
        assertTrue(BusinessDataServiceHelper.loadSingle(302L, "tpo_row_member").getDynamicObjectCollection("dimensionentry").isEmpty());
    }

    @Test
    void savingChangedDimensionsAsksOnceToSync() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_report_item pk=502", "focus dimensionentry 0",
                "set dimensionmember 增值税", "op save", "answer no", "op save");
        // After a no answer, the second save raises no new prompt, so exactly one confirm is
        // recorded.
        assertEquals(1, host.messages("confirm").size());
        assertEquals("当前维度及维度成员变更，是否向绑定的行维&列维批量同步？ ", host.messages("confirm").get(0));
    }
}
