/*
 * Base class for builders of a dimension tree. build stores the options and hands off to the
 * subclass's doBuild, and the protected helpers add one level each: tax system, tax category,
 * template and sheet. The helpers share two collections. treeNodeMap is keyed by
 * "dimensionType_memberId" and holds every node made for that member, and the helpers use it to
 * find parents. allTreeNodes is a flat list that is linked into a tree at the end. Each node
 * copies its parent's dimension list and adds its own member, so a node carries the full dimension
 * path. The helpers must run level by level, because each one looks up parents registered by the
 * level before.
 */
package kd.taxc.tpo.business.multidideclare.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.bdtaxr.common.vo.DimensionVo;
import kd.taxc.tpo.business.multidideclare.DimensionMemberBusiness;
import kd.taxc.tpo.business.multidideclare.DimensionMemberService;
import kd.taxc.tpo.business.multidideclare.MultiTemplateBusiness;
import kd.taxc.tpo.business.multidideclare.service.DimensionTreeBuilder;
import kd.taxc.tpo.business.multidideclare.service.DimensionTreeOptions;
import kd.taxc.tpo.common.vo.DimensionTreeNode;

/**
 * 维度树构建基类，提供可复用的节点构建方法
 */
public abstract class AbstractDimensionTreeBuilder implements DimensionTreeBuilder {

    /**
     * Set by build and null until then. buildSheetTreeNode reads it, so that helper must not run
     * before build.
     */
    protected DimensionTreeOptions options = null;

    @Override
    public TreeNode build(DimensionTreeOptions options) {
        // Stored before doBuild so that instance helpers called from it can read the options.
        this.options = options;
        return doBuild(options);
    }

    public abstract TreeNode doBuild(DimensionTreeOptions options);

    protected TreeNode buildRoot() {
        // 创建根节点
        TreeNode root = new TreeNode();
        // Tax system nodes use "0" as their parentid, which links them under this root. The empty
        // parentid marks the root itself.
        root.setId("0");
        root.setText(ResManager.loadKDString("全部", "DimensionMemberService_0", "taxc-tpo"));
        root.setParentid("");
        root.setIsOpened(true);
        return root;
    }

    /**
     * 构建第一级节点纳税制度
     *
     * @param dimensionIdMap 维度id集合
     * @param treeNodeMap 子节点加到对应的父节点中
     * @param allTreeNodes 所有的子节点
     */
    protected static void buildTaxationsysTreeNode(Map<String, List<Object>> dimensionIdMap,
                                                   Map<String, List<DimensionTreeNode>> treeNodeMap,
                                                   List<DimensionTreeNode> allTreeNodes) {
        // Returns early when nothing is found, so later levels then find no parents and add
        // nothing. Each node's id is "bd_taxationsys_<id>", the same string as its map key, and
        // its dimensions start with the country and the tax system.
        List<Object> taxationsysIds = dimensionIdMap.get("bd_taxationsys");
        DynamicObject[] taxationsysObjects = DimensionMemberBusiness.queryDimensionBaseDataMapByIds("bd_taxationsys",
                taxationsysIds, "id,number,name,countryid.id");
        if (EmptyCheckUtils.isEmpty(taxationsysObjects)) {
            return;
        }
        for (DynamicObject taxationsys : taxationsysObjects) {
            DimensionTreeNode treeNode = new DimensionTreeNode(new TreeNode());
            treeNode.setId("bd_taxationsys" + "_" + taxationsys.get("id"));
            treeNode.setText(taxationsys.getString("name"));
            treeNode.setParentid("0");
            treeNode.setDimensionType("bd_taxationsys");
            treeNode.setDimensionMemberId(taxationsys.getString("id"));

            List<DimensionVo> dimensionVos = new ArrayList<>(2);
            dimensionVos.add(new DimensionVo("bd_country", "", Lists.newArrayList(new Object[]{taxationsys.get("countryid.id")})));
            dimensionVos.add(new DimensionVo("bd_taxationsys", "", Lists.newArrayList(new Object[]{taxationsys.get("id")})));
            treeNode.setDimensions(new DimensionCollectionVo(dimensionVos));
            treeNodeMap.computeIfAbsent("bd_taxationsys" + "_" + taxationsys.get("id"), v -> new ArrayList<>(10)).add(treeNode);
            allTreeNodes.add(treeNode);
        }
    }

