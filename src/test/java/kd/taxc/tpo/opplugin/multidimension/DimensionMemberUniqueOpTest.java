package kd.taxc.tpo.opplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 5-J11: a template whose dimensions meet another's over overlapping dates is refused. */
class DimensionMemberUniqueOpTest {

    private static HostRun template(HostRun host, String number, String start, String end, String type, String taxCategory) {
        host.run("open tpo_multi_template", "set number " + number, "set name " + number, "set status C",
                "set enable 1", "set startdate " + start, "set enddate " + end, "set templatetype " + type);
        String[] members = {"1", "10", taxCategory, "40", "30"};
        for (int row = 0; row < members.length; row++) {
            host.run("focus dimensionentry " + row, "click dimensionmember", "select " + members[row], "ok");
        }
        return host.run("op save");
    }

    @Test
    void intersectingDimensionsOverOverlappingDatesAreRefused() {
        HostRun host = template(new HostRun().data("dimensions.json"), "T1", "2024-01-01", "2024-12-31", "5", "20");
        template(host, "T2", "2024-07-01", "null", "5", "20");
        assertEquals("T2和T1的维度配置存在交集。", host.messages("error").get(0));
        assertEquals(0L, host.view().getModel().getDataEntity().getLong("id"));
    }

    @Test
    void otherDatesOrTypesPass() {
        HostRun host = template(new HostRun().data("dimensions.json"), "T1", "2024-01-01", "2024-12-31", "5", "20");
        template(host, "T2", "2025-01-01", "null", "5", "20");
        template(host, "T3", "2024-01-01", "null", "6", "20");
        assertTrue(host.messages("error").isEmpty());
    }
}
