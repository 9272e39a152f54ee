/*
 * Builds lookup tables that turn the labels written in the spreadsheet into stored codes for data
 * types, fetch rule types, style types and column number formats. Each key is the text
 * ResManager.loadKDString returns for a resource id under the taxc-tpo module, so a lookup must
 * use exactly that label. Each call builds a fresh HashMap and returns it wrapped as unmodifiable,
 * so callers cannot add entries and the methods share no state.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class DeclareConfigMappings {

    /**
     * Resource module passed to every loadKDString call; changing it changes where all labels are
     * resolved.
     */
    private static final String MODULE = "taxc-tpo";

    public Map<String, String> buildDataTypeMap() {
        // Maps a data type label to its code; for example, the integer label gives "integer", and
        // a label not listed gives null from get.
        Map<String, String> map = new HashMap<>(8);
        map.put(ResManager.loadKDString("字符串", "DeclareConfigMappings_dataType_string", MODULE, new Object[0]), "string");
        map.put(ResManager.loadKDString("小数", "DeclareConfigMappings_dataType_decimal", MODULE, new Object[0]), "decimal");
        map.put(ResManager.loadKDString("整数", "DeclareConfigMappings_dataType_integer", MODULE, new Object[0]), "integer");
        map.put(ResManager.loadKDString("日期", "DeclareConfigMappings_dataType_date", MODULE, new Object[0]), "date");
        map.put(ResManager.loadKDString("基础资料", "DeclareConfigMappings_dataType_basedata", MODULE, new Object[0]), "basedata");
        return Collections.unmodifiableMap(map);
    }

    public Map<String, String> buildRuleTypeMap() {
        // Only two fetch rule types exist, text and number, so any other label finds no code.
        Map<String, String> map = new HashMap<>(4);
        map.put(ResManager.loadKDString("文本", "DeclareConfigMappings_ruleType_text", MODULE, new Object[0]), "text");
        map.put(ResManager.loadKDString("数值", "DeclareConfigMappings_ruleType_number", MODULE, new Object[0]), "number");
        return Collections.unmodifiableMap(map);
    }

    public Map<String, String> buildStyleTypeMap() {
        Map<String, String> map = new HashMap<>(16);
        // Style codes are the strings "1" to "11", numbered in the order the labels appear.
        map.put(ResManager.loadKDString("输入框", "DeclareConfigMappings_styleType_1", MODULE, new Object[0]), "1");
        map.put(ResManager.loadKDString("下拉框", "DeclareConfigMappings_styleType_2", MODULE, new Object[0]), "2");
        map.put(ResManager.loadKDString("复选框", "DeclareConfigMappings_styleType_3", MODULE, new Object[0]), "3");
        map.put(ResManager.loadKDString("单选框", "DeclareConfigMappings_styleType_4", MODULE, new Object[0]), "4");
        // The basedata label is also a key in the data type map, but because the maps are separate
        // it means "5" here and "basedata" there.
        map.put(ResManager.loadKDString("基础资料", "DeclareConfigMappings_styleType_5", MODULE, new Object[0]), "5");
        map.put(ResManager.loadKDString("URL", "DeclareConfigMappings_styleType_6", MODULE, new Object[0]), "6");
        map.put(ResManager.loadKDString("加密文本", "DeclareConfigMappings_styleType_7", MODULE, new Object[0]), "7");
        map.put(ResManager.loadKDString("格式化", "DeclareConfigMappings_styleType_8", MODULE, new Object[0]), "8");
        // Unlike the other labels, this default text is the plain word dataformat, and it maps to
        // "9" while the separate formatting label maps to "8".
        map.put(ResManager.loadKDString("dataformat", "DeclareConfigMappings_styleType_9", MODULE, new Object[0]), "9");
        map.put(ResManager.loadKDString("文本域", "DeclareConfigMappings_styleType_10", MODULE, new Object[0]), "10");
        map.put(ResManager.loadKDString("合并列", "DeclareConfigMappings_styleType_11", MODULE, new Object[0]), "11");
        return Collections.unmodifiableMap(map);
    }

    public Map<String, String> buildColFormatMap() {
        Map<String, String> map = new HashMap<>(16);
        // Values are number format patterns whose count of zeros after the point matches the
        // precision in the label, so the two-place label gives "#0.00". Precisions 7 and 9 have no
        // entry, and the percent label maps to the bare "%".
        map.put(ResManager.loadKDString("精确2位", "DeclareConfigMappings_colFormat_p2", MODULE, new Object[0]), "#0.00");
        map.put(ResManager.loadKDString("精确3位", "DeclareConfigMappings_colFormat_p3", MODULE, new Object[0]), "#0.000");
        map.put(ResManager.loadKDString("精确4位", "DeclareConfigMappings_colFormat_p4", MODULE, new Object[0]), "#0.0000");
        map.put(ResManager.loadKDString("精确5位", "DeclareConfigMappings_colFormat_p5", MODULE, new Object[0]), "#0.00000");
        map.put(ResManager.loadKDString("精确6位", "DeclareConfigMappings_colFormat_p6", MODULE, new Object[0]), "#0.000000");
        map.put(ResManager.loadKDString("精确8位", "DeclareConfigMappings_colFormat_p8", MODULE, new Object[0]), "#0.00000000");
        map.put(ResManager.loadKDString("精确10位", "DeclareConfigMappings_colFormat_p10", MODULE, new Object[0]), "#0.0000000000");
        map.put(ResManager.loadKDString("百分数", "DeclareConfigMappings_colFormat_percent", MODULE, new Object[0]), "%");
        return Collections.unmodifiableMap(map);
    }
}
