/*
 * Wraps a platform TreeNode so that id, text and parent id pass straight through to it, while the
 * dimension fields live as string entries in the node's data map. The dimension collection is
 * stored as a JSON string, so the node carries only plain strings when it is serialized. getData
 * creates the map on first use and attaches it to the node. Every extra-field getter and setter
 * goes through it, so values stay on the wrapped node.
 */
package kd.taxc.tpo.common.vo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

/**
 * @Description 维度树节点TreeNode包装实体
 *              因为tpo引用的包路径是kd.bos.entity.tree.TreeNode
 *              复杂对象以json串形式存放在data属性中
 */
public class DimensionTreeNode {

    private TreeNode treeNode = null;

    /**
     * A null argument is replaced with a new empty TreeNode, so getTreeNode and the delegating
     * methods never meet a null node.
     */
    public DimensionTreeNode(TreeNode treeNode) {
        this.treeNode = treeNode;
        if (treeNode == null) {
            this.treeNode = new TreeNode();
        }
    }

    public String getId() {
        return treeNode.getId();
    }

    public void setId(String id) {
        treeNode.setId(id);
    }

    public String getText() {
        return treeNode.getText();
    }

    public void setText(String text) {
        treeNode.setText(text);
    }

    public String getParentid() {
        return treeNode.getParentid();
    }

    public void setParentid(String parentid) {
        treeNode.setParentid(parentid);
    }

    /**
     * Deserializes a new object on every call, so editing the returned value does not change the
     * node until setDimensions is called with it. A blank or missing entry yields an empty
     * DimensionCollectionVo, not null.
     */
    public DimensionCollectionVo getDimensions() {
        // 该属性是复杂对象，需要存json串，方便序列化输出
        String dimensionsJson = (String) getData().get("dimensions");
        if (StringUtil.isNotBlank(dimensionsJson)) {
            return SerializationUtils.fromJsonString(dimensionsJson, DimensionCollectionVo.class);
        }
        return new DimensionCollectionVo();
    }

    /**
     * The object is turned into JSON at once. Later changes to the passed object are not reflected
     * on the node.
     */
    public void setDimensions(DimensionCollectionVo dimensions) {
        Map<String, String> data = getData();
        data.put("dimensions", SerializationUtils.toJsonString(dimensions));
    }

    public String getDimensionType() {
        String dimensionType = (String) getData().get("dimensionType");
        // A missing or blank value comes back as "", so callers get a string and never null.
        return StringUtil.isNotBlank(dimensionType) ? dimensionType : "";
    }

    public void setDimensionType(String dimensionType) {
        Map<String, String> data = getData();
        data.put("dimensionType", dimensionType);
    }

    public String getDimensionMemberId() {
        String dimensionMemberId = (String) getData().get("dimensionMemberId");
        return StringUtil.isNotBlank(dimensionMemberId) ? dimensionMemberId : "";
    }

    public void setDimensionMemberId(String dimensionMemberId) {
        Map<String, String> data = getData();
        data.put("dimensionMemberId", dimensionMemberId);
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }

    /**
     * The node's data is cast without a check. A non-Map value there throws ClassCastException,
     * and non-String values make the String casts in the getters fail. When the data is null, a
     * new map is created and set on the node, so later puts persist on it.
     */
    public Map<String, String> getData() {
        Map<String, String> data = (Map<String, String>) treeNode.getData();
        if (data == null) {
            data = new HashMap<String, String>(10);
            treeNode.setData(data);
        }
        return data;
    }
}
