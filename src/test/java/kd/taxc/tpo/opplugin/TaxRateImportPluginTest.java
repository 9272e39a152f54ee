/*
 * Imports examples/taxrate-import.json into tpo_tcvat_taxrate and checks the entry tree it writes:
 * short codes, long numbers, parent ids, merged rate and method texts, and leaf flags. It also
 * checks that a second import of the same file replaces the table instead of doubling it, and that
 * the table's entries show in the picker list once the table is the general one. entries() reads
 * the imported rows back by number for the assertions.
 */
package kd.taxc.tpo.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 6-J2: a rate table imported as a merge-code tree, then picked from once it is the general table. */
class TaxRateImportPluginTest {

    /**
     * Reads the entries of the table numbered 2019 into a map keyed by short number; if two rows
     * share a number, the later one wins.
     */
    private static Map<String, DynamicObject> entries() {
        Map<String, DynamicObject> byNumber = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("tpo_tcvat_taxrateentry", "id,number,longnumber,parent,taxrate,taxmethod,isleaf",
                new QFilter[]{new QFilter("taxrange.number", "=", "2019")})) {
            byNumber.put(row.getString("number"), row);
        }
        return byNumber;
    }

    @Test
    void importedTableShowsInThePickerOnceItIsGeneral() {
        // Table A's general flag is turned off before 2019 is saved as general, so that only 2019
        // is general when the picker opens.
        HostRun host = new HostRun().data("taxrate.json").run("import tpo_tcvat_taxrate examples/taxrate-import.json",
                "open tpo_tcvat_taxrate pk=#A", "set general false", "op save");
        host.run("open tpo_tcvat_taxrate pk=#2019", "set general true", "op save",
                "open tpo_tcvat_taxrateentry taxpayertype=ybnsr org_id=100");
        // The picker for ybnsr and org 100 is expected to list five rows, the first one numbered
        // 1.
        assertEquals(5, host.runtime().listRows(host.view()).size());
        assertEquals("1", host.runtime().listRows(host.view()).get(0).getString("number"));
    }

    @Test
    void shortCodesLevelsParentsAndMergedRates() {
        new HostRun().data("taxrate.json").run("import tpo_tcvat_taxrate examples/taxrate-import.json");
        Map<String, DynamicObject> e = entries();
        // longnumber joins the numbers of the root and each ancestor down to the entry with dots:
        // 10101 under 101 under 1.
        assertEquals("1.101.10101", e.get("10101").getString("longnumber"));
        // The ids asserted here are the table number followed by the entry number, so the parent
        // of 10101 is 2019 + 101 = 2019101, and 1100101 has the id 20191100101.
        assertEquals("2019101", e.get("10101").getString("parent"));
        // The top entry 1 has no parent.
        assertNull(e.get("1").get("parent"));
        assertEquals("20191100101", e.get("1100101").getString("id"));
        assertEquals("1.110.11001.1100101", e.get("1100101").getString("longnumber"));
        assertEquals("一般计税", e.get("10101").getString("taxmethod"));
        // An entry with more than one method or rate gets them merged into one text joined by 、;
        // the order of the rates is not fixed, so 101's rates are compared as a set.
        assertEquals("一般计税、按3%简易征收", e.get("10102").getString("taxmethod"));
        assertEquals(new HashSet<>(Arrays.asList("13%", "9%")), new HashSet<>(Arrays.asList(e.get("101").getString("taxrate").split("、"))));
        // 101 has children, so it is not a leaf, while 10102 is.
        assertEquals(false, e.get("101").getBoolean("isleaf"));
        assertEquals(true, e.get("10102").getBoolean("isleaf"));
    }

    @Test
    void reImportReplacesTheTableAndKeepsMasterDataIds() {
        // The same file is imported twice in one host, and one table numbered 2019 must remain.
        new HostRun().data("taxrate.json").run("import tpo_tcvat_taxrate examples/taxrate-import.json", "import tpo_tcvat_taxrate examples/taxrate-import.json");
        assertEquals(1, QueryServiceHelper.query("tpo_tcvat_taxrate", "id", new QFilter[]{new QFilter("number", "=", "2019")}).size());
        // Master data keeps its ids: period 4 and rate 101 still carry their number and name, 1.5%
        // exists once, and two periods remain, so a re-import adds no duplicates.
        assertEquals("JYZS_3", QueryServiceHelper.queryOne("tpo_tcvat_taxperiod", "number", new QFilter[]{new QFilter("id", "=", 4L)}).getString("number"));
        assertEquals("0%", QueryServiceHelper.queryOne("tpo_tcvat_taxrates", "name", new QFilter[]{new QFilter("id", "=", 101L)}).getString("name"));
        assertEquals(1, QueryServiceHelper.query("tpo_tcvat_taxrates", "id", new QFilter[]{new QFilter("name", "=", "1.5%")}).size());
        assertEquals(2, QueryServiceHelper.query("tpo_tcvat_taxperiod", "id", null).size());
    }
}