    /**
     * 构建第二级节点税种
     *
     * @param dimensionIdMap 维度id集合
     * @param treeNodeMap 子节点加到对应的父节点中
     * @param allTreeNodes 所有的子节点
     */
    protected static void buildTaxTypeTreeNode(Map<String, List<Object>> dimensionIdMap,
                                               Map<String, List<DimensionTreeNode>> treeNodeMap,
                                               List<DimensionTreeNode> allTreeNodes) {
        // 第二级：税种
        List<Object> taxTypeIds = dimensionIdMap.get("bd_taxcategory");
        DynamicObject[] taxTypeObjects = DimensionMemberBusiness.queryDimensionBaseDataMapByIds("bd_taxcategory",
                taxTypeIds, "id,number,name,taxationsysid.id");
        // Each category attaches to the first node registered for its tax system. A category whose
        // tax system got no node is dropped.
        for (DynamicObject taxType : taxTypeObjects) {
            List<DimensionTreeNode> parentTreeNodes = treeNodeMap.get("bd_taxationsys" +
                    "_" + taxType.get("taxationsysid.id"));
            if (EmptyCheckUtils.isNotEmpty(parentTreeNodes)) {
                createDimensionTreeNode(taxType, parentTreeNodes.get(0), treeNodeMap, "bd_taxcategory", allTreeNodes);
            }
        }
    }

    /**
     * 构建节点模板
     *
     * @param treeNodeMap 子节点加到对应的父节点中
     * @param allTreeNodes 所有的子节点
     */
    protected void buildTemplateTreeNode(Map<String, List<DimensionTreeNode>> treeNodeMap, List<DimensionTreeNode> allTreeNodes) {
        // 第三级：模板，挂在税种下
        Map<String, Map<String, List<DynamicObject>>> dimensionBillMap =
                DimensionMemberService.queryDimensionBillMapByEntityNumberAndIds("tpo_multi_template", null);
        // The result is read as a map from dimension type to member id to bills. Only the tax
        // category grouping is used, and the method returns early if it is missing.
        if (EmptyCheckUtils.isEmpty(dimensionBillMap) || EmptyCheckUtils.isEmpty(dimensionBillMap.get("bd_taxcategory"))) {
            return;
        }
        Map<String, List<DynamicObject>> taxTypeDimensionBillMap = dimensionBillMap.get("bd_taxcategory");
        // The map key is a tax category id. A template listed under several categories gets one
        // node under each, and all of them are registered under "tpo_multi_template_<id>".
        taxTypeDimensionBillMap.forEach((k, v) -> {
            List<DimensionTreeNode> parentTreeNodes = treeNodeMap.get("bd_taxcategory" + "_" + k);
            if (EmptyCheckUtils.isNotEmpty(parentTreeNodes)) {
                for (DynamicObject template : v) {
                    createDimensionTreeNode(template, parentTreeNodes.get(0), treeNodeMap, "tpo_multi_template", allTreeNodes);
                }
            }
        });
    }

