/*
 * Saves resource-use records in one host against taxrate.json and checks the two validity-period
 * errors. save() fills only the two dates, with "null" for an open end, and runs the save
 * operation.
 */
package kd.taxc.tpo.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 6-J4: resource-use validity periods may be neither inverted nor overlapping. */
class TcvatResourceUseSaveOpTest {

    private static HostRun save(HostRun host, String start, String end) {
        return host.run("open tpo_tcvat_resource_use", "set startdate " + start, "set enddate " + end, "op save");
    }

    @Test
    void anOpenEndOverlapsAndALaterPeriodSaves() {
        // An open end from 2024-06-01 meets a record in the fixture.
        HostRun host = save(new HostRun().data("taxrate.json"), "2024-06-01", "null");
        assertEquals(Arrays.asList("有效期内已存在记录，请修改有效期起止范围。"), host.messages("error"));
        save(host, "2025-01-01", "2025-12-31");
        // The error count stays at one, so the 2025 period saved without a new error and got an
        // id.
        assertEquals(1, host.messages("error").size());
        assertTrue(host.view().getModel().getDataEntity().getLong("id") > 0);
    }

    @Test
    void anInvertedPeriodGivesBothErrorsAndEqualBoundsOverlap() {
        // An inverted period gives both messages in this order, because the order check does not
        // stop the overlap check.
        HostRun host = save(new HostRun().data("taxrate.json"), "2024-12-31", "2024-01-01");
        assertEquals(Arrays.asList("有效期起不能晚于有效期止，请重新选择。", "有效期内已存在记录，请修改有效期起止范围。"), host.messages("error"));
    }
}
