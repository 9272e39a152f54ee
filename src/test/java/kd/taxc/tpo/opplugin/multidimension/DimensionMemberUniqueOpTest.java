/*
 * Builds multi-dimension templates through the form, or through a JSON import, against
 * dimensions.json, and checks that templates of the same type whose dimension members meet over
 * overlapping dates are refused. template() fills the header, then for each of five dimension rows
 * focuses the row, opens the member picker, selects one member and confirms. Only the third
 * member, taxCategory, varies between calls.
 */
package kd.taxc.tpo.opplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 5-J11: a template whose dimensions meet another's over overlapping dates is refused. */
class DimensionMemberUniqueOpTest {

    private static HostRun template(HostRun host, String number, String start, String end, String type, String taxCategory) {
        host.run("open tpo_multi_template", "set number " + number, "set name " + number, "set status C",
                "set enable 1", "set startdate " + start, "set enddate " + end, "set templatetype " + type);
        // These are the member ids for dimension rows 0 to 4 in order; the third row's member
        // comes from the caller.
        String[] members = {"1", "10", taxCategory, "40", "30"};
        for (int row = 0; row < members.length; row++) {
            host.run("focus dimensionentry " + row, "click dimensionmember", "select " + members[row], "ok");
        }
        return host.run("op save");
    }

    @Test
    void intersectingDimensionsOverOverlappingDatesAreRefused() {
        HostRun host = template(new HostRun().data("dimensions.json"), "T1", "2024-01-01", "2024-12-31", "5", "20");
        // T2 starts on 2024-07-01, inside T1's 2024 range, with the same members and type, so it
        // is refused and not stored.
        template(host, "T2", "2024-07-01", "null", "5", "20");
        assertEquals("T2和T1的维度配置存在交集。", host.messages("error").get(0));
        assertFalse(QueryServiceHelper.exists("tpo_multi_template", host.view().getModel().getDataEntity().getPkValue()));
    }

    @Test
    void twoNewTemplatesOfOneImportThatClashAreBothRefused() throws java.io.IOException {
        // The bill is written with single quotes for readability, and they become double quotes
        // before the file is written; %<s reuses the number as the name.
        String bill = "{'number':'%s','name':'%<s','enable':'1','status':'C','templatetype':'5','startdate':'2024-01-01',"
                + "'dimensionentry':[{'dimensiontype':103,'dimensionsubentry':[{'memberid':'20'}]}]}";
        java.nio.file.Path file = java.nio.file.Files.createTempFile("templates", ".json");
        // Four records are written: N1 and N2 clash with each other, JT34 has type 6 and JT35 has
        // status A. The replace calls rely on '5' and 'C' appearing only once in the bill.
        java.nio.file.Files.write(file, ("{'tpo_multi_template':[" + String.format(bill, "N1") + "," + String.format(bill, "N2") + ","
                + String.format(bill, "JT34").replace("'5'", "'6'") + "," + String.format(bill, "JT35").replace("'C'", "'A'") + "]}")
                .replace('\'', '"').getBytes(java.nio.charset.StandardCharsets.UTF_8));
        HostRun host = new HostRun().data("dimensions.json").run("import tpo_multi_template " + file);
        // A clash between two new records of one import is reported in the import output, naming
        // both records.
        assertTrue(host.output().contains("error: N1和N2的维度配置存在交集。"), host.output());
        // the other records of the same import, a good one and a draft, are saved
        assertEquals("[JT34, JT35]", QueryServiceHelper.query("tpo_multi_template", "number", null, "number").stream()
                .map(row -> row.getString("number")).filter(n -> n.matches("N\\d|JT\\d+")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void otherDatesOrTypesPass() {
        HostRun host = template(new HostRun().data("dimensions.json"), "T1", "2024-01-01", "2024-12-31", "5", "20");
        // T2 starts the day after T1 ends, and T3 overlaps T1 but has type 6, so neither is
        // refused.
        template(host, "T2", "2025-01-01", "null", "5", "20");
        template(host, "T3", "2024-01-01", "null", "6", "20");
        assertTrue(host.messages("error").isEmpty());
    }
}
