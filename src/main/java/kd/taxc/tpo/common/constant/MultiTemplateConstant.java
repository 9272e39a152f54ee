package kd.taxc.tpo.common.constant;

/**
 * 多版本模板常量类
 */
public class MultiTemplateConstant {
    /**
     * 多版本模板实体
     */
    public static final String TEMPLATE_ENTITYNAME = "tpo_multi_template";

    /**
     * 表样实体
     */
    public static final String SHEET_ENTITYNAME = "tpo_sheet";


    /**
     * 行次实体
     */
    public static final String REPORTITEM_ENTITYNAME = "tpo_report_item";

    /**
     * 行维度实体
     */
    public static final String ROW_ENTITYNAME = "tpo_row_member";

    /**
     * 列维度实体
     */
    public static final String COL_ENTITYNAME = "tpo_col_member";

    /**
     * 单元格取数实体
     */
    public static final String CELLCAL_ENTITYNAME = "tpo_template_rule_fetch";

    /**
     * 单元格校验实体
     */
    public static final String CELLCHECK_ENTITYNAME = "tpo_template_rule_check";

    /**
     * 样式实体
     */
    public static final String CELLSTYLE_ENTITYNAME = "tpo_template_rule_style";


    /**
     * 模板取数实体
     */
    public static final String CAL_ENTITYNAME = "tpo_rule_fetch";

    /**
     * 模板校验实体
     */
    public static final String CHECK_ENTITYNAME = "tpo_rule_check";

    /**
     * 模板样式实体
     */
    public static final String STYLE_ENTITYNAME = "tpo_rule_style";

    /**
     * 动行行次实体
     */
    public static final String DYNROW_ENTITYNAME = "bdtaxr_template_dynrow";


}
