/*
 * Saves VAT rate tables and pre-levy rates from HostRun scripts against taxrate.json and checks
 * when the general flag is refused. table() fills one bill and saves it in a fresh host, so it can
 * only clash with the fixture's rows. Together the cases pin down the overlap rule: an open end
 * ("null") reaches on without limit, a range that wraps another clashes, and a range ending on
 * 2019-03-31 passes while one ending on 2019-04-01 clashes, so an end on the open table's start
 * day counts as overlap.
 */
package kd.taxc.tpo.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 6-J3: general rate tables and general pre-levy rates may not overlap in time. */
class GeneralDateRangeSaveValidatorTest {

    private static HostRun table(String start, String end, String general) {
        return new HostRun().data("taxrate.json").run("open tpo_tcvat_taxrate", "set number T2", "set name 新表",
                "set taxpayertype ybnsr", "set general " + general, "set startdate " + start, "set enddate " + end, "op save");
    }

    @Test
    void anOverlappingGeneralTableIsRefused() {
        // The refused bill must not be stored, which is checked by looking up its pk afterwards.
        HostRun host = table("2024-01-01", "null", "true");
        assertEquals("已存在通用税目及税率(编码：A,名称：通用税率表),请先关闭开关!", host.messages("error").get(0));
        assertFalse(QueryServiceHelper.exists("tpo_tcvat_taxrate", host.view().getModel().getDataEntity().getPkValue()));
    }

    @Test
    void rangesEndingBeforeTheOpenOneStartsOrNonGeneralTablesPass() {
        assertTrue(table("2018-01-01", "2019-03-31", "true").messages("error").isEmpty());
        // A table that is not general skips the check even over the same dates.
        assertTrue(table("2024-01-01", "null", "false").messages("error").isEmpty());
    }

    @Test
    void aClosedRangeClashesWhenItsEndReachesTheOpenStart() {
        assertEquals(1, table("2018-01-01", "2019-04-01", "true").messages("error").size());
    }

    @Test
    void aClosedRangeAroundAnotherClosedOneClashes() {
        // Both bills are saved in one host, so T3, whose dates wrap T2's, meets the T2 just saved,
        // and the error names T2.
        HostRun host = new HostRun().data("taxrate.json");
        for (String[] t : new String[][]{{"T2", "2020-03-01", "2020-06-30"}, {"T3", "2020-01-01", "2020-12-31"}}) {
            host.run("open tpo_tcvat_taxrate", "set number " + t[0], "set name 新表" + t[0], "set taxpayertype xgmnsr",
                    "set general true", "set startdate " + t[1], "set enddate " + t[2], "op save");
        }
        assertEquals("已存在通用税目及税率(编码：T2,名称：新表T2),请先关闭开关!", host.messages("error").get(0));
    }

    @Test
    void anOverlappingGeneralPreRateIsRefused() {
        // Pre-levy rates follow the same rule with their own message, and P1 is expected to be the
        // fixture's general rate.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_tcvat_prerate", "set number P2", "set name 新预征率",
                "set general true", "set startdate 2024-01-01", "op save");
        assertEquals("已存在通用预征率(编码：P1,名称：通用预征率),请先取消通用!", host.messages("error").get(0));
    }
}
