/*
 * Pairs each dimension-governance tree type key with the fully qualified class name of the builder
 * for that tree. The builder is held as a String, so a misspelt name passes compilation and fails
 * only when something resolves the class by that name.
 */
package kd.taxc.tpo.common.enums;

/**
 * 多维度治理页面树类型
 */
public enum DimensionTreeEnum {
    /**
     * 多版本模板列表左树
     */
    TEMPLATE_LIST_TREE("template_list_tree", "kd.taxc.tpo.business.multidideclare.service.impl.TemplateDimensionTreeBuilder"),
    /**
     * sheet列表左树
     */
    SHEET_LIST_TREE("sheet_list_tree", "kd.taxc.tpo.business.multidideclare.service.impl.SheetListDimensionTreeBuilder"),
    /**
     * sheet编辑页面左树
     */
    SHEET_EDIT_TREE("sheet_edit_tree", "kd.taxc.tpo.business.multidideclare.service.impl.SheetEditDimensionTreeBuilder");

    /**
     * The fields are not final but have no setters, so they keep their constructor values.
     */
    private String type;
    private String builder;
    // 构造函数
    private DimensionTreeEnum(String type, String builder){
        this.type = type;
        this.builder = builder;
    }
    // get方法
    public String getType() {
        return this.type;
    }

    public String getBuilder() {
        return this.builder;
    }
}
