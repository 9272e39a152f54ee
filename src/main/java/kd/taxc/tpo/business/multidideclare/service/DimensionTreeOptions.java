/*
 * Chainable holder of tree-building options. build() starts with the template tree hidden, and
 * setShowTemplateTree returns the same object so calls can be chained.
 */
package kd.taxc.tpo.business.multidideclare.service;

public class DimensionTreeOptions {

    public static DimensionTreeOptions build() {
        return new DimensionTreeOptions();
    }

    private boolean isShowTemplateTree = false;

    public boolean isShowTemplateTree() {
        return isShowTemplateTree;
    }

    public DimensionTreeOptions setShowTemplateTree(boolean showTemplateTree) {
        isShowTemplateTree = showTemplateTree;
        return this;
    }
}
