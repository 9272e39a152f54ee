/*
 * Runs the multi-template list twice in a scripted HostRun session, once opened with isext=true
 * and once without. Each run checks the list columns, the custom parameter carried into the bill
 * opened by the number link, and the visible states of that bill's dimension controls. Each test
 * builds its own host and loads both dimension files, so the two cases share no state.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tpo.HostRun;

/** Job 5-J5: a template list opened as an extension hides the dimensions, in the list and in the bill. */
class MultiBaseDataExtPluginTest {

    @Test
    void extensionModeHidesTheDimensions() {
        HostRun host = new HostRun().data("dimensions.json").data("dimensions2.json")
                .run("open tpo_multi_template_list isext=true");
        // The log line is matched as a whole string, so the column order and the "hidden" marker
        // on dimensionshow must be exactly as written.
        assertTrue(host.runtime().getLog().contains("tpo_multi_template_list columns: [number, name, dimensionshow hidden]"));
        host.run("link number 0");
        assertEquals(Boolean.TRUE, host.view().getFormShowParameter().getCustomParam("isext"));
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("dimensionpanel"));
        assertEquals(Boolean.FALSE, host.view().getVisibleStates().get("entrydimension"));
        // The show parameter holds the flag as a Boolean, while the page cache holds it as the
        // string "true", so both forms are asserted.
        assertEquals("true", host.view().getPageCache().get("isext"));
    }

    @Test
    void otherwiseNothingIsHidden() {
        HostRun host = new HostRun().data("dimensions.json").data("dimensions2.json")
                .run("open tpo_multi_template_list", "link number 0");
        assertTrue(host.runtime().getLog().contains("tpo_multi_template_list columns: [number, name, dimensionshow]"));
        // Without the flag the parameter is absent and the visible-state map has no entry for
        // dimensionpanel at all, rather than a TRUE entry.
        assertNull(host.view().getFormShowParameter().getCustomParam("isext"));
        assertNull(host.view().getVisibleStates().get("dimensionpanel"));
    }
}
