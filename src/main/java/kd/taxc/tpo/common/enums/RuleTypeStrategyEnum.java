/*
 * Binds each rule type to its tax type, rule type key, form id, rule number, group id and main
 * table, and lets each constant supply the extra list columns shown for that rule type. A caller
 * resolves a constant from a group id string with getStrategyByGroupId, which falls back to
 * DEFAULT. It then reads the fields or calls getListColumnByRuleType, whose overrides build a
 * field-key-to-caption map and pass it to getiListColumnsList. Public setters change the shared
 * constants, so any change is seen by every later caller in the JVM.
 */
package kd.taxc.tpo.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * @Description: 编辑规则枚举类
 */
public enum RuleTypeStrategyEnum {

    /**
     * getStrategyByGroupId matches this group id by its decimal string. The INCOME columns use
     * dotted keys that read a property through a referenced field.
     */
    INCOME("tcvat", "income", "tcvat_rule_income", "VAT-RULE-INCOME", 1870263476069751808L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            // With a HashMap the columns come out in the hash order of their keys, not in the
            // order they are put here. JJDJ uses a LinkedHashMap and so keeps insertion order.
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("taxation.name", ResManager.loadKDString("征收方式", "", ""));
                put("taxrate.name", ResManager.loadKDString("税率/征收率", "", ""));
                put("jzjt", ResManager.loadKDString("即征即退业务", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * ROLLOUT, DEDUCT and INCOME all add the jzjt column under the same caption, each next to its
     * own type column.
     */
    ROLLOUT("tcvat", "rollout", "tcvat_rule_rollout", "VAT-RULE-TOIT", 1870265525532515328L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("rollouttype.value", ResManager.loadKDString("转出类型", "", ""));
                put("jzjt", ResManager.loadKDString("即征即退业务", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    DEDUCT("tcvat", "deduct", "tcvat_rule_deduct", "VAT-RULE-INPUT", 1870264820906220544L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("deducttype.name", ResManager.loadKDString("抵扣类型", "", ""));
                put("jzjt", ResManager.loadKDString("即征即退业务", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    JZJTJXSE("tcvat", "jzjtintax", "tcvat_rule_jzjt_jxse", "VAT-RULE-JZJT", 1952160271401603072L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("jzjtlx", ResManager.loadKDString("即征即退类型", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * DIFF, PERPRE, DEDUCTION and the other one-column constants yield a single-element list, so
     * the map type has no effect on their order.
     */
    DIFF("tcvat", "diff", "tcvat_rule_diff", "VAT-RULE-DIFF", 1870264280101051392L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("difftype.value", ResManager.loadKDString("差额扣除类型", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    PERPRE("tcvat", "perpre", "tcvat_rule_perpre", "VAT-RULE-PERPRE", 1870265821113505792L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("perpreproduct.value", ResManager.loadKDString("分次预缴项目类型", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    DEDUCTION("tcvat", "deduction", "tcvat_rule_deduction", "VAT-RULE-RELIEFS", 1870266078643771392L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("reductiontype", ResManager.loadKDString("减税项目类型", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * JJDJ is the only constant whose captions pass a resource key and an app id to loadKDString.
     * It is also the only one using a LinkedHashMap, so its columns always appear as jjdj,
     * notjjdj, jzjt.
     */
    JJDJ("tcvat", "jjdj", "tcvat_rule_jjdj", "VAT-RULE-JJDJ", 2337819136245234688L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new LinkedHashMap<String, String>() {{
                put("jjdj", ResManager.loadKDString("加计抵减项目","RuleTypeStrategyEnum_0","taxc-tpo"));
                put("notjjdj",ResManager.loadKDString("不得加计抵减的进项税额","RuleTypeStrategyEnum_1","taxc-tpo"));
                put("jzjt",ResManager.loadKDString("即征即退业务","RuleTypeStrategyEnum_2","taxc-tpo"));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    MDTS("tcvat", "mdts", "tcvat_rule_mdts", "VAT-RULE-ExportRefund", 1870266309020112896L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("mdtype", ResManager.loadKDString("免抵类型", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },

    PREPAY("tcvat", "prepay", "tcvat_rule_prepay", "VAT-RULE-PRE", 1889922790833095680L, "tcvat_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    APPORTION("tcvat", "apportion", "tcvat_rule_apportion", "VAT-Prorate", 1890543755803520000L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("wfhfzclx", ResManager.loadKDString("无法划分转出类型", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * WKPSR shows the same three captions as INCOME, but each key starts with rulename., so the
     * values are reached through the rulename field.
     */
    WKPSR("tcvat", "wkpsr", "tcvat_rule_wkpsr", "VAT-UNINRE", 1890632930188217344L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("rulename.taxation.name", ResManager.loadKDString("征收方式", "", ""));
                put("rulename.taxrate.name", ResManager.loadKDString("税率/征收率", "", ""));
                put("rulename.jzjt", ResManager.loadKDString("即征即退业务", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    PRODUCT("tcvat", "product", "tcvat_ncp_product_rule", "VAT-RULE-FP", 1891260790015877120L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("cpmc", ResManager.loadKDString("产品名称", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    NCP("tcvat", "ncp", "tcvat_ncp_rule", "VAT-RULE-AP", 1891260951278477312L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("ylfl", ResManager.loadKDString("用途", "", ""));
                put("hyncp", ResManager.loadKDString("耗用农产品名称", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    LDTS("tcvat", "ldts", "tcvat_rule_refund", "VAT-RULE-LDTS", 1891379881984783360L, "tcvat_all_rule_config") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("refundtype", ResManager.loadKDString("退税企业类型", "", ""));
            }};
            return getiListColumnsList(columnMap);
        }
    },
    /**
     * The constant name is lowercase, so valueOf("refund") resolves it and valueOf("REFUND")
     * throws IllegalArgumentException.
     */
    refund("tcvat", "refund", "tcvat_rule_incomeproject", "VAT-RULE-refund", 1891408507782290432L, "tcvat_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },

    /**
     * JZJTXX keeps its rule type key in upper case, unlike the lowercase keys elsewhere, so any
     * string comparison on it must match that case.
     */
    JZJTXX("tcvat", "JZJTXX", "tcvat_rule_outputproject", "VAT-RULE-JZJTX", 1891408824250915840L, "tcvat_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    /**
     * The nine constants from SRCB through SSYH share the form id tccit_year_rule and differ in
     * rule type, rule number and group id. SRCB and PREFERENTIAL share the rule number income, so
     * the rule number alone does not identify a constant.
     */
    SRCB("tccit", "srcb", "tccit_year_rule", "income", 1928961577395311616L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    PERIODFEE("tccit", "periodfee", "tccit_year_rule", "period", 1928962011790986240L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    DEDUCTADJUST("tccit", "deductadjust", "tccit_year_rule", "ajust", 1928965294681115648L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    SAMESOLD("tccit", "samesold", "tccit_year_rule", "dsale", 1928965632825906176L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    ZCAJUST("tccit", "zcajust", "tccit_year_rule", "zcajust", 1928965938892657664L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    INCOMEADJUST("tccit", "incomeadjust", "tccit_year_rule", "srajust", 1928966301834171392L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    TSSX("tccit", "tssx", "tccit_year_rule", "tssx", 1928966623143023616L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    HJOTHER("tccit", "hjother", "tccit_year_rule", "other", 1928966964920079360L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    SSYH("tccit", "ssyh", "tccit_year_rule", "ssyh", 1928967322140562432L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    PROFITS("tccit", "profits", "tccit_profits_rule", "profits", 1928968801094093824L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    FBSX("tccit", "fbsx", "tccit_fbsx_rule", "fbsx", 2270474286139454464L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    PREFERENTIAL("tccit", "preferential", "tccit_preferential_item", "income", 1928969244809516032L,  "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    DEPRECIATION("tccit", "depreciation", "tccit_depreciate_rule", "depreciate", 1928969677351308288L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    YJOTHER("tccit", "yjother", "tccit_other_rule", "yjother", 1928970280542557184L,"tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    STANDINGBOOK("tccit", "standingbook", "tccit_standbook_rule_item", "standbook", 1928972325081205760L, "tccit_all_rule_config") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    /**
     * The two tcct constants repeat one string as rule type, form id and rule number. Their main
     * table is tcct_accessconfig instead of an all_rule_config table.
     */
    TCCT_SBXRULE("tcct", "tcct_sbxrule", "tcct_sbxrule", "tcct_sbxrule", 2210365951034081280L, "tcct_accessconfig") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    TCCT_WGKCRULE("tcct", "tcct_wgkcrule", "tcct_wgkcrule", "tcct_wgkcrule", 2210366289833181184L, "tcct_accessconfig") {
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    },
    /**
     * DEFAULT is what getStrategyByGroupId returns when nothing else matches. Its form id, rule
     * number and main table are empty and its group id is 0, so the string "0" also resolves to it
     * directly. It adds no list columns.
     */
    DEFAULT("tcvat", "default", "", "", 0L, "") {
        @Override
        public List<IListColumn> getListColumnByRuleType() {
            return new ArrayList<>(0);
        }
    };

    /**
     * Every tcvat constant uses tcvat_all_rule_config, every tccit one tccit_all_rule_config, the
     * two tcct ones tcct_accessconfig, and DEFAULT an empty string.
     */
    private String mainTable;

    /**
     * columnMap 填充列表列
     */
    public static List<IListColumn> getiListColumnsList(Map<String, String> columnMap) {
        // Builds one ListColumn per map entry, in the map's iteration order, with the key as the
        // list field key and the value as the caption. Ordering and filtering are also allowed on
        // blank values. An empty map gives an empty list, and the capacity of 5 only sizes the
        // first backing array. Example: DEDUCT's map yields two columns, deducttype.name and jzjt,
        // in hash order.
        List<IListColumn> list = new ArrayList<>(5);
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            ListColumn taxationColumn = new ListColumn();
            taxationColumn.setListFieldKey(entry.getKey());
            taxationColumn.setBlankFieldCanOrderAndFilter(true);
            taxationColumn.setCaption(new LocaleString(entry.getValue()));
            list.add(taxationColumn);
        }
        return list;
    }

    // 根据税种属性动态填充列表列
    public abstract List<IListColumn> getListColumnByRuleType();

    /**
     *     税种标识
     */
    private String taxType;

    /**
     *  规则类型
     */
    private String ruleType;

    /**
     *  单据标识
     */
    private String formId;

    /**
     *  单据编号
     */
    private String ruleNumber;

    /**
     *  分组标识
     */
    private Long groupId;


    public String getTaxType() {
        return taxType;
    }

    /**
     * Setters change the enum constant itself, which is a single shared instance. A value set here
     * replaces the declared one for every caller.
     */
    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * setGroupId changes what getStrategyByGroupId matches. A null value makes that lookup throw
     * NullPointerException once it reaches this constant, because the lookup calls toString on
     * each group id.
     */
    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getMainTable() {
        return mainTable;
    }

    public void setMainTable(String mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * Arguments are stored as given; groupId is boxed to Long from the long literals above.
     */
    RuleTypeStrategyEnum(String taxType, String ruleType, String formId, String ruleNumber, Long groupId, String mainTable) {
        this.taxType = taxType;
        this.ruleType = ruleType;
        this.formId = formId;
        this.ruleNumber = ruleNumber;
        this.groupId = groupId;
        this.mainTable = mainTable;
    }

    /**
     * Compares the argument with each constant's group id as a decimal string, in declaration
     * order, and returns the first match. With no match it returns DEFAULT rather than null; this
     * includes a null argument and a value with leading zeros or spaces. Example:
     * "1870264820906220544" gives DEDUCT, but "01870264820906220544" gives DEFAULT. Group ids
     * differ across constants, so at most one can match.
     */
    public static RuleTypeStrategyEnum getStrategyByGroupId(String groupId) {
        for (RuleTypeStrategyEnum value : RuleTypeStrategyEnum.values()) {
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        // 未匹配到分组时返回默认策略
        return RuleTypeStrategyEnum.DEFAULT;
    }
}
