/*
 * Tests the sheet list beside its dimension tree. Choosing a template node filters the rows, and
 * the number link opens the workspace on that sheet. customcopy accepts exactly one row, and
 * delete refuses sheets that a template or a copy still references. Store is read directly to see
 * what a delete or a save left behind.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.form.control.TreeView;
import kd.taxc.tpo.HostRun;

/** Job 4-J3: the sheet list under its dimension tree: filter, copy guards, delete guards. */
class MultiSheetListPluginTest {
    /**
     * Tree id of template 80's node. The workspace's focused id is tpo_multi_template_, then this
     * value, then _tpo_sheet_ and the sheet id.
     */
    private static final String TEMPLATE = "bd_taxcategory_bd_taxationsys_bd_taxationsys_10_bd_taxcategory_20_tpo_multi_template_80";

    @Test
    void templateNodeListsItsSheetsAndNumberOpensTheWorkspace() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_list", "node treeview " + TEMPLATE);
        assertEquals(1, host.runtime().listRows(host.view()).size());
        host.run("link number 0", "form tpo_sheet_edit");
        assertEquals("80", host.view().getFormShowParameter().getCustomParam("templateId"));
        TreeView tree = host.view().getControl("treeview");
        assertEquals("tpo_multi_template_" + TEMPLATE + "_tpo_sheet_42", tree.getTreeState().getFocusNode().get("id"));
    }

    @Test
    void copyNeedsExactlyOneRow() {
        // The first customcopy runs with nothing selected and gives an error. The second runs with
        // two rows and gives a tip.
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_list", "op customcopy", "select 42 43", "op customcopy");
        assertEquals("没有选择任何数据，请先选择数据。", host.messages("error").get(0));
        assertEquals("不支持批量复制，请重新选择数据。", host.messages("tip").get(0));
    }

    @Test
    void deleteRefusesSheetsOfATemplateAndDropsTheRulesOfOthers() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_list", "select 42", "op delete");
        // Sheet 42 belongs to a template, so the delete stops with this tip.
        assertEquals("存在页签被模板引用，请先删除对应模板。", host.messages("tip").get(0));
        host.run("select 43", "op delete");
        // Deleting sheet 43 also removes the fetch rule rows, leaving one sheet.
        assertTrue(Store.rows("tpo_template_rule_fetch").isEmpty());
        assertEquals(1, Store.rows("tpo_sheet").size());
    }

    @Test
    void refreshListsACopyJustMade() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_list");
        int before = host.runtime().listRows(host.view()).size();
        host.run("open tpo_sheet_edit operation=copy sheetId=43", "form tpo_sheet", "set number SB03", "form tpo_sheet_edit", "op dosave",
                "reply", "form tpo_sheet_list", "op refresh");
        assertEquals(before + 1, host.runtime().listRows(host.view()).size());
    }

    @Test
    void deleteRefusesASheetThatACopyWasMadeFrom() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=copy sheetId=43", "form tpo_sheet",
                "set number SB03", "form tpo_sheet_edit", "op dosave", "reply", "open tpo_sheet_list", "select 43", "op delete");
        // The copy saved from 43 keeps 43 as its source, so 43 cannot be deleted and all three
        // sheets remain.
        assertEquals("存在页签被其他页签引用，请先删除对应页签。", host.messages("tip").get(0));
        assertEquals(3, Store.rows("tpo_sheet").size());
    }
}
