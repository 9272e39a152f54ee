/*
 * Opens template 300 from formulas.json and opens the visible-formula dialog for one focused
 * sheetentry row. OK must write the edited text back only to the row that was focused when the
 * dialog opened.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 2-J4: the visible-formula text of a sheet row, edited in its small dialog. */
class SimpleFormulaInputPluginTest {

    @Test
    void theEditedTextGoesBackToTheFocusedRowAndCancelKeepsIt() {
        HostRun host = new HostRun().data("formulas.json").run("open tpo_multi_template pk=300", "focus sheetentry 0",
                "click visiableformula");
        assertEquals("a>1", host.view().getModel().getValue("formula"));
        host.run("set formula a>2", "ok", "focus sheetentry 1", "click visiableformula", "set formula b>0", "click btncancel");
        assertEquals("a>2", host.view().getModel().getValue("visiableformula", 0));
        // Row 1 started blank, so after cancel it still reads as the empty string.
        assertEquals("", host.view().getModel().getValue("visiableformula", 1));
    }
}
