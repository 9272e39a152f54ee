/*
 * Builds the TreeNode hierarchies for the multi-dimension declaration pages and maps a selected
 * node back to its dimension members. Each tree starts from a root, then has taxation-system nodes
 * with tax-category nodes beneath them; recursive walks can then hang template nodes and sheet
 * nodes under matching tax-category or template nodes. Child node ids are composed as
 * id#parentEntity#parentId. getCurrentNodeId strips them back to the raw id before any map lookup.
 * buildDimensionByTreeNode walks the other way, from a node up through parent ids to the root, and
 * collects ids per entity number. In the edit tree the template pass runs before the sheet pass,
 * because the sheet pass can only attach under template nodes that already exist.
 */
package kd.taxc.tpo.business.multidideclare;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.common.helper.bd.taxcategory.TaxCategoryDataServiceHelper;
import kd.taxc.bdtaxr.common.util.tree.TreeUtils;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

/**
 * All members are static and hold no state; each public build call creates and returns a new tree.
 */
public class DimensionMemberTreeService {

    /**
     * 构建通用模板主页树列表
     *
     * @return kd.bos.entity.tree.TreeNode
     */
    public static TreeNode buildTemplateListTree() {
        // The template list tree stops at tax-category level: only taxation-system and
        // tax-category nodes from template dimensions, with no template or sheet nodes added.
        DimensionCollectionVo dimensionCollectionVo = DimensionMemberService.queryMergeDimensionByEntityNumberAndIds("tpo_multi_template", null);
        return buildDimensionBaseTree(dimensionCollectionVo);
    }

    /**
     * 构建通用申报主页树列表
     *
     * @return kd.bos.entity.tree.TreeNode
     */
    public static TreeNode buildSheetListTree() {
        DimensionCollectionVo dimensionCollectionVo = DimensionMemberService.queryMergeDimensionByEntityNumberAndIds("tpo_sheet", null);
        TreeNode baseTree = buildDimensionBaseTree(dimensionCollectionVo);
        // The base tree comes from sheet dimensions, but the template nodes come from template
        // bills, grouped by dimension entity and then by member id.
        Map<String, Map<String, List<DynamicObject>>> dimensionBillMap = DimensionMemberService.queryDimensionBillMapByEntityNumberAndIds("tpo_multi_template", null);
        if (EmptyCheckUtils.isNotEmpty(dimensionBillMap)) {
            // Only the tax-category grouping is used, so templates grouped under other dimensions
            // are not placed in this tree.
            Map<String, List<DynamicObject>> taxTypeDimensionBillMap = dimensionBillMap.get("bd_taxcategory");
            if (EmptyCheckUtils.isNotEmpty(taxTypeDimensionBillMap)) {
                // 将模板添加到树结构中
                addTemplateNodeToTree(baseTree, taxTypeDimensionBillMap);
            }
        }
        return baseTree;
    }

