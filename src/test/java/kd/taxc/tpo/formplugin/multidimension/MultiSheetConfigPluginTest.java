/*
 * Exercises the sheet workspace tpo_sheet_edit, which shows a dimension tree and an embedded
 * tpo_sheet bill in its billinfo container. Each test opens the workspace with custom parameters
 * such as operation, sheetId, taxtypeId or dimensionMemberIdMap. It then inspects the tree focus,
 * the embedded child view, the recorded messages or the Store rows. The form command picks which
 * open view later commands act on, so the order of form tpo_sheet and form tpo_sheet_edit decides
 * where focus, set and node land.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.taxc.tpo.HostRun;

/** Job 4-J1: the sheet workspace: dimension tree, embedded sheet bill, save and its sync prompt. */
class MultiSheetConfigPluginTest {
    /**
     * Parent id of the sheet nodes in the tree. A sheet's node id is bd_taxcategory_, then this
     * value, then _tpo_sheet_ and the sheet id.
     */
    private static final String TAX_TYPE = "bd_taxationsys_bd_taxationsys_10_bd_taxcategory_20";

    /**
     * Picks the most recently opened tpo_sheet view, because reduce keeps the last element. It
     * returns null when none is open, so callers assume a sheet is shown.
     */
    private static FormView child(HostRun host) {
        return host.runtime().openViews().stream().filter(v -> "tpo_sheet".equals(v.getMeta().formId))
                .reduce((a, b) -> b).orElse(null);
    }

    @Test
    void editOpensTheSheetUnderTheGivenTaxTypeAndInTheContainer() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=edit sheetId=43 taxtypeId=20", "form tpo_sheet_edit");
        TreeView tree = host.view().getControl("treeview");
        assertEquals("bd_taxcategory_" + TAX_TYPE + "_tpo_sheet_43", tree.getTreeState().getFocusNode().get("id"));
        assertEquals(TAX_TYPE, tree.getTreeState().getFocusNode().get("parentid"));
        BillShowParameter shown = (BillShowParameter) child(host).getFormShowParameter();
        assertEquals(43L, ((Number) child(host).getModel().getValue("id")).longValue());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
        assertEquals("billinfo", shown.getOpenStyle().getTargetKey());
    }

    @Test
    void dirtySheetAsksBeforeSwitchingAndItsSaveOffersTheItemSync() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=edit sheetId=42",
                "form tpo_sheet", "focus dimensionentry 1", "set dimensionmember 增值税", "form tpo_sheet_edit",
                "node treeview bd_taxcategory_" + TAX_TYPE + "_tpo_sheet_43");
        // Switching tree nodes while the child has an unsaved change raises the save question
        // first.
        assertTrue(host.messages("confirm").get(0).startsWith("检测到您有更改内容，是否需要保存？"));
        // After yes, the sheet's own save raises the item sync question, which is why it is the
        // second confirm.
        host.run("answer yes", "reply");
        assertEquals("当前页签维度及维度成员变更，是否向绑定的报表项批量同步？ ", host.messages("confirm").get(1));
        assertEquals("保存成功", host.messages("success").get(0));
        assertEquals(OperationStatus.EDIT, child(host).getFormShowParameter().getStatus());
    }

    @Test
    void cleanSheetSwitchesAtOnce() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=edit sheetId=42", "form tpo_sheet_edit",
                "node treeview bd_taxcategory_" + TAX_TYPE + "_tpo_sheet_43");
        assertTrue(host.messages("confirm").isEmpty());
        assertEquals("SB02", child(host).getModel().getValue("number"));
    }

    @Test
    void copyOpensANewSheetFromTheSource() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=copy sheetId=42");
        FormView copy = child(host);
        assertEquals(OperationStatus.ADDNEW, copy.getFormShowParameter().getStatus());
        // The copy keeps the name and both dimension rows but not the number, so the test sets
        // SB03 before saving.
        assertNull(copy.getModel().getValue("number"));
        assertEquals("主表", copy.getModel().getDataEntity().getString("name"));
        assertEquals(42L, copy.getModel().getDataEntity().getLong("sourcebill.id"));
        assertEquals(2, copy.getModel().getEntryEntity("dimensionentry").size());
        host.run("form tpo_sheet", "set number SB03", "form tpo_sheet_edit", "op dosave", "reply");
        // The save adds a third tpo_sheet row, and source 42 still has SB01, so the copy did not
        // overwrite it.
        assertEquals(3, Store.rows("tpo_sheet").size());
        assertEquals("SB01", Store.get("tpo_sheet", 42L).getString("number"));
    }

    @Test
    void unknownSheetOpensANewOneWithTheGivenDimensions() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit sheetId=999 "
                + "dimensionMemberIdMap={'dimensions':[{'dimensionType':'bd_taxcategory','dimensionMember':[20]}]}");
        FormView sheet = child(host);
        assertEquals(OperationStatus.ADDNEW, sheet.getFormShowParameter().getStatus());
        assertEquals("20", sheet.getModel().getEntryEntity("dimensionentry").get(0)
                .getDynamicObjectCollection("dimensionsubentry").get(0).getString("memberid"));
        // For a new sheet the parent workspace hides its formula button.
        assertEquals(Boolean.FALSE, ((FormView) sheet.getParentView()).getVisibleStates().get("btn_setformula"));
    }

    @Test
    void searchOpensTheFoundSheetOrSaysNoneWasFound() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=edit sheetId=42", "form tpo_sheet_edit",
                "search searchap 附表");
        assertEquals("SB02", child(host).getModel().getValue("number"));
        host.run("form tpo_sheet_edit", "search searchap 没有");
        assertEquals("已完成搜索，没有找到搜索项。", host.messages("tip").get(0));
    }
}
