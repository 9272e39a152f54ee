/*
 * Collects the keys used by a tree transfer control: the property names read from each tree node,
 * the id of a virtual root for the right-hand tree, the cache keys for both trees' data, and the
 * identifiers of the two tree views and the left tree's search box.
 */
package kd.taxc.tpo.formplugin.constant;

/**
 * 树形穿梭框控件常量
 *
 */
public class TreeTransferConstant {
	
	//树形穿梭框-树节点属性
	public static final String TREE_NODE_ID = "id";
	public static final String TREE_NODE_NAME = "name";
	public static final String TREE_NODE_NUMBER = "number";
	public static final String TREE_NODE_PARENT_ID = "parentid";
	public static final String TREE_NODE_PARENT_NAME = "parentname";
	
	//树形穿梭框-右侧虚拟根节点
	public static final String FAKE_RIGHT_TREE_ROOT = "fakeRightTreeRootNode";
	
	//树形穿梭框-树数据缓存Key
	public static final String LEFT_TREE_DATA = "leftTreeData";
	/**
	 * Paired with LEFT_TREE_DATA so that each side of the transfer caches its tree under its own
	 * key.
	 */
	public static final String RIGHT_TREE_DATA = "rightTreeData";
	
	//树视图控件标识
	public static final String TREE_LEFT = "tree_left";
	public static final String SEARCHAP_TREE_LEFT = "searchap_tree_left";
	public static final String TREE_RIGHT = "tree_right";
}
