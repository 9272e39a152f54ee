// Stand-in for the base module's SheetFixTypeEnum: only what the project calls, written from its callers.
// The kinds of problem the model check (SbModelCheckFixService) reports. The base module's own
// wording is not in the project: fix type = the constant's name, the titles restate what each
// check in SbModelCheckFixService tests (from its comments), every kind is level "ERROR" (each
// one leaves a declaration cell or rule unusable), and the suggestion says what to mend.
package kd.taxc.bdtaxr.common.enums;

public enum SheetFixTypeEnum {
    BASEDATA_VOLID("报表项目的行或列为空", "为报表项目补齐行成员和列成员"),
    REPORTITEM_NOTCELL("报表项目没有生成单元格", "在表样中放置该报表项目的单元格，或删除该报表项目"),
    RELATION_REPEAT("同一单元格存在维度相交的取数规则", "调整取数规则的维度，使同一单元格的规则互不相交"),
    CELL_NOTREPORTITEM("单元格没有对应的报表项目", "为单元格绑定报表项目"),
    CELL_NOTFORMULA("单元格没有公式", "为单元格配置公式"),
    CELL_REPEAT("单元格编码重复", "修改单元格编码，使每个单元格唯一"),
    CELL_NOTMAPPING("单元格没有行列映射", "在行列映射中为该单元格配置二版单元格"),
    ENTITY_NOTEXIST("行列映射的实体不存在", "修改行列映射的实体编码"),
    PROPERTY_NOTEXIST("行列映射的字段不存在", "修改行列映射的字段"),
    PROPERTY_VOLID("行列映射的字段类型与列成员数据类型不一致", "数字或基础资料字段请映射到数字型列成员"),
    BASEDATA_REPEAT("编码重复", "修改编码，使其唯一");

    private static final String LEVEL_ERROR = "ERROR";

    private final String fixTitle;
    private final String suggestions;

    SheetFixTypeEnum(String fixTitle, String suggestions) {
        this.fixTitle = fixTitle;
        this.suggestions = suggestions;
    }

    public String getFixType() {
        return name();
    }

    public String getFixTitle() {
        return fixTitle;
    }

    public String getLevel() {
        return LEVEL_ERROR;
    }

    public String getSuggestions() {
        return suggestions;
    }
}
