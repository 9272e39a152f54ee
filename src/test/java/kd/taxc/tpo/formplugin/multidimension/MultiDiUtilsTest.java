/*
 * Drives the trace list page through HostRun with spread.json loaded. It checks that running the
 * same tree search again moves focus from one match to the next and then back to the first. A
 * search with no match leaves a single tip. MultiDiUtils.checkIsExt follows the page cache's isext
 * entry.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.taxc.tpo.HostRun;

/** Job 1-J4: repeated Enter in a tree search steps through the matches (the trace list's tree: 增值税表A, 增值税表B). */
class MultiDiUtilsTest {

    /**
     * Returns the part of the focused node's id after its last underscore, so an id ending in _801
     * yields 801.
     */
    private static String focused(HostRun host) {
        TreeView tree = host.view().getControl("treeview");
        String id = String.valueOf(tree.getTreeState().getFocusNode().get("id"));
        return id.substring(id.lastIndexOf('_') + 1);
    }

    @Test
    void enterStepsThroughTheMatchesAndWrapsAround() {
        HostRun host = new HostRun().data("spread.json").run("open tpo_template_trace_list", "search searchap 增值税");
        assertEquals("801", focused(host));
        host.run("search searchap 增值税");
        assertEquals("802", focused(host));
        host.run("search searchap 增值税");
        assertEquals("801", focused(host));
        host.run("search searchap 所得税");
        assertEquals("[已完成搜索，没有找到搜索项。]", host.messages("tip").toString());
        assertTrue(MultiDiUtils.checkIsExt(host.view()) == Boolean.FALSE);
        host.view().getPageCache().put("isext", "true");
        assertTrue(MultiDiUtils.checkIsExt(host.view()));
    }
}
