/*
 * Tests the water-resource item tree form, its entry lists and the over-plan area field. tree()
 * opens record 700 from articles.json and makes row 1 a child of item 701; most tests build on
 * that. Saving recomputes long numbers, full names, levels and leaf flags for the whole entry. One
 * test repeats the cycle check in a separate JVM by writing the same commands to a file for
 * host.Main.
 */
package kd.taxc.tpo.formplugin.szys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tpo.HostRun;

/** Jobs 7-5 (water-resource item tree), 7-6 (its entry lists) and 7-7 (the over-plan area check). */
class SzysBizDefEditTest {

    private static HostRun tree() {
        return new HostRun().data("articles.json").run("open tpo_szys_bizdef pk=700", "focus entry_detail 1", "f7 parent 701");
    }

    @Test
    void savingRebuildsTheTreeOfItems() {
        HostRun host = tree().run("link setting 1", "filter filtergridap taxpayertype 17 xgmnsr", "ok", "click bar_save");
        // After save, row 1 sits under row 0: long number 01.02, full name joined by a dot, level
        // 2, and a leaf. Row 0 loses its leaf flag.
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("entry_detail");
        DynamicObject child = rows.get(1);
        assertEquals("01.02", child.getString("longnumber"));
        assertEquals("地表水.工业", child.getString("fullname"));
        assertEquals(2, child.getInt("level"));
        assertTrue(child.getBoolean("isleaf"));
        assertFalse(rows.get(0).getBoolean("isleaf"));
        // Save copies largefilter_tag into largefilter and then clears the data-changed flag.
        assertEquals(child.getString("largefilter_tag"), child.getString("largefilter"));
        assertFalse(host.view().getModel().getDataChanged());
    }

    @Test
    void aParentCycleStopsTheSave() {
        // Setting row 0's parent to 702 while row 1 hangs under 701 closes a loop. The save stops
        // before names are built, so row 1's fullname stays empty.
        HostRun host = tree().run("focus entry_detail 0", "set parent 702", "click bar_save");
        assertEquals("父级ID存在循环引用", host.messages("error").get(0));
        assertEquals("", host.view().getModel().getEntryRowEntity("entry_detail", 1).getString("fullname"));
    }

    @Test
    void aParentCycleIsReportedOnAFreshStart() throws Exception { // a new JVM: the exception classes are not loaded yet
        Path commands = Files.createTempFile("cycle", ".txt");
        Files.write(commands, Arrays.asList("user 1", "org 1", "data " + new File("examples/articles.json").getAbsolutePath(),
                "open tpo_szys_bizdef pk=700", "focus entry_detail 1", "f7 parent 701", "focus entry_detail 0", "set parent 702", "click bar_save"));
        // -Xint makes the child run interpreted only. The current class path is passed so that
        // host.Main and the plugins load, and the child's error stream is merged into the output
        // read below.
        Process start = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xint", "-cp", System.getProperty("java.class.path"),
                "host.Main", commands.toString()).redirectErrorStream(true).start();
        String out = IOUtils.toString(start.getInputStream(), StandardCharsets.UTF_8);
        // The child's output must contain the form's error line for the cycle.
        assertTrue(out.contains("tpo_szys_bizdef error: 父级ID存在循环引用"), out);
    }

    @Test
    void editingARowKeepsItsNamesAndNumber() {
        // Editing the name and sub number updates fullname, entryname and longnumber straight
        // away, without a save; before any save the long number is just the sub number 03.
        HostRun host = tree().run("set projectname 农业", "set subnumber 03");
        DynamicObject row = host.view().getModel().getEntryRowEntity("entry_detail", 1);
        assertEquals("农业", row.getString("fullname"));
        assertEquals("农业", row.getString("entryname"));
        assertEquals("03", row.getString("longnumber"));
    }

    @Test
    void theEntryListShowsRowsWhoseConditionFitsTheOrg() {
        HostRun host = tree().run("link setting 1", "filter filtergridap taxpayertype 17 xgmnsr", "ok", "click bar_save",
                "open tpo_szys_bizdef_entry orgid=100 menu=watersource");
        // Org 100 sees only item 701, whose saved xgmnsr condition fits it; the watersource menu
        // also gives the columns their captions.
        assertEquals("[701]", ids(host));
        assertTrue(host.output().contains("columns: [projectname(征收子目), validfrom, expired, value(适用税额)]"));
        host.run("open tpo_szys_bizdef_entry orgid=101");
        // Org 101 sees item 702 as well as 701.
        assertEquals("[701, 702]", ids(host));
        host.run("open tpo_cxs_szys_bizdef_entry");
        // The cxs variant of the list offers a shorter column set without captions.
        assertTrue(host.output().contains("columns: [projectname, enable]"));
    }

    private static String ids(HostRun host) {
        // Primary keys are taken in list order and printed as a bracketed list.
        List<Object> ids = host.runtime().listRows(host.view()).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        return ids.toString();
    }

    @Test
    void theOverPlanAreaMustBeAProvince() {
        HostRun host = new HostRun().data("articles.json").run("open tpo_szys_overplan", "set area 110100");
        // A refused area shows the error and resets the field to the empty string.
        assertEquals("“属地区域”应具体到省。", host.messages("error").get(0));
        assertEquals("", host.view().getModel().getValue("area"));
        host.run("set area 110000");
        assertEquals("110000", host.view().getModel().getValue("area"));
        // Whatever the 407 input did, the later value 999999 is accepted and kept.
        host.run("set area 407", "set area 999999");
        assertEquals("999999", host.view().getModel().getValue("area"));
    }
}
