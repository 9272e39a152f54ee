/*
 * Checks whether a sheet of a spreadsheet JSON still has a cell waiting for a ${row#col} token.
 * The sheet's dataTable is flattened into a sorted grid of trimmed texts. Each position inside the
 * grid's bounding box, narrowed to the selected rows and columns, is then tested against the texts
 * to its left and above it. Cells missing from the JSON read as empty.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 批量设置行列维度成员
 */
public class BatchMemberSettingService {

    private BatchMemberSettingService() {
    }

    /**
     * 页签的指定区域（行列为空时整个页签）中是否还有待标识的单元格：
     * 单元格为空（未标识为 ${行#列}），且同一行左侧有文本作为行标签、同一列上方有文本作为列标签
     * @param spreadJson 电子表格json
     * @param selRows 选中的行，为空时整个页签
     * @param selCols 选中的列，为空时整个页签
     * @param sheetName 页签名称
     */
    public static boolean hasIdentifyCell(String spreadJson, List<Integer> selRows, List<Integer> selCols, String sheetName) {
        // A blank JSON or sheet name gives false rather than an error, and so does a JSON without
        // the whole sheets → sheet → data → dataTable chain.
        if (StringUtil.isBlank(spreadJson) || StringUtil.isBlank(sheetName)) {
            return false;
        }
        JSONObject sheets = JSONObject.parseObject(spreadJson).getJSONObject("sheets");
        JSONObject sheet = sheets == null ? null : sheets.getJSONObject(sheetName);
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return false;
        }
        // 行号 → 列号 → 单元格文本
        Map<Integer, Map<Integer, String>> texts = new TreeMap<>();
        for (String rowKey : dataTable.keySet()) {
            JSONObject rowJson = dataTable.getJSONObject(rowKey);
            if (rowJson == null) {
                continue;
            }
            Map<Integer, String> rowTexts = new TreeMap<>();
            for (String colKey : rowJson.keySet()) {
                Object cell = rowJson.get(colKey);
                Object value = cell instanceof JSONObject ? ((JSONObject) cell).get("value") : cell;
                // A cell is either an object whose value field holds the text or a bare value.
                // Keys must be numeric strings, or Integer.valueOf throws NumberFormatException.
                rowTexts.put(Integer.valueOf(colKey), value == null ? "" : value.toString().trim());
            }
            texts.put(Integer.valueOf(rowKey), rowTexts);
        }
        // Both maps are TreeMaps, so lastKey is the largest index. An empty grid gives -1 and the
        // scan below does nothing.
        int maxRow = texts.isEmpty() ? -1 : ((TreeMap<Integer, Map<Integer, String>>) texts).lastKey();
        int maxCol = -1;
        for (Map<Integer, String> rowTexts : texts.values()) {
            if (!rowTexts.isEmpty()) {
                maxCol = Math.max(maxCol, ((TreeMap<Integer, String>) rowTexts).lastKey());
            }
        }
        for (int row = 0; row <= maxRow; row++) {
            // A null list means no restriction, while an empty list matches no row, so the result
            // is then false.
            if (selRows != null && !selRows.contains(row)) {
                continue;
            }
            for (int col = 0; col <= maxCol; col++) {
                if (selCols != null && !selCols.contains(col)) {
                    continue;
                }
                // For example, with "Tax" at (1,0), "Amount" at (0,1) and (1,1) empty, cell (1,1)
                // qualifies. If (1,1) held ${R#C} it would not, and a token to the left never
                // counts as a label.
                if (textOf(texts, row, col).isEmpty() && hasRowLabel(texts, row, col) && hasColLabel(texts, row, col)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String textOf(Map<Integer, Map<Integer, String>> texts, int row, int col) {
        Map<Integer, String> rowTexts = texts.get(row);
        String text = rowTexts == null ? null : rowTexts.get(col);
        return text == null ? "" : text;
    }

    private static boolean isToken(String text) {
        return text.startsWith("${") && text.endsWith("}");
    }

    private static boolean isLabel(String text) {
        return !text.isEmpty() && !isToken(text);
    }

    private static boolean hasRowLabel(Map<Integer, Map<Integer, String>> texts, int row, int col) {
        for (int left = 0; left < col; left++) {
            if (isLabel(textOf(texts, row, left))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasColLabel(Map<Integer, Map<Integer, String>> texts, int row, int col) {
        for (int up = 0; up < row; up++) {
            if (isLabel(textOf(texts, up, col))) {
                return true;
            }
        }
        return false;
    }
}
