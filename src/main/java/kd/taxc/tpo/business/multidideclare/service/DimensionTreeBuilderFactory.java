/*
 * Creates the builder class that the given DimensionTreeEnum names, using TypesContainer, then
 * returns the tree that builder makes from the options.
 */
package kd.taxc.tpo.business.multidideclare.service;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.tpo.common.enums.DimensionTreeEnum;

public class DimensionTreeBuilderFactory {

    public static TreeNode getTree(DimensionTreeEnum treeEnum, DimensionTreeOptions options){
        // The cast throws a ClassCastException at runtime if the created instance does not
        // implement DimensionTreeBuilder.
        DimensionTreeBuilder treeBuilder = (DimensionTreeBuilder) TypesContainer.createInstance(treeEnum.getBuilder());
        return treeBuilder.build(options);
    }
}
