/*
 * Checks the dimension trees built from the loaded dimension data, level by level from the 全部
 * root. It also checks the lookup of records that fall under a tree node.
 */
package kd.taxc.tpo.business.multidideclare;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.tpo.HostRun;
import kd.taxc.tpo.business.multidideclare.service.DimensionTreeOptions;
import kd.taxc.tpo.common.vo.DimensionTreeNode;

/** Job 5-J13: the trees 全部 → 税收制度 → 税种 → 模板 → 表 and the records of a node. */
class DimensionMemberTreeBusinessTest {

    /**
     * Renders a node as its text followed by its children's renderings in brackets,
     * comma-separated through List.toString, so a whole tree compares as one string.
     */
    private static String texts(TreeNode node) {
        List<String> parts = new ArrayList<>();
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                parts.add(texts(child));
            }
        }
        return node.getText() + (parts.isEmpty() ? "" : parts.toString());
    }

    @Test
    void buildsTheTreesAndFindsTheRecordsOfANode() {
        new HostRun().data("dimensions.json").data("dimensions2.json");
        assertEquals("全部[中国税制[增值税]]", texts(DimensionMemberTreeBusiness.buildTemplateListTree()));
        assertEquals("全部[中国税制[增值税[增值税申报]]]", texts(DimensionMemberTreeBusiness.buildSheetListTree()));
        TreeNode edit = DimensionMemberTreeBusiness.buildSheetEditTree(DimensionTreeOptions.build());
        assertEquals("全部[中国税制[增值税[增值税申报[表1, 表2], 表3]]]", texts(edit));
        Map<String, List<DimensionTreeNode>> byMember = DimensionMemberTreeBusiness.getMemberIdTreeMap(edit);
        // The member map is looked up by the key bd_taxcategory_20, and the node found carries the
        // path-built id checked next.
        TreeNode taxCategory = byMember.get("bd_taxcategory_20").get(0).getTreeNode();
        assertEquals("bd_taxationsys_bd_taxationsys_10_bd_taxcategory_20", taxCategory.getId());
        List<DynamicObject> sheets = DimensionMemberTreeBusiness.queryDimensionObjectsByTreeNode("tpo_sheet", taxCategory);
        // Numbers are sorted before comparing because the query order is not fixed here.
        assertEquals("[S1, S2, S3]", sheets.stream().map(s -> s.getString("number")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void sheetsNestUnderTheirParentSheetWhenTheTemplateTreeIsShown() {
        new HostRun().data("dimensions.json").data("dimensions2.json");
        DimensionTreeOptions options = DimensionTreeOptions.build();
        options.setShowTemplateTree(true);
        // With the template tree shown, 表2 nests under 表1 instead of beside it.
        assertEquals("全部[中国税制[增值税[增值税申报[表1[表2]], 表3]]]",
                texts(DimensionMemberTreeBusiness.buildSheetEditTree(options)));
    }

    @Test
    void aStoreWithoutDimensionedRecordsGivesTheRootOnly() {
        new HostRun().data("dimensions.json");
        // With only the first data file loaded, the edit tree is just the root.
        assertEquals("全部", texts(DimensionMemberTreeBusiness.buildSheetEditTree(DimensionTreeOptions.build())));
    }
}
