/*
 * Checks the row and column member dialog for model 7. Leaves are checked in rowtree and
 * columntree and mirrored into the entryentity_row grid, and btn_submit returns them as lists
 * under row and column. The look-up field and the search box narrow the trees. Grid operations
 * move or delete rows and keep the tree checks in step.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 5-J6: row and column members picked from two checkable trees and handed back. */
class DimensionSelectPluginTest {

    private static HostRun open() {
        // Both data sets are loaded because the trees are built from both.
        return new HostRun().data("dimensions.json").data("dimensions2.json").run("open tpo_rowcol_setting modelid=7");
    }

    @Test
    @SuppressWarnings("unchecked")
    void checkedLeavesAreReturnedAsRowsAndColumns() {
        HostRun host = open().run("check rowtree R0101 R0102", "check columntree C01");
        FormView dialog = host.view();
        host.run("click btn_submit");
        Map<String, List<Map<String, Object>>> data = (Map<String, List<Map<String, Object>>>) dialog.getReturnData();
        // Row entries keep the order in which the leaves were checked and carry their text.
        assertEquals("[主营, 其他]", data.get("row").stream().map(r -> r.get("text")).collect(Collectors.toList()).toString());
        // Each returned entry also carries its parent node id.
        assertEquals("R01", data.get("row").get(0).get("parentid"));
        assertEquals("C01", data.get("column").get(0).get("id"));
    }

    @Test
    void pickingOrSearchingMembersNarrowsTheTree() {
        // Picking 82 in the look-up narrows columntree to C02, and searching R0102 narrows rowtree
        // to that node; the root stays in both.
        HostRun host = open().run("f7 mulbasedatafield1 82", "search searchap R0102");
        assertEquals("[ROOT, C02]", ids(host, "columntree"));
        assertEquals("[ROOT, R0102]", ids(host, "rowtree"));
    }

    private static String ids(HostRun host, String tree) {
        // Node ids are listed in display order, so the string also checks the order.
        List<Map<String, Object>> nodes = ((TreeView) host.view().getControl(tree)).getNodes();
        return nodes.stream().map(n -> n.get("id")).collect(Collectors.toList()).toString();
    }

    @Test
    void submitNeedsALeafOfEachTree() {
        // Nothing checked gives the first error.
        HostRun host = open().run("click btn_submit");
        assertEquals("请先选择行维成员", host.messages("error").get(0));
        // Checking only R01, which is not a leaf, gives the leaf error.
        host.run("check rowtree R01", "check columntree C01", "click btn_submit");
        assertEquals("请先选择行维成员叶子节点", host.messages("error").get(1));
    }

    @Test
    void selectedGridRowsMoveToTheTop() {
        // movetop_row with no focused grid row is refused.
        HostRun host = open().run("check rowtree R0101 R0102", "op movetop_row");
        assertEquals("请选择要执行的数据。", host.messages("error").get(0));
        // Grid row 1 holds R0102, and after the move it is at index 0.
        host.run("focus entryentity_row 1", "op movetop_row");
        assertEquals("R0102", host.view().getModel().getEntryEntity("entryentity_row").get(0).getString("id_row"));
    }

    @Test
    void aDeletedGridRowIsUncheckedInTheTree() {
        // Grid row 0 holds R0101, and deleting it also unchecks R0101 in rowtree.
        HostRun host = open().run("check rowtree R0101 R0102", "focus entryentity_row 0", "op deleteentry_row");
        assertEquals(1, host.view().getModel().getEntryEntity("entryentity_row").size());
        assertEquals("[R0102]", ((TreeView) host.view().getControl("rowtree")).getTreeState().getCheckedNodeIds().toString());
    }
}
