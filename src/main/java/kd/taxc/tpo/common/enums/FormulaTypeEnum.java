/*
 * Maps each formula kind, namely fetch, style and check, to two entity names: the template-level
 * rule entity and the per-cell rule entity. These names match the CAL, STYLE and CHECK and the
 * CELLCAL, CELLSTYLE and CELLCHECK constants in MultiTemplateConstant. There is no lookup by type
 * string.
 */
package kd.taxc.tpo.common.enums;

/**
 * 公式类型枚举
 */
public enum FormulaTypeEnum {

    /**
     * 取数公式
     */
    FETCH("fetch", "tpo_rule_fetch","tpo_template_rule_fetch"),
    /**
     * 风格设置
     */
    STYLE("style", "tpo_rule_style","tpo_template_rule_style"),
    /**
     * 校验公式
     */
    CHECK("check", "tpo_rule_check","tpo_template_rule_check");

    // 构造函数
    private FormulaTypeEnum(String type,String formulaEntityId,String cellFormulaEntityId){
        this.type = type;
        this.formulaEntityId = formulaEntityId;
        this.cellFormulaEntityId = cellFormulaEntityId;
    }

    /**
     * The fields are assigned once in the constructor above and have no setters.
     */
    private String type;
    private String formulaEntityId;
    private String cellFormulaEntityId;


    // get方法
    public String getType() {
        return this.type;
    }

    public String getFormulaEntityId() {
        return this.formulaEntityId;
    }

    public String getCellFormulaEntityId() {
        return this.cellFormulaEntityId;
    }
}
