/*
 * Tests the tpo_sheet bill embedded in the workspace, reached by opening tpo_sheet_edit and
 * switching to the child form. It covers pushing the sheet's dimensions onto the report items that
 * reference it. It checks the save-first tip when dimensions changed, and how the active tab shows
 * the parent's formula button and is stored in the parent's page cache. It also covers opening
 * directly on the style tab.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tpo.HostRun;

/** Job 4-J2: the sheet bill's tabs and the push of its dimensions onto its report items. */
class MultiSheetEditPluginTest {

    /**
     * Opens sheet 43 for editing and makes the embedded sheet the target of later commands.
     */
    private static HostRun sheet43() {
        return new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=edit sheetId=43", "form tpo_sheet");
    }

    @Test
    void appendUpdateGivesTheChosenItemsTheSheetDimensions() {
        HostRun host = sheet43().run("click appendupdateitem");
        assertEquals(2, host.view().getModel().getEntryEntity("entryentity").size());
        assertEquals("附表;", host.view().getModel().getEntryEntity("entryentity").get(0).getString("referenced"));
        host.run("focus entryentity 0", "ok");
        assertEquals("报表项同步维度成功。", host.messages("success").get(0));
        DynamicObjectCollection dims = BusinessDataServiceHelper.loadSingle(501L, "tpo_report_item").getDynamicObjectCollection("dimensionentry");
        // Chosen item 501 now holds two dimension rows, while the unchosen 502 keeps its one.
        assertEquals(2, dims.size());
        assertEquals(1, BusinessDataServiceHelper.loadSingle(502L, "tpo_report_item").getDynamicObjectCollection("dimensionentry").size());
    }

    @Test
    void unsavedChangesBlockTheSyncAndTabsMoveTheStyleButtons() {
        // The dimension member is changed but not saved before the sync click, so the sync is
        // refused.
        HostRun host = sheet43().run("tab tabsheet tabsheetstyle", "focus dimensionentry 0", "set dimensionmember 中国税制", "click appendupdateitem");
        assertEquals("同步报表项维度前，需要先保存当前页签数据。", host.messages("tip").get(0));
        assertEquals("true", host.view().getPageCache().get("dimensionChanged"));
        FormView parent = (FormView) host.view().getParentView();
        assertEquals(Boolean.TRUE, parent.getVisibleStates().get("btn_setformula"));
        assertEquals("tabsheetstyle", parent.getPageCache().get("currentTab"));
    }

    @Test
    void openingFromACellReferenceShowsTheStyleTab() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=edit sheetId=43 sourceFrom=ctrl_alt_k", "form tpo_sheet");
        assertEquals(Boolean.TRUE, host.view().getVisibleStates().get("sheetstylecontainer"));
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("baseinfocontainer"));
        // Showing the style tab on open does not mark the model as changed.
        assertEquals(false, host.view().getModel().getDataChanged());
    }
}
