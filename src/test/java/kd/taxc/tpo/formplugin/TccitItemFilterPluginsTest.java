/*
 * Checks the two CIT item choosers over taxrate.json. tpo_tccit_item_choice filters by template,
 * period start and org. tpo_tccit_item_date filters by caption, cost type, allowed ptNumbers and
 * org, and moves one income item under a fixed anchor in its tree. numbers reads the listed rows'
 * numbers in list order, and root reads the tree model.
 */
package kd.taxc.tpo.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.taxc.tpo.HostRun;

/** Jobs 6-J5 and 6-J6: the CIT item choosers (template/period/org filters; number lists, fixed node order). */
class TccitItemFilterPluginsTest {

    private static List<String> numbers(HostRun host) {
        List<String> numbers = new ArrayList<>();
        // Rows are read in list order, so the string comparisons below also check the order.
        for (DynamicObject row : host.runtime().listRows(host.view())) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    private static TreeNode root(HostRun host) {
        // Takes the tree model from the first plugin on the view, so that plugin must be an
        // AbstractTreeListPlugin.
        return ((AbstractTreeListPlugin) host.view().getPlugins().get(0)).getTreeModel().getRoot();
    }

    @Test
    void choiceTreeKeepsValidItemsOfTheTemplateAndTheListDropsOtherOrgsItems() {
        HostRun host = new HostRun().data("taxrate.json").run(
                "open tpo_tccit_item_choice template=T type=1 skssqq=2024-01-01 orgid=100 needTips='true'");
        // The tree for template T keeps two children under the root.
        assertEquals(2, root(host).getChildren().size());
        // For org 100 only I1 is listed; opening again for org 200 lists I1 and I3, so I3 is the
        // item dropped for org 100.
        assertEquals("[I1]", numbers(host).toString());
        // needTips='true' puts the tip on the number column.
        assertTrue(host.output().contains("number tips 选择是否为小型微利企业可切换对应的优惠项目"));
        host.run("open tpo_tccit_item_choice template=T type=1 skssqq=2024-01-01 orgid=200");
        assertEquals("[I1, I3]", numbers(host).toString());
        // Only number and name are shown as columns.
        assertTrue(host.output().contains("columns: [number, name]"));
    }

    @Test
    void dateFilterListsAllowedPeriodItemsUnderTheCaption() {
        HostRun host = new HostRun().data("taxrate.json").run(
                "open tpo_tccit_item_date caption=收入明细 type=1 costtype=period ptNumbers=['1010101'] orgid=100");
        assertEquals("收入明细", host.view().getFormShowParameter().getCaption());
        // 70102 is listed beside 1010101 although only 1010101 was passed in ptNumbers.
        assertEquals("[1010101, 70102]", numbers(host).toString());
        assertEquals("9964", root(host).getTreeNode("9964", 3).getId());
    }

    @Test
    void dateFilterPutsTheRelocatedIncomeItemBeforeItsAnchor() {
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_tccit_item_date orgid=100");
        // Node 1129036084823461888 becomes the first child of 824589280931283968 in the tree
        // model.
        TreeNode income = root(host).getTreeNode("824589280931283968", 2);
        assertEquals("1129036084823461888", income.getChildren().get(0).getId());
        TreeView tree = host.view().getControl("treeview");
        List<String> shown = tree.getNodes().stream().map(n -> String.valueOf(n.get("id"))).collect(Collectors.toList());
        // In the rendered tree it also comes before its anchor 824589593314658304; the shown list
        // is given as the failure message.
        assertTrue(shown.indexOf("1129036084823461888") < shown.indexOf("824589593314658304"), shown.toString());
        // 1010113 is not listed in this opening.
        assertTrue(!numbers(host).contains("1010113"));
    }

    @Test
    void aTreeFilterThatDropsTheRelocatedItemButKeepsItsAnchorStillLists() {
        // The filter keeps 10101 and 1010101 but not the moved item, yet its anchor
        // 824589593314658304 must still render and the list still fills.
        HostRun host = new HostRun().data("taxrate.json").run("open tpo_tccit_item_date type=1 ptNumbers=['10101','1010101'] orgid=100");
        assertEquals("[10101, 1010101, 70102]", numbers(host).toString());
        List<String> shown = ((TreeView) host.view().getControl("treeview")).getNodes().stream()
                .map(n -> String.valueOf(n.get("id"))).collect(Collectors.toList());
        assertTrue(shown.contains("824589593314658304"), shown.toString());
    }
}
