/*
 * Contract for any class that turns DimensionTreeOptions into the root TreeNode of a tree.
 */
package kd.taxc.tpo.business.multidideclare.service;

import kd.bos.entity.tree.TreeNode;

public interface DimensionTreeBuilder {


    /**
     * 构建树
     * @param options
     * @return
     */
    TreeNode build(DimensionTreeOptions options);
}