    /**
     * 将模板添加到树结构中
     *
     * @param parentNode                  父节点
     * @param taxTypeTemplateDimensionBillMap 税种维度和模板单map
     */
    private static void addTemplateNodeToTree(TreeNode parentNode, Map<String, List<DynamicObject>> taxTypeTemplateDimensionBillMap) {
        if (EmptyCheckUtils.isEmpty(taxTypeTemplateDimensionBillMap)) {
            return;
        }
        // The raw id is needed because map keys are plain member ids; a node id such as
        // "1001#bd_taxationsys#5" becomes "1001".
        String parentNodeId = getCurrentNodeId(parentNode);
        // 获取当前父节点下的所有模板
        List<DynamicObject> templateList = taxTypeTemplateDimensionBillMap.get(parentNodeId);
        if (EmptyCheckUtils.isNotEmpty(templateList)) {
            // 将父节点下面的模板组装为treeNode添加到父节点下面
            if ("bd_taxcategory".equals(parentNode.getData())) {
                templateList.stream().forEach(templateBill -> {
                    String templateId = buildChildNodeId(templateBill, parentNode);
                    String templateName = templateBill.getString("name");
                    // The new node's parent id is the full composite id of the tax-category node,
                    // so a later TreeUtils lookup by parent id finds it.
                    TreeNode templateNode = new TreeNode(parentNode.getId(), templateId, templateName, "tpo_multi_template");
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(10));
                    }
                    parentNode.getChildren().add(templateNode);
                });

            }
        }
        // The walk also visits the template nodes just added; their data is tpo_multi_template, so
        // nothing further is attached to them.
        if (parentNode.getChildren() != null) {
            // 递归添加子节点
            for (TreeNode node : parentNode.getChildren()) {
                addTemplateNodeToTree(node, taxTypeTemplateDimensionBillMap);
            }
        }
    }

    /**
     * 根据给定的树节点构建维度信息。 从给定的树节点开始向上递归，收集每个节点的维度信息。
     *
     * @param root        root的根节点，作为查找的起点。
     * @param currentNode currentNode当前树节点。
     * @return 维度集合对象
     */
    public static DimensionCollectionVo buildDimensionByTreeNode(TreeNode root, TreeNode currentNode) {
        // The keys are entity numbers (the node data), and each value lists the raw member ids
        // found on the path to the root.
        Map<String, List<Object>> result = new HashMap<>(10);
        // 从给定的树节点开始向上递归，收集每个节点的维度信息。
        findDimensionByTree(root, currentNode, result);
        return new DimensionCollectionVo(result);
    }

    /**
     * 向上递归查找当前树节点的所有维度信息。
     *
     * @param root        root的根节点，作为查找的起点。
     * @param currentNode currentNode当前树节点。
     * @param result      result存储查找结果的map。
     */
    private static void findDimensionByTree(TreeNode root, TreeNode currentNode, Map<String, List<Object>> result) {
        String nodeId = getCurrentNodeId(currentNode);
        // Nodes without data, such as the root built in buildDimensionBaseTree, add nothing.
        // Example: a sheet under a template under a tax category under a taxation system yields
        // four entries: tpo_sheet, tpo_multi_template, bd_taxcategory and bd_taxationsys.
        if (currentNode.getData() != null) {
            String entityNumber = currentNode.getData().toString();
            // The key equals entityNumber. computeIfAbsent lets two nodes of the same entity on
            // one path share one list.
            List<Object> idList = result.computeIfAbsent(currentNode.getData().toString(), key -> new ArrayList<>(10));
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            // 根据实体的主键类型将nodeId添加到对应的list中
            if (entityType != null && entityType.getPrimaryKey() instanceof VarcharProp) {
                idList.add(nodeId);
            } else {
                // Entities whose primary key is not varchar get the id parsed as a Long, so a
                // non-numeric id here throws NumberFormatException.
                idList.add(Long.valueOf(nodeId));
            }
        }
        // 找父节点，直到根节点
        if (StringUtil.isNotBlank(currentNode.getParentid())) {
            // The lookup uses the stored parent id, which is the parent's full composite id, not
            // its raw id.
            TreeNode parentNode = TreeUtils.getTreeNodeById(root, currentNode.getParentid());
            // 递归查找剩余的父级节点
            findDimensionByTree(root, parentNode, result);
        }
    }

    /**
     * 获取当前节点的id
     *
     * @param currentNode 当前节点
     * @return java.lang.String
     */
    private static String getCurrentNodeId(TreeNode currentNode) {
        String nodeId = currentNode.getId();
        // 子节点id格式为 id#父级维度实体#父级id，取第一段
        if (nodeId.contains("#")) {
            // Only the first segment is kept, so ids with no "#" are returned unchanged.
            nodeId = nodeId.split("#")[0];
        }
        return nodeId;
    }

    /**
     * 构造出当前树节点的 ID。
     *
     * @param dynamicObject 包含子树节点信息的对象
     * @param parentNode    子树节点的父节点，其 ID 将作为子树节点 ID 的一部分
     * @return 当前树节点的 ID
     */
    private static String buildChildNodeId(DynamicObject dynamicObject, TreeNode parentNode) {
        String nodeId = dynamicObject.getString("id");
        String parentId = getCurrentNodeId(parentNode);
        // 父节点有维度实体时，id拼接为 id#父级维度实体#父级id
        if (parentNode.getData() != null) {
            // Example: template 300 under tax-category node "1001#bd_taxationsys#5" with data
            // bd_taxcategory gets "300#bd_taxcategory#1001". The parent id inside is itself
            // stripped to its raw form.
            nodeId = dynamicObject.getString("id") + "#" + parentNode.getData().toString() + '#' + parentId;
        }
        return nodeId;
    }

    /**
     * 构建申报段树列表
     *
     * @return kd.bos.entity.tree.TreeNode
     */
    public static TreeNode buildSheetEditTree() {
        // 查询所有申报单
        List<DynamicObject> sheetObjects = DimensionMemberDao.queryDimensionObjectByEntiyNumberAndIds("tpo_sheet", null);
        // The one sheet query feeds both the merged dimensions for the base tree and, further
        // down, the per-dimension bill grouping.
        DimensionCollectionVo dimensionCollectionVo = DimensionMemberService.buildMergeDimensionByDynObjects(sheetObjects);
        // 通过分录维度构建树基础结构
        TreeNode baseTree = buildDimensionBaseTree(dimensionCollectionVo);
        // 申报段树需要将所有模板添加到税种维度节点上
        Map<String, Map<String, List<DynamicObject>>> templateDimensionBillMap = DimensionMemberService.queryDimensionBillMapByEntityNumberAndIds("tpo_multi_template", null);
        if (EmptyCheckUtils.isNotEmpty(templateDimensionBillMap)) {
            Map<String, List<DynamicObject>> taxTypeTemplateDimensionBillMap = templateDimensionBillMap.get("bd_taxcategory");
            if (EmptyCheckUtils.isNotEmpty(taxTypeTemplateDimensionBillMap)) {
                // Templates must be in place before addSheetNodeToTree runs, so that
                // template-owned sheets have a node to attach to.
                addTemplateNodeToTree(baseTree, taxTypeTemplateDimensionBillMap);
            }
        }
        // 构建叶子节点申报段，并添加到对应的维度组合节点下面
        Map<String, Map<String, List<DynamicObject>>> sheetDimensionBillMap = DimensionMemberService.buildDimensionBillMapByDynObjects(sheetObjects);
        // This starts as an empty map, so the iterator below has something to walk when no sheet
        // grouping exists.
        Map<String, List<DynamicObject>> taxTypeSheetDimensionBillMap = new HashMap<>(10);
        if (EmptyCheckUtils.isNotEmpty(sheetDimensionBillMap)) {
            // 获取税种维度及其该维度下的申报单
            taxTypeSheetDimensionBillMap = sheetDimensionBillMap.get("bd_taxcategory");
        }
        Map<String, List<DynamicObject>> templateSheetMap = MultiTemplateBusiness.queryTemplateSheetMap();
        // 申报段树需要移除模板枝干下面的申报和叶子节点申报一样的数据
        List<Long> templateSheetIds = templateSheetMap.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream())
                .map(sheetBill -> sheetBill.getLong("id")).collect(Collectors.toList());
        // 遍历并删除与 templateSheetIds 中相同id的 DynamicObject
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = taxTypeSheetDimensionBillMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> entry = iterator.next();
            // 删除当前 value 中与 templateSheetIds 中相同id的 DynamicObject
            entry.getValue().removeIf(sheetBill -> templateSheetIds.contains(sheetBill.getLong("id")));
        }

        // The recursion starts at the root and reaches every node, including the template nodes
        // added above.
        addSheetNodeToTree(baseTree, templateSheetMap, taxTypeSheetDimensionBillMap);
        return baseTree;
    }

    /**
     * 将申报单添加到树结构中
     *
     * @param parentNode             父节点
     * @param templateSheetMap       模板申报枝干
     * @param taxTypeSheetDimensionBillMap 叶子节点申报段
     */
    private static void addSheetNodeToTree(TreeNode parentNode, Map<String, List<DynamicObject>> templateSheetMap, Map<String, List<DynamicObject>> taxTypeSheetDimensionBillMap) {
        // When neither source has entries, the walk is skipped entirely.
        if (EmptyCheckUtils.isEmpty(templateSheetMap) && EmptyCheckUtils.isEmpty(taxTypeSheetDimensionBillMap)) {
            return;
        }
        String parentNodeId = getCurrentNodeId(parentNode);
        List<DynamicObject> sheetList = new ArrayList<>(10);
        // 获取当前父节点下的所有申报
        if (EmptyCheckUtils.isNotEmpty(templateSheetMap)) {
            // templateSheetMap takes precedence: a node's sheets come from it whenever it has an
            // entry there.
            sheetList = templateSheetMap.get(parentNodeId);
        }
        // The tax-category leaf map is consulted only when the template map gave nothing, so the
        // two sources are never combined for one node.
        if (EmptyCheckUtils.isEmpty(sheetList) && EmptyCheckUtils.isNotEmpty(taxTypeSheetDimensionBillMap)) {
            sheetList = taxTypeSheetDimensionBillMap.get(parentNodeId);
        }
        if (EmptyCheckUtils.isNotEmpty(sheetList)) {
            // 将父节点下面的申报单组装为treeNode添加到父节点下面
            if (Lists.newArrayList("bd_taxcategory", "tpo_multi_template").contains(parentNode.getData())) {
                sheetList.stream().forEach(sheetBill -> {
                    String sheetId = buildChildNodeId(sheetBill, parentNode);
                    String sheetName = sheetBill.getString("name");
                    TreeNode sheetNode = new TreeNode(parentNode.getId(), sheetId, sheetName, "tpo_sheet");
                    if (parentNode.getChildren() == null) {
                        parentNode.setChildren(new ArrayList<>(10));
                    }
                    parentNode.getChildren().add(sheetNode);
                });

            }
        }
        // The newly added sheet nodes are visited too; their data is tpo_sheet, so nothing is
        // attached below them.
        if (parentNode.getChildren() != null) {
            // 递归添加子节点
            for (TreeNode node : parentNode.getChildren()) {
                addSheetNodeToTree(node, templateSheetMap, taxTypeSheetDimensionBillMap);
            }
        }
    }

    /**
     * 通过维度构建基础树结构
     *
     * @param dimensionCollectionVo 多维组合对象
     * @return kd.bos.entity.tree.TreeNode
     */
    private static TreeNode buildDimensionBaseTree(DimensionCollectionVo dimensionCollectionVo) {
        // 创建根节点
        TreeNode root = new TreeNode();
        // The root id "0" is the parent id of every taxation-system node, and its empty parent id
        // stops findDimensionByTree. Its data is never set, so it contributes no dimension.
        root.setId("0");
        root.setText(ResManager.loadKDString("全部", "DimensionMemberService_0", "taxc-tpo", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        // With no dimensions the tree is just the root.
        if (EmptyCheckUtils.isEmpty(dimensionCollectionVo) || EmptyCheckUtils.isEmpty(dimensionCollectionVo.getDimensions())) {
            return root;
        }
        Map<String, List<Object>> map = dimensionCollectionVo.getDimensionIdMap();
        // 获取税种
        List<Object> taxTypeMemberIds = map.get("bd_taxcategory");
        // Member ids are converted through toString to Long for the tax-category query. The code
        // assumes a bd_taxcategory entry is present once dimensions exist.
        List<Long> taxTypeIds = taxTypeMemberIds.stream().map(memberId -> Long.valueOf(memberId.toString())).collect(Collectors.toList());
        List<DynamicObject> taxTypeColl = (List) TaxCategoryDataServiceHelper.queryTaxCategoryByIds(taxTypeIds).getData();
        List<TreeNode> taxationsysNodeList = new ArrayList<>();
        Map<String, TreeNode> nodeMap = new HashMap<>(10);
        for (DynamicObject taxType : taxTypeColl) {
            String taxTypeId = taxType.getString("id");
            String taxTypeName = taxType.getString("name");
            DynamicObject taxationsys = taxType.getDynamicObject("taxationsysid");
            // Tax categories with no taxation system are left out of the tree.
            if (taxationsys == null) {
                continue;
            }
            String taxationsysId = taxationsys.getString("id");
            String taxationsysName = taxationsys.getString("name");
            // nodeMap merges categories that share a taxation system under one node;
            // taxationsysNodeList keeps the order in which the systems are first seen.
            TreeNode taxationsysNode = nodeMap.get(taxationsysId);
            if (taxationsysNode == null) {
                taxationsysNode = new TreeNode(root.getId(), taxationsysId, taxationsysName, "bd_taxationsys");
                nodeMap.put(taxationsysId, taxationsysNode);
                taxationsysNodeList.add(taxationsysNode);
            }
            if (taxationsysNode.getChildren() == null) {
                taxationsysNode.setChildren(new ArrayList<>(10));
            }
            // The taxation-system node carries data bd_taxationsys, so the child id becomes, for
            // example, "1001#bd_taxationsys#5".
            String childNodeId = buildChildNodeId(taxType, taxationsysNode);
            // The parent id is the taxation system's raw id, which here equals that node's id.
            TreeNode taxTypeNode = new TreeNode(taxationsysId, childNodeId, taxTypeName, "bd_taxcategory");
            taxationsysNode.getChildren().add(taxTypeNode);
        }
        root.setChildren(taxationsysNodeList);
        return root;
    }
}
