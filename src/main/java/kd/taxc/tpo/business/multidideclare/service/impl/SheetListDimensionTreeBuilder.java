/*
 * Builds the dimension tree for the declaration-sheet list. It loads merged dimension data for the
 * tpo_sheet entity and adds taxation-system, tax-type and template nodes. It then links every node
 * under a shared root by parent. An empty dimension result yields the bare root with no children.
 */
package kd.taxc.tpo.business.multidideclare.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberService;
import kd.taxc.tpo.business.multidideclare.service.DimensionTreeOptions;
import kd.taxc.tpo.common.vo.DimensionTreeNode;

/**
 * 申报表列表的维度树
 */
public class SheetListDimensionTreeBuilder extends AbstractDimensionTreeBuilder {

    @Override
    public TreeNode doBuild(DimensionTreeOptions options) {

        DimensionCollectionVo dimensionCollectionVo = DimensionMemberService.queryMergeDimensionByEntityNumberAndIds("tpo_sheet", null);
        TreeNode root = this.buildRoot();
        // Returning the root alone keeps callers working with a valid, childless tree when no
        // dimensions are configured.
        if (EmptyCheckUtils.isEmpty(dimensionCollectionVo) || dimensionCollectionVo.isEmpty()) {
            return root;
        }
        // 1. 初始化和参数声明
        List<DimensionTreeNode> allTreeNodes = new ArrayList<>(100);
        Map<String, List<DimensionTreeNode>> treeNodeMap = new HashMap<>(100);

        // The same map and list are passed to each step, so nodes collect in allTreeNodes in
        // taxation-system, tax-type, then template order.
        this.buildTaxationsysTreeNode(dimensionCollectionVo.getDimensionIdMap(), treeNodeMap, allTreeNodes);

        this.buildTaxTypeTreeNode(dimensionCollectionVo.getDimensionIdMap(), treeNodeMap, allTreeNodes);

        this.buildTemplateTreeNode(treeNodeMap, allTreeNodes);

        List<TreeNode> treeNodes = allTreeNodes.stream().map(DimensionTreeNode::getTreeNode).collect(Collectors.toList());
        // The root joins the flat list so buildWithChildren can attach nodes whose parent is the
        // root; the same root object is then returned.
        treeNodes.add(root);
        TreeUtils.buildWithChildren(treeNodes);
        return root;
    }

}
