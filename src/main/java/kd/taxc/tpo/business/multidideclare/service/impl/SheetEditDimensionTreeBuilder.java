/*
 * Builds the dimension tree for the sheet design list. It loads the merged sheet dimensions and
 * returns a bare root if there are none. Otherwise it adds tax systems, tax categories, templates
 * and then sheets in that order, because each level needs the parents added by the one before. The
 * flat nodes plus the root are then linked with TreeUtils, and the root is returned.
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
 * 表设计列表维度树
 * 第一层：纳税制度
 * 第二层：税种
 * 第三层：模板及表
 */
public class SheetEditDimensionTreeBuilder extends AbstractDimensionTreeBuilder {

    @Override
    public TreeNode doBuild(DimensionTreeOptions options) {
        DimensionCollectionVo dimensionCollectionVo = DimensionMemberService.queryMergeDimensionByEntityNumberAndIds("tpo_sheet", null);
        // 创建根节点
        TreeNode root = buildRoot();
        if (EmptyCheckUtils.isEmpty(dimensionCollectionVo) || dimensionCollectionVo.isEmpty()) {
            return root;
        }
        List<DimensionTreeNode> allTreeNodes = new ArrayList<>(100);
        Map<String, List<DimensionTreeNode>> treeNodeMap = new HashMap<>(100);

        buildTaxationsysTreeNode(dimensionCollectionVo.getDimensionIdMap(), treeNodeMap, allTreeNodes);

        buildTaxTypeTreeNode(dimensionCollectionVo.getDimensionIdMap(), treeNodeMap, allTreeNodes);

        buildTemplateTreeNode(treeNodeMap, allTreeNodes);

        buildSheetTreeNode(treeNodeMap, allTreeNodes);

        // The root is added to the list so that tax system nodes, whose parentid is "0", are
        // attached to it when the children are linked.
        List<TreeNode> treeNodes = allTreeNodes.stream().map(v -> v.getTreeNode()).collect(Collectors.toList());
        treeNodes.add(root);
        TreeUtils.buildWithChildren(treeNodes);
        return root;
    }

}
