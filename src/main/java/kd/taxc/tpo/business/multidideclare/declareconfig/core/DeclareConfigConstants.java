/*
 * Shared names and indexes for the declaration configuration code. They cover the entity names
 * used in queries, their physical table names with the t_ prefix, two fixed dimension ids, the
 * column positions of the import spreadsheet and a set of main-table entity names. Interface
 * fields are implicitly public static final, so every class that refers to them sees the same
 * values.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public interface DeclareConfigConstants {

    /**
     * 常量定义
     */
    String TPO_TEMPLATE = "tpo_template";
    String TPO_ROW_MEMBER = "tpo_row_member";
    String TPO_COL_MEMBER = "tpo_col_member";
    String TPO_REPORT_ITEM = "tpo_report_item";
    String TPO_RULE_FETCH = "tpo_rule_fetch";
    String TPO_TEMPLATE_RULE_FETCH = "tpo_template_rule_fetch";
    String TPO_RULE_STYLE = "tpo_rule_style";
    String TPO_TEMPLATE_RULE_STYLE = "tpo_template_rule_style";

    /**
     * Table-level counterparts of the entity names above, kept next to them so the two spellings
     * stay in step.
     */
    String T_TPO_ROW_MEMBER = "t_tpo_row_member";
    String T_TPO_COL_MEMBER = "t_tpo_col_member";
    String T_TPO_REPORT_ITEM = "t_tpo_report_item";

    String T_TPO_RULE_FETCH = "t_tpo_rule_fetch";
    String T_TPO_RULE_STYLE = "t_tpo_rule_style";

    Long ROW_DIMENSION_ID = 1477594605435224064L;
    Long COL_DIMENSION_ID = 1477594945425507328L;


    // Excel列索引常量
    int COL_SHEET_NUMBER = 0;           // 表单编码
    /**
     * Together with the sheet number column at 0, these indexes run from 0 to 17 without gaps, one
     * per spreadsheet column. Inserting a column into the layout means shifting every later index.
     */
    int COL_EXCEL_INDEX = 1;            // 表达式索引号
    int COL_PARENT_ROW_NUMBER = 2;      // 上级行次
    int COL_ROW_NUMBER = 3;             // 行次
    int COL_ROW_NAME = 4;               // 科目名称
    int COL_PARENT_COL_NUMBER = 5;      // 上级报表项目编码
    int COL_COL_NUMBER = 6;             // 报表项目编码
    int COL_COL_NAME = 7;               // 报表项目内容
    int COL_COL_TYPE = 8;               // 数据类型
    int COL_COL_FORMAT = 9;             // 精度类型
    int COL_COL_MAX_LENGTH = 10;        // 录入最大长度
    int COL_COL_DEFAULT_VALUE = 11;     // 取数默认值
    int COL_FETCH_NUMBER = 12;          // 取数编码
    int COL_FETCH_TYPE = 13;            // 取数类型
    int COL_FETCH_CONTENT = 14;         // 取数内容
    int COL_STYLE_NUMBER = 15;          // 样式设置编码
    int COL_STYLE_TYPE = 16;            // 样式类型
    int COL_STYLE_CONTENT = 17;         // 样式内容

    // 主表行次数据所在的表
    Set<String> MAIN_TABLE_ROW_NUMBERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "tpo_declare_main_tsc",
                    "tpo_declare_main_tsd"
            ))
    );
}
