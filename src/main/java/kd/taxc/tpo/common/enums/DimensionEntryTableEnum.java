/*
 * Registers, for each business entity table with multi-dimension inheritance, the table holding
 * its dimension entries and the table holding the member details under those entries. Each
 * constant is a fixed triple of table names set once in the constructor. The enum offers only
 * getters and no lookup by table name.
 */
package kd.taxc.tpo.common.enums;

/**
 *  多维度继承业务中使用的多个业务关系表与其对应的业务分录表，以及对应的业务分录维度详情表的对应关系
 *  entityTable-根据此实体动态关联多维度业务字段
 *  dimensionEntryTable-多维度业务分录表
 *  dimensionSubEntryTable-多维度业务分录维度详情表
 */
public enum DimensionEntryTableEnum {

   // 涉及到多维度继承业务的表都需要注册如下
    MULTIPLE_DIMENSION_TEMPLATE_TYPE("t_tctb_template_type", "t_tctb_template_type_wd","t_tctb_tpl_type_wd_detail"),

    MULTIPLE_DIMENSION_TEMPLATE("t_tpo_multi_template", "t_tpo_multi_template_wd","t_tpo_multi_tpl_wddetail"),

    MULTIPLE_DIMENSION_SHEET("t_tpo_template", "t_tpo_sheet_wd_entry","t_tpo_sheet_wd_detail"),

    MULTIPLE_DIMENSION_CELL("t_tpo_report_item", "t_tpo_sheet_bbx_entry","t_tpo_sheet_bbx_detail"),

    MULTIPLE_DIMENSION_ROW("t_tpo_row_member", "t_tpo_sheet_hw_entry","t_tpo_sheet_hw_detail"),

    MULTIPLE_DIMENSION_COL("t_tpo_col_member", "t_tpo_sheet_lw_entry","t_tpo_sheet_lw_detail"),

    ;
    private final String entityTable;
    private final String dimensionEntryTable;
    private final String dimensionSubEntryTable;

    DimensionEntryTableEnum(String entityTable, String dimensionEntryTable, String dimensionSubEntryTable) {
        this.entityTable = entityTable;
        this.dimensionEntryTable = dimensionEntryTable;
        this.dimensionSubEntryTable = dimensionSubEntryTable;
    }

    public String getEntityTable() {
        return entityTable;
    }

    public String getDimensionEntryTable() {
        return dimensionEntryTable;
    }

    public String getDimensionSubEntryTable() {
        return dimensionSubEntryTable;
    }
}
