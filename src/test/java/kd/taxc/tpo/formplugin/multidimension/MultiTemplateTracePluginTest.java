/*
 * Tests the trace setting list, filtered by the sheet dimension tree, and the trace setting bill
 * tpo_template_trace. The list reuses the template list's rows helper. A template node keeps only
 * the settings of that template, and refresh keeps the filter. On the bill, the source period
 * offset is required on a new setting but not on loaded setting 902. A save after choosing period
 * type 3 stores the number as the name and -1 as the offset.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 3-J8: drill-through trace settings, listed under the sheet dimension tree, edited and saved. */
class MultiTemplateTracePluginTest {

    /**
     * Tree id of template 801's node under tax category 20.
     */
    private static final String TEMPLATE_NODE = "bd_taxcategory_bd_taxationsys_bd_taxationsys_10_bd_taxcategory_20_tpo_multi_template_801";

    @Test
    void aTemplateNodeShowsTheSettingsOfItsSheetsAndTheTreeSearchMovesThroughMatches() {
        HostRun host = new HostRun().data("templates.json").run("open tpo_template_trace_list");
        assertEquals(Arrays.asList(901L, 902L), MultiTemplateListPluginTest.rows(host));
        host.run("node treeview " + TEMPLATE_NODE);
        assertEquals(Arrays.asList(901L), MultiTemplateListPluginTest.rows(host));
        host.run("op refresh");
        assertEquals(Arrays.asList(901L), MultiTemplateListPluginTest.rows(host));

        TreeView tree = host.view().getControl("treeview");
        // Repeating the same text moves focus from the first match to the next one.
        host.run("search searchap 税");
        assertEquals("bd_taxationsys_10", tree.getTreeState().getFocusNode().get("id"));
        host.run("search searchap 税");
        assertEquals("bd_taxationsys_bd_taxationsys_10_bd_taxcategory_20", tree.getTreeState().getFocusNode().get("id"));
        host.run("search searchap 无此项");
        assertEquals("已完成搜索，没有找到搜索项。", host.messages("tip").get(0));
    }

    @Test
    void theOffsetIsNeededUnlessThePeriodIsTheSameAndTheNameIsTheNumber() {
        HostRun host = new HostRun().data("templates.json").run("open tpo_template_trace");
        assertTrue(((FieldEdit) host.view().getControl("srcperiodoffset")).isMustInput());
        // With period type 2, the typed offset of 2 is kept.
        host.run("set srcperiodoffset 2", "set srcperiodtype 2");
        assertEquals(2, host.view().getModel().getValue("srcperiodoffset"));
        // Saving with offset 0 and type 3 stores -1, and the typed name x is replaced by the
        // number TR01.
        host.run("set srcperiodoffset 0", "set srcperiodtype 3", "set number TR01", "set name x", "set cursheet 201", "op save");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("tpo_template_trace", new QFilter[]{new QFilter("number", "=", "TR01")});
        assertEquals("TR01", saved.getString("name"));
        assertEquals(-1, saved.getInt("srcperiodoffset"));

        host = new HostRun().data("templates.json").run("open tpo_template_trace pk=902");
        // Loaded setting 902 does not require the offset.
        assertFalse(((FieldEdit) host.view().getControl("srcperiodoffset")).isMustInput());
    }

    @Test
    void aLoadedSettingTakesAnotherPeriodType() {
        // Switching a loaded setting to type 3 sets its offset to -1.
        HostRun host = new HostRun().data("templates.json").run("open tpo_template_trace pk=901", "set srcperiodtype 3");
        assertEquals(-1, host.view().getModel().getValue("srcperiodoffset"));
    }
}