    /**
     * Sheets that belong to a template are placed under every node of that template. All other
     * sheets go under the first node of their tax category. This must run after
     * buildTemplateTreeNode so the template nodes already exist.
     */
    protected void buildSheetTreeNode(Map<String, List<DimensionTreeNode>> treeNodeMap, List<DimensionTreeNode> allTreeNodes) {
        Map<String, Map<String, List<DynamicObject>>> dimensionBillMap =
                DimensionMemberService.queryDimensionBillMapByEntityNumberAndIds("tpo_sheet", null);
        if (EmptyCheckUtils.isEmpty(dimensionBillMap) || EmptyCheckUtils.isEmpty(dimensionBillMap.get("bd_taxcategory"))) {
            return;
        }
        Map<String, List<DynamicObject>> taxTypeDimensionBillMap = dimensionBillMap.get("bd_taxcategory");
        // 按模板进行组装数据
        DynamicObject[] dynamicObjects = MultiTemplateBusiness.queryTemplateByIds(null);
        Map<String, List<DynamicObject>> templateSheetMap = new HashMap<>(16);
        // Maps each template id to its sheet entry rows. Each row holds an entrysheet and, when
        // nested, a parentsheet.
        Arrays.stream(dynamicObjects).forEach(dynamicObject -> {
            DynamicObjectCollection sheetEntry = dynamicObject.getDynamicObjectCollection("sheetentry");
            templateSheetMap.put(dynamicObject.getString("id"), sheetEntry);
        });
        // 挂模板下面的表
        if (EmptyCheckUtils.isNotEmpty(templateSheetMap)) {
            templateSheetMap.forEach((k, v) -> {
                List<DimensionTreeNode> parentTreeNodes = treeNodeMap.get("tpo_multi_template" + "_" + k);
                if (EmptyCheckUtils.isNotEmpty(parentTreeNodes)) {
                    // With the template tree option on, sheets are nested under their parent
                    // sheets by createTemplateTreeNode. Otherwise every sheet sits directly under
                    // the template node.
                    if (options.isShowTemplateTree()) {
                        for (DimensionTreeNode parentTreeNode : parentTreeNodes) {
                            createTemplateTreeNode(parentTreeNode, treeNodeMap, v, allTreeNodes);
                        }
                    } else {
                        for (DimensionTreeNode parentTreeNode : parentTreeNodes) {
                            for (DynamicObject sheet : v) {
                                createDimensionTreeNode(sheet.getDynamicObject("entrysheet"), parentTreeNode, treeNodeMap, "tpo_sheet", allTreeNodes);
                            }
                        }
                    }
                }
            });
            // 去除模板下的表
            List<Long> templateSheetIds = templateSheetMap.values().stream().flatMap(v -> v.stream())
                    .map(v -> v.getLong("entrysheet.id")).collect(Collectors.toList());
            Iterator<Map.Entry<String, List<DynamicObject>>> iterator = taxTypeDimensionBillMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, List<DynamicObject>> entry = iterator.next();
                entry.getValue().removeIf(v -> templateSheetIds.contains(v.getLong("id")));
            }
        }
        // 其余的表挂在税种下
        if (EmptyCheckUtils.isNotEmpty(taxTypeDimensionBillMap)) {
            taxTypeDimensionBillMap.forEach((k, v) -> {
                List<DimensionTreeNode> parentTreeNodes = treeNodeMap.get("bd_taxcategory" + "_" + k);
                if (EmptyCheckUtils.isNotEmpty(parentTreeNodes)) {
                    for (DynamicObject sheet : v) {
                        createDimensionTreeNode(sheet, parentTreeNodes.get(0), treeNodeMap, "tpo_sheet", allTreeNodes);
                    }
                }
            });
        }
    }

    /**
     * 创建子节点
     *
     * @param dynamicObject 维度
     * @param parentTreeNode 父节点
     * @param treeNodeMap 子节点加到对应的父节点中
     * @param dimensionType  维度类型 如数据表、税种
     * @param allTreeNodes 所有的子节点
     */
    private static void createDimensionTreeNode(DynamicObject dynamicObject, DimensionTreeNode parentTreeNode,
                                                Map<String, List<DimensionTreeNode>> treeNodeMap, String dimensionType,
                                                List<DimensionTreeNode> allTreeNodes) {
        // A null member, such as an entry row without an entrysheet, adds no node.
        if (dynamicObject == null) {
            return;
        }
        String objectId = dynamicObject.getString("id");
        DimensionTreeNode treeNode = new DimensionTreeNode(new TreeNode());
        // The id chains the parent's type and id, so it is unique per path. For example, under tax
        // system node "bd_taxationsys_1", category 2 gets
        // "bd_taxationsys_bd_taxationsys_1_bd_taxcategory_2".
        treeNode.setId(parentTreeNode.getDimensionType() + "_" + parentTreeNode.getId() + "_" + dimensionType + "_" + objectId);
        treeNode.setText(dynamicObject.getString("name"));
        treeNode.setDimensionType(dimensionType);
        treeNode.setDimensionMemberId(objectId);
        List<DimensionVo> dimensionVos = new ArrayList<>(10);
        // The parent's dimensions are copied into a new list, so adding this member leaves the
        // parent unchanged.
        dimensionVos.addAll(parentTreeNode.getDimensions().getDimensions());
        dimensionVos.add(new DimensionVo(dimensionType, "", Lists.newArrayList(new Object[]{objectId})));
        treeNode.setDimensions(new DimensionCollectionVo(dimensionVos));
        treeNode.setParentid(parentTreeNode.getId());
        // The map key is type plus member id, not the node id, so every node of one member lands
        // in the same list.
        treeNodeMap.computeIfAbsent(dimensionType + "_" + objectId, v -> new ArrayList<>(10)).add(treeNode);
        allTreeNodes.add(treeNode);
    }

    /**
     * 创建模板下的表节点
     *
     * @param parentTreeNode 父节点
     * @param treeNodeMap 子节点加到对应的父节点中
     * @param templateSheets 模板的表分录
     * @param allTreeNodes 所有的子节点
     */
    public static void createTemplateTreeNode(DimensionTreeNode parentTreeNode,
                                              Map<String, List<DimensionTreeNode>> treeNodeMap, List<DynamicObject> templateSheets, List<DimensionTreeNode> allTreeNodes) {
        for (DynamicObject entry : templateSheets) {
            DynamicObject dynamicObject = entry.getDynamicObject("entrysheet");
            if (dynamicObject == null) {
                continue;
            }
            String dimensionType = "tpo_sheet";
            String objectId = dynamicObject.getString("id");
            DimensionTreeNode treeNode = new DimensionTreeNode(new TreeNode());
            // Uses the same id scheme as createDimensionTreeNode, with this template node as the
            // prefix.
            treeNode.setId(parentTreeNode.getDimensionType() + "_" + parentTreeNode.getId() + "_" + dimensionType + "_" + objectId);
            treeNode.setText(dynamicObject.getString("name"));
            treeNode.setDimensionType(dimensionType);
            treeNode.setDimensionMemberId(objectId);
            List<DimensionVo> dimensionVos = new ArrayList<>(10);
            dimensionVos.addAll(parentTreeNode.getDimensions().getDimensions());
            dimensionVos.add(new DimensionVo(dimensionType, "", Lists.newArrayList(new Object[]{objectId})));
            treeNode.setDimensions(new DimensionCollectionVo(dimensionVos));
            // 有父表时挂在父表节点下，否则挂在模板节点下
            DynamicObject parentSheet = entry.getDynamicObject("parentsheet");
            if (parentSheet != null) {
                // Rebuilds the id that the parent sheet's own node gets under the same template
                // node. For example, template node "T" of type tpo_multi_template with parent
                // sheet 7 gives "tpo_multi_template_T_tpo_sheet_7".
                treeNode.setParentid(parentTreeNode.getDimensionType() + "_" + parentTreeNode.getId() + "_" +dimensionType + "_" + parentSheet.getString("id"));
            } else {
                treeNode.setParentid(parentTreeNode.getId());
            }
            treeNodeMap.computeIfAbsent(dimensionType + "_" + objectId, v -> new ArrayList<>(10)).add(treeNode);
            allTreeNodes.add(treeNode);
        }
    }

}
