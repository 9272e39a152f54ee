/*
 * Offers the entry points for dimension trees and tree-based lookups. The three tree builders pass
 * a DimensionTreeEnum kind and options to DimensionTreeBuilderFactory. A node's dimensions become
 * the filter for an INTERSECTS query on bills. getMemberIdTreeMap walks a tree recursively and
 * indexes its nodes by dimension type and member id.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.service.DimensionTreeBuilderFactory;
import kd.taxc.tpo.business.multidideclare.service.DimensionTreeOptions;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;
import kd.taxc.tpo.common.enums.DimensionTreeEnum;
import kd.taxc.tpo.common.vo.DimensionTreeNode;

/**
 * title: 维度树结构构建
 *
 */
public class DimensionMemberTreeBusiness {

    /**
     * 构建模板列表树
     *
     * @return
     */
    public static TreeNode buildTemplateListTree() {
        return DimensionTreeBuilderFactory.getTree(
                DimensionTreeEnum.TEMPLATE_LIST_TREE,
                DimensionTreeOptions.build());
    }


    /**
     * 构建报表列表树
     *
     * @return
     */
    public static TreeNode buildSheetListTree() {
        return DimensionTreeBuilderFactory.getTree(
                DimensionTreeEnum.SHEET_LIST_TREE,
                DimensionTreeOptions.build());
    }

    public static TreeNode buildSheetEditTree(DimensionTreeOptions options) {
        return DimensionTreeBuilderFactory.getTree(
                DimensionTreeEnum.SHEET_EDIT_TREE,
                options);
    }

    /**
     * 获取树节点下叶子节点对应单据集合
     * @param treeNode
     * @param entityNumber
     * @return
     */
    public static List<DynamicObject> queryDimensionObjectsByTreeNode(String entityNumber, TreeNode treeNode) {
        // The node's dimensions are used as the filter with INTERSECTS, and null selectProperties
        // selects the default DAO overload.
        DimensionCollectionVo dimensionCollectionVo = new DimensionTreeNode(treeNode).getDimensions();
        return DimensionMemberService.queryEntityIdsByDimMap(entityNumber, dimensionCollectionVo,
                DimensionComparisonTypeEnum.INTERSECTS, null);
    }


    /**
     * 查找某一棵树中所有维度成员id与树节点对应的映射关系
     * @param root
     * @return
     */
    public static  Map<String, List<DimensionTreeNode>> getMemberIdTreeMap(TreeNode root) {
        // The same map is filled in place by the recursive walk and then returned.
        Map<String, List<DimensionTreeNode>> treeNodeMap = new HashMap<>(10);
        findChildren(root, treeNodeMap);
        return treeNodeMap;
    }


    private static void findChildren(final TreeNode node, Map<String, List<DimensionTreeNode>> treeNodeMap) {
        // The node with id "0" is not indexed, but its children are still walked. Keys join the
        // type and the member id with "_": type "T" and member "5" give "T_5". Nodes sharing a key
        // share one list.
        if (!"0".equals(node.getId())) {
            DimensionTreeNode dimensionTreeNode = new DimensionTreeNode(node);
            treeNodeMap.computeIfAbsent(
                            dimensionTreeNode.getDimensionType() + "_" + dimensionTreeNode.getDimensionMemberId(),
                            v -> new ArrayList<>(10))
                    .add(dimensionTreeNode);
        }
        // Recursion goes one level deeper per tree level, so the stack depth equals the tree's
        // depth.
        if (node.getChildren() != null && node.getChildren().size() > 0) {
            for (TreeNode childNode : node.getChildren()) {
                findChildren(childNode, treeNodeMap);
            }
        }
    }
}
