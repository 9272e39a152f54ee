/*
 * Opens an old-style template by pk 400 from formulas.json, then the formula view on top of it,
 * and reads the spreadsheet's cell texts through SpreadClient to see which cells carry formula
 * text.
 */
package kd.taxc.tpo.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import host.SpreadClient;
import kd.taxc.tpo.HostRun;

/** Job 2-J7: an old-style template shown with its formulas in the cells. */
class TemplateFormulaViewPluginTest {

    @Test
    void showsEachFieldAsItsFormulaOnOneLine() {
        // Only cell Sheet1!A1 is expected, and it holds the field's formula joined onto one line.
        HostRun host = new HostRun().data("formulas.json").run("open tpo_template_old pk=400", "open tpo_template_formula_view");
        assertEquals(Collections.singletonMap("Sheet1!A1", "{Q[a]} +{Q[b]}"), SpreadClient.of(host.view()).texts("spreadap"));
    }

    @Test
    void anUnsavedCopyWithoutTypeOpensEmpty() {
        // The template is copied and its type cleared before the formula view opens on the unsaved
        // copy.
        HostRun host = new HostRun().data("formulas.json").run("open tpo_template_old pk=400", "op copy", "set type null",
                "open tpo_template_formula_view");
        // The formula view still opens for such a copy, but no cell gets any text.
        assertEquals("tpo_template_formula_view", host.view().getMeta().formId);
        assertEquals(Collections.emptyMap(), SpreadClient.of(host.view()).texts("spreadap"));
    }
}
