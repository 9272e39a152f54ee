/*
 * Opens sheet 43 in tpo_sheet_edit, launches the member import dialog from its toolbar, and checks
 * that download writes the sheet to a temp file and sends it to the client.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.TempFiles;
import kd.taxc.tpo.HostRun;

/** Job 4-J6: the member import dialog, opened through the workspace toolbar, downloads the sheet. */
class MultiDiSheetImportPluginTest {

    @Test
    void downloadExportsTheSheetBeingEdited() {
        HostRun host = new HostRun().data("sheets.json").run("open tpo_sheet_edit operation=edit sheetId=43",
                "form tpo_sheet_edit", "op memberimport");
        assertEquals("tpo_sheet_import", host.view().getMeta().formId);
        host.run("op download");
        List<TempFiles.TempFile> files = TempFiles.all();
        // The last file from TempFiles.all() is taken as the one this download wrote.
        assertEquals("附表.xlsx", files.get(files.size() - 1).getName());
        assertTrue(host.messages("download").get(0).contains("附表.xlsx"));
    }
}
