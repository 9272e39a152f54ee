/*
 * Opens the sheet picker for ids 42 and 43, reads its entry rows, follows a use-case hyperlink
 * into a sheet view, and returns the focused row's id on btnok. Cancel closes it without an
 * answer, and isext=true hides the dimension column.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tpo.HostRun;

/** Job 4-J5: the sheet picker lists the given sheets and returns the chosen ids. */
class MultiDiSheetSelectDialogPluginTest {

    @Test
    void listsTheSheetsAndReturnsTheChosenOne() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_select_dialog tpoSheetIds=[42,43]");
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("sheetentry");
        assertEquals(2, rows.size());
        // Row 1 is sheet 43; use case and dimension text are joined with a space for one
        // comparison, the dimensions as name:value pairs separated by semicolons.
        assertEquals("适用申报 税收制度:中国税制;税种:增值税", rows.get(1).getString("entryusecase") + " " + rows.get(1).getString("entrydimension"));
        host.run("link entryusecase 1", "form tpo_sheet_select_dialog");
        // The hyperlink opens a second view, index 1 in openViews, with sheetId passed as the
        // string "43".
        assertEquals("43", host.runtime().openViews().get(1).getFormShowParameter().getCustomParam("sheetId"));
        host.run("focus sheetentry 1", "click btnok");
        // The answer is a list of ids, here only the focused row's.
        assertEquals("[43]", host.messages("returned").get(0));
    }

    @Test
    void cancelClosesThePickerWithoutAChoice() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_select_dialog tpoSheetIds=[42,43]", "focus sheetentry 1");
        // The picker view is kept so it can be checked after cancel closes it.
        kd.bos.mvc.form.FormView picker = host.view();
        host.run("click btncancel");
        assertTrue(picker.isClosed());
        assertTrue(host.messages("returned").isEmpty());
    }

    @Test
    void anExtensionHidesTheDimensionColumn() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_select_dialog tpoSheetIds=[42,43] isext=true", "print");
        // print writes control states to the output, which is also the failure message.
        assertTrue(host.output().contains("control sheetentry columns visible {entrydimension=false}"), host.output());
    }
}
