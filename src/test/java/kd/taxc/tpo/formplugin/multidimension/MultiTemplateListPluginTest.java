/*
 * Tests the template list beside a dimension tree and its copy_template operation. rows collects
 * the primary keys of the current list rows, and the trace test reuses it. Tree nodes filter the
 * list, refresh keeps the filter, and node 0 shows everything. A copy is an extension whose sheets
 * are copied too, with _copy numbers and level links pointed at the new rows.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tpo.HostRun;

/** Jobs 3-J1 (browse templates by the dimension tree) and 3-J2 (copy a preset template). */
class MultiTemplateListPluginTest {

    /**
     * Reads getCurrentListAllRowCollection, so it returns every row of the current list in order,
     * not just the selected ones.
     */
    static List<Object> rows(HostRun host) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : ((BillList) host.view().getControl("billlistap")).getCurrentListAllRowCollection()) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids;
    }

    @Test
    void aTreeNodeNarrowsTheListAndRefreshKeepsIt() {
        HostRun host = new HostRun().data("templates.json").run("open tpo_multi_template_list");
        assertEquals(Arrays.asList(801L, 802L, 803L), rows(host));
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("btnnew")); // the tree toolbar's own buttons are hidden
        host.run("node treeview bd_taxationsys_10");
        assertEquals(Arrays.asList(801L), rows(host));
        host.run("op refresh");
        assertEquals(Arrays.asList(801L), rows(host));
        // Node 0 removes the filter and brings back all three templates.
        host.run("node treeview 0");
        assertEquals(3, rows(host).size());
    }

    @Test
    void copyMakesAnEditableCopyWithItsSheetTree() {
        HostRun host = new HostRun().data("templates.json").run("open tpo_multi_template_list", "select 801", "op copy_template");
        assertEquals("复制成功。", host.messages("success").get(0));
        // The copy is found by the source number with _copy appended.
        DynamicObject copy = BusinessDataServiceHelper.loadSingle("tpo_multi_template", new QFilter[]{new QFilter("number", "=", "T01_copy")});
        assertEquals(801L, copy.getLong("sourcebill.id"));
        assertTrue(copy.getBoolean("isext") && !copy.getBoolean("ispreset"));
        DynamicObjectCollection rows = copy.getDynamicObjectCollection("sheetentry");
        assertEquals("S1_copy", rows.get(0).getString("entrysheet.number"));
        assertEquals(201L, rows.get(0).getLong("entrysheet.sourcebill.id"));
        // Row 1's pid and parentsheet point at the copied row 0 and its copied sheet, not at the
        // source rows.
        assertEquals(rows.get(0).getLong("id"), rows.get(1).getLong("pid"));
        assertEquals(rows.get(0).getLong("entrysheet.id"), rows.get(1).getLong("parentsheet.id"));
        assertEquals("0", rows.get(1).getString("entryiscalculate"));
        assertEquals("1", rows.get(1).getString("visiableformula"));
        // The list now shows the copy as a fourth row.
        assertEquals(4, rows(host).size());
    }

    @Test
    void onlyOneUncopiedPresetIsCopied() {
        // In order, the attempts are two rows, the non-preset 802, the sheetless preset 803, a
        // first copy of 801 and a second copy of 801. Only the fourth succeeds, and 803 gives no
        // message.
        HostRun host = new HostRun().data("templates.json").run("open tpo_multi_template_list",
                "select 801 802", "op copy_template", "select 802", "op copy_template",
                "select 803", "op copy_template", "select 801", "op copy_template", "op copy_template");
        assertEquals(Arrays.asList("请选择单条预制模板进行复制。", "只能复制预制模板。", "复制模板已存在。"), host.messages("error"));
        // a preset without sheets is not copied, and nothing is said
        assertEquals(1, host.messages("success").size());
    }
}
