/*
 * Tests the preferential-project form tpo_taxdeduction and the period check it runs on save.
 * project() opens the form from articles.json, sets type A and template T1, fills in a start and
 * an end, and adds one subtable row. The literal "null" end leaves the period open. Each test then
 * drives the row's condition dialog, the close prompt or the save on top of that setup.
 */
package kd.taxc.tpo.formplugin.qysds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Jobs 7-2 (the preferential-project form) and 7-3 (its save check). */
class DiscountProjPluginTest {

    private static HostRun project(String start, String end) {
        return new HostRun().data("articles.json").run("open tpo_taxdeduction", "set type A", "set template T1",
                "set start " + start, "set end " + end, "newrow subtable");
    }

    @Test
    void aRowTakesItsConditionFromTheDialogAndShowsItAgain() {
        HostRun host = project("2024-07-01", "null").run("link setting 0",
                "filter filtergridap taxpayertype 17 ybnsr", "ok");
        DynamicObject row = host.view().getModel().getEntryRowEntity("subtable", 0);
        assertEquals("纳税人类型 等于 ybnsr", row.getString("description"));
        host.run("link setting 0");
        FilterGrid grid = host.view().getControl("filtergridap");
        // Reopening the dialog loads the stored condition back into the grid, so its first filter
        // row is taxpayertype again.
        assertEquals("taxpayertype", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        host.run("click btncancel");
        // Cancelling the reopened dialog leaves the description that was set earlier.
        assertEquals("纳税人类型 等于 ybnsr", host.view().getModel().getEntryRowEntity("subtable", 0).getString("description"));
    }

    @Test
    void closingWithChangesAsksFirst() {
        HostRun host = project("2024-07-01", "null").run("close");
        assertTrue(host.messages("confirm").get(0).startsWith("检测到您有更改内容"));
        // Cancel on the prompt keeps the form open; answering yes afterwards gives one stored
        // record.
        host.run("answer cancel", "close");
        assertFalse(host.view().isClosed());
        host.run("answer yes");
        assertEquals(1, QueryServiceHelper.query("tpo_taxdeduction", "id", null).size());

        // After a second form is closed with the no answer, the query returns two records.
        host = project("2024-07-01", "null").run("close", "answer no");
        assertEquals(2, QueryServiceHelper.query("tpo_taxdeduction", "id", null).size());
    }

    @Test
    void savingStampsTheRowsWithThePeriod() {
        HostRun host = project("2024-07-01", "null").run("op save");
        DynamicObject row = host.view().getModel().getEntryRowEntity("subtable", 0);
        // Save stamps status C plus copies of the template, type and start onto each row; the open
        // end stays null in endcopy.
        assertEquals("C", row.getString("statuscopy"));
        assertEquals("T1", row.getString("templatecopy"));
        assertEquals("A", row.getString("typecopy"));
        // %tF prints the date as year-month-day, so only the day is compared.
        assertEquals("2024-07-01", String.format("%tF", row.getDate("startcopy")));
        assertNull(row.get("endcopy"));
    }

    @Test
    void anOverlappingOrReversedPeriodIsRefused() {
        // An earlier start with an open end overlaps a period already taken and is refused. A
        // start after its end is refused as reversed, while a closed period wholly before the
        // others saves with no error.
        HostRun host = project("2024-05-01", "null").run("op save");
        assertEquals("模板生效时间段已经有模板，请修改有效期起、止日期.", host.messages("error").get(0));
        host = project("2024-05-01", "2024-04-01").run("op save");
        assertEquals("模板生效开始时间不能晚于结束时间.", host.messages("error").get(0));
        host = project("2023-01-01", "2023-12-31").run("op save");
        assertTrue(host.messages("error").isEmpty());
    }
}
