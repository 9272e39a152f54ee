/*
 * Tests the level dialog that moves sheets from a flat left tree under a node of the right tree.
 * OPEN passes both trees as paramData. btngo moves the selected left node under the checked right
 * node. btnok returns both trees as JSON, with tree_left first.
 */
package kd.taxc.tpo.formplugin.multidimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.TreeView;
import kd.taxc.tpo.HostRun;

/** Job 4-J4: sheets moved from the flat left tree under a node of the level tree, both returned. */
class MultiSheetSelectTreeTransferPluginTest {
    private static final String OPEN = "open tpo_config_sheet_level paramData={'leftTreeData':[{'id':'1001','name':'主表','number':'SB01'},"
            + "{'id':'1003','name':'附表二','number':'SB03'}],'rightTreeData':[{'id':'1002','name':'附表','number':'SB02','parentId':'-1'}]}";

    @Test
    void movesTheCheckedSheetUnderTheChosenLevelAndReturnsBothTrees() {
        // Selecting 1001 on the left, then checking and selecting 1002 on the right, lets btngo
        // put 1001 under 1002.
        HostRun host = new HostRun().run(OPEN, "node tree_left 1001", "check tree_right 1002", "node tree_right 1002", "click btngo");
        TreeView right = host.view().getControl("tree_right");
        assertTrue(right.getNodes().stream().anyMatch(n -> "1001".equals(n.get("id")) && "1002".equals(n.get("parentid"))));
        host.run("click btnok");
        String returned = host.messages("returned").get(0);
        assertTrue(returned.startsWith("{\"tree_left\":[{") && returned.contains("\"id\":\"1003\""), returned);
        assertTrue(returned.contains("\"id\":\"1001\",\"isOpened\":false,\"parentid\":\"1002\""), returned);
    }

    @Test
    void goNeedsALeftNodeAndOneRightParent() {
        // The first btngo has no left node. The second has a left node but no checked right node,
        // so each gives its own tip.
        HostRun host = new HostRun().run(OPEN, "click btngo", "node tree_left 1001", "click btngo");
        assertEquals("请选择左树节点。", host.messages("tip").get(0));
        assertEquals("请在右侧选择一个节点作为上级。", host.messages("tip").get(1));
    }
}
