// Stand-in for the base module's SpreadUtils: only what the project calls, written from its callers.
// Smallest honest spread reading: the stored spread JSON is parsed, not rendered. Read are the sheets
// (root "sheets": key → {name, index, visible, rowCount, columnCount, spans [{row, rowCount, col,
// colCount}], data {dataTable {row {col {value, style}}}}}), each data cell's text (its value as text)
// and its style (a named style from root "namedStyles" [{name, ...}], an inline style object, or an
// inline style over its "parentName" style), of which the callers read formatter, hAlign, locked and
// backColor. A token text "${key}" ("${key%}", "${shown text|key}") gives the cell its key.
// Formulas, row/column styles and everything else in the JSON are ignored.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.refactor.template.domain.Style;

public class SpreadUtils {

    private SpreadUtils() {
    }

    /**
     * The spread document in a client reply: the text itself when it holds "sheets", else the document
     * under its "json", "spreadJson" or "data" member; text that is no JSON object is returned as it is.
     */
    public static String getJson(String reply) {
        JSONObject root = parse(reply);
        if (root == null || root.containsKey("sheets")) {
            return reply;
        }
        for (String member : new String[]{"json", "spreadJson", "data"}) {
            Object inner = root.get(member);
            if (inner instanceof String) {
                JSONObject document = parse((String) inner);
                if (document != null && document.containsKey("sheets")) {
                    return (String) inner;
                }
            } else if (inner instanceof JSONObject && ((JSONObject) inner).containsKey("sheets")) {
                return ((JSONObject) inner).toJSONString();
            }
        }
        return reply;
    }

    /**
     * The sheets of the document (only the one named sheetName when it is not null), in sheet order.
     * A sheet's row list is indexed by row number; each row holds one Cell per column, a merged range
     * holding one Cell (its anchor, with rowCount/colCount) and none for the cells it covers. Sheet ids
     * are the positions "0", "1", ...
     */
    public static List<Sheet> getSheets(String json, String sheetName) {
        List<Sheet> result = new ArrayList<>();
        JSONObject root = parse(json);
        if (root == null) {
            return result;
        }
        Map<String, Style> styles = parseStyles(root);
        LinkedHashMap<String, LinkedHashMap> sheets = sheetMap(root);
        int position = 0;
        for (Map.Entry<String, LinkedHashMap> entry : sheets.entrySet()) {
            String name = sheetName(entry);
            if (sheetName == null || sheetName.equals(name)) {
                result.add(buildSheet(entry, name, position, styles));
            }
            position++;
        }
        return result;
    }

    /** getSheets of every content tag (blank tags skipped), each sheet and cell carrying its database id. */
    public static List<Sheet> getSheetsBySheetContentTagWithDbId(Map<Long, String> contentTags) {
        List<Sheet> result = new ArrayList<>();
        if (contentTags == null) {
            return result;
        }
        for (Map.Entry<Long, String> entry : contentTags.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue().trim().isEmpty()) {
                continue;
            }
            for (Sheet sheet : getSheets(entry.getValue(), null)) {
                sheet.setDbId(entry.getKey());
                for (List<Cell> row : sheet.getRowList()) {
                    for (Cell cell : row) {
                        cell.setSheetDbId(String.valueOf(entry.getKey()));
                    }
                }
                result.add(sheet);
            }
        }
        return result;
    }

    /** The document's sheets, sheet key → sheet (nested objects as LinkedHashMap, arrays as List), in order. */
    public static LinkedHashMap<String, LinkedHashMap> getTemplateSheetMapFromJsonString(String json) {
        JSONObject root = parse(json);
        return root == null ? new LinkedHashMap<String, LinkedHashMap>() : sheetMap(root);
    }

    /** Whether the sheet is hidden ("visible" false or 0). */
    public static boolean isSheetInvisible(Map.Entry<String, LinkedHashMap> sheet) {
        Object visible = sheet == null || sheet.getValue() == null ? null : sheet.getValue().get("visible");
        if (visible == null) {
            return false;
        }
        String text = String.valueOf(visible).trim();
        return "false".equalsIgnoreCase(text) || "0".equals(text);
    }

    /** The document's named styles, name → Style. */
    public static Map<String, Style> parseStyles(JSONObject root) {
        Map<String, Style> result = new LinkedHashMap<>();
        JSONArray named = root == null ? null : root.getJSONArray("namedStyles");
        if (named == null) {
            return result;
        }
        for (int i = 0; i < named.size(); i++) {
            JSONObject style = named.getJSONObject(i);
            if (style != null && style.getString("name") != null) {
                result.put(style.getString("name"), new Style(style));
            }
        }
        return result;
    }

    /**
     * The sheet's data cells by row ("0", "1", ... in row order), each with row, col, rowCount/colCount
     * (from the sheet's spans), text, style and sheet name; every cell is also added to allCells when it
     * is not null.
     */
    public static Map<String, List<Cell>> getDataCell(Map.Entry<String, LinkedHashMap> sheet, Map<String, Style> styles, List<Cell> allCells) {
        Map<Integer, List<Cell>> byRow = new TreeMap<>();
        Map<String, int[]> spans = spans(sheet.getValue());
        String name = sheetName(sheet);
        Object data = sheet.getValue() == null ? null : sheet.getValue().get("data");
        Object table = data instanceof Map ? ((Map<?, ?>) data).get("dataTable") : null;
        if (table instanceof Map) {
            for (Map.Entry<?, ?> rowEntry : ((Map<?, ?>) table).entrySet()) {
                Integer row = toInt(rowEntry.getKey());
                if (row == null || !(rowEntry.getValue() instanceof Map)) {
                    continue;
                }
                Map<Integer, Cell> rowCells = new TreeMap<>();
                for (Map.Entry<?, ?> colEntry : ((Map<?, ?>) rowEntry.getValue()).entrySet()) {
                    Integer col = toInt(colEntry.getKey());
                    if (col == null || !(colEntry.getValue() instanceof Map)) {
                        continue;
                    }
                    Map<?, ?> node = (Map<?, ?>) colEntry.getValue();
                    Cell cell = newCell(name, row, col, spans.get(row + "," + col));
                    Object value = node.get("value");
                    cell.setText(value == null ? null : String.valueOf(value));
                    cell.setStyle(style(node.get("style"), styles));
                    rowCells.put(col, cell);
                }
                if (!rowCells.isEmpty()) {
                    byRow.put(row, new ArrayList<>(rowCells.values()));
                }
            }
        }
        Map<String, List<Cell>> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, List<Cell>> entry : byRow.entrySet()) {
            result.put(String.valueOf(entry.getKey()), entry.getValue());
            if (allCells != null) {
                allCells.addAll(entry.getValue());
            }
        }
        return result;
    }

    /** A zero-based row and column as a spreadsheet coordinate: (1, 1) → "B2", (0, 26) → "AA1". */
    public static String convertRowColToExcelCoordinate(int row, int col) {
        StringBuilder letters = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            int rest = (n - 1) % 26;
            letters.insert(0, (char) ('A' + rest));
            n = (n - 1) / 26;
        }
        return letters.append(row + 1).toString();
    }

    private static Sheet buildSheet(Map.Entry<String, LinkedHashMap> entry, String name, int position, Map<String, Style> styles) {
        Map<String, List<Cell>> dataCells = getDataCell(entry, styles, null);
        Map<String, int[]> spans = spans(entry.getValue());
        Map<String, Cell> byPosition = new LinkedHashMap<>();
        int rowCount = intValue(entry.getValue().get("rowCount"));
        int colCount = intValue(entry.getValue().get("columnCount"));
        for (List<Cell> cells : dataCells.values()) {
            for (Cell cell : cells) {
                byPosition.put(cell.getRow() + "," + cell.getCol(), cell);
                rowCount = Math.max(rowCount, cell.getRow() + cell.getRowCount());
                colCount = Math.max(colCount, cell.getCol() + cell.getColCount());
            }
        }
        Set<String> covered = new HashSet<>();
        for (int[] span : spans.values()) {
            rowCount = Math.max(rowCount, span[0] + span[1]);
            colCount = Math.max(colCount, span[2] + span[3]);
            for (int r = span[0]; r < span[0] + span[1]; r++) {
                for (int c = span[2]; c < span[2] + span[3]; c++) {
                    if (r != span[0] || c != span[2]) {
                        covered.add(r + "," + c);
                    }
                }
            }
        }
        Sheet sheet = new Sheet();
        sheet.setName(name);
        sheet.setId(String.valueOf(position));
        sheet.setIndex(position);
        List<List<Cell>> rows = sheet.getRowList();
        for (int r = 0; r < rowCount; r++) {
            List<Cell> row = new ArrayList<>();
            for (int c = 0; c < colCount; c++) {
                String at = r + "," + c;
                if (covered.contains(at)) {
                    continue;
                }
                Cell cell = byPosition.get(at);
                row.add(cell != null ? cell : newCell(name, r, c, spans.get(at)));
            }
            rows.add(row);
        }
        return sheet;
    }

    private static Cell newCell(String sheetName, int row, int col, int[] span) {
        Cell cell = new Cell();
        cell.setSheetName(sheetName);
        cell.setRow(row);
        cell.setCol(col);
        cell.setRowCount(span == null ? 1 : span[1]);
        cell.setColCount(span == null ? 1 : span[3]);
        return cell;
    }

    /** Spans of a sheet, "row,col" of the anchor → {row, rowCount, col, colCount}. */
    private static Map<String, int[]> spans(Map<?, ?> sheet) {
        Map<String, int[]> result = new LinkedHashMap<>();
        Object spans = sheet == null ? null : sheet.get("spans");
        if (spans instanceof List) {
            for (Object item : (List<?>) spans) {
                if (item instanceof Map) {
                    Map<?, ?> span = (Map<?, ?>) item;
                    int[] value = {intValue(span.get("row")), Math.max(1, intValue(span.get("rowCount"))),
                            intValue(span.get("col")), Math.max(1, intValue(span.get("colCount")))};
                    result.put(value[0] + "," + value[2], value);
                }
            }
        }
        return result;
    }

    private static Style style(Object node, Map<String, Style> styles) {
        if (node instanceof String) {
            return styles == null ? null : styles.get(node);
        }
        if (node instanceof Map) {
            Map<String, Object> merged = new LinkedHashMap<>();
            Object parent = ((Map<?, ?>) node).get("parentName");
            if (parent != null && styles != null && styles.get(String.valueOf(parent)) != null) {
                merged.putAll(styles.get(String.valueOf(parent)));
            }
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                merged.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return new Style(merged);
        }
        return null;
    }

    /** The report-item key of a token text "${key}" ("${key%}", "${shown text|key}"), else null. */
    public static String tokenKey(String text) {
        if (text == null) {
            return null;
        }
        String token = text.trim();
        if (!token.startsWith("${") || !token.endsWith("}")) {
            return null;
        }
        token = token.substring(2, token.length() - 1);
        if (token.endsWith("%")) {
            token = token.substring(0, token.length() - 1);
        }
        int bar = token.lastIndexOf('|');
        return bar >= 0 ? token.substring(bar + 1) : token;
    }

    private static String sheetName(Map.Entry<String, LinkedHashMap> sheet) {
        Object name = sheet.getValue() == null ? null : sheet.getValue().get("name");
        return name == null ? sheet.getKey() : String.valueOf(name);
    }

    /** The sheets of a parsed document in sheet order ("index" when every sheet has one, else as written). */
    private static LinkedHashMap<String, LinkedHashMap> sheetMap(JSONObject root) {
        LinkedHashMap<String, LinkedHashMap> result = new LinkedHashMap<>();
        JSONObject sheets = root.getJSONObject("sheets");
        if (sheets == null) {
            return result;
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(sheets.entrySet());
        boolean indexed = true;
        for (Map.Entry<String, Object> entry : entries) {
            indexed = indexed && entry.getValue() instanceof JSONObject && ((JSONObject) entry.getValue()).get("index") != null;
        }
        if (indexed) {
            entries.sort((a, b) -> Integer.compare(intValue(((JSONObject) a.getValue()).get("index")),
                    intValue(((JSONObject) b.getValue()).get("index"))));
        }
        for (Map.Entry<String, Object> entry : entries) {
            if (entry.getValue() instanceof JSONObject) {
                result.put(entry.getKey(), (LinkedHashMap) plain(entry.getValue()));
            }
        }
        return result;
    }

    /** A parsed JSON value with objects as LinkedHashMap and arrays as ArrayList (also for TemplateConfigMapBusiness). */
    public static Object plain(Object value) {
        if (value instanceof Map) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }

    /** The JSON object of the text (key order kept); null for blank text, bad JSON or a non-object (also for TemplateConfigMapBusiness). */
    public static JSONObject parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            Object parsed = JSON.parse(json, Feature.OrderedField);
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Integer toInt(Object key) {
        try {
            return Integer.valueOf(String.valueOf(key).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int intValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        Integer parsed = value == null ? null : toInt(value);
        return parsed == null ? 0 : parsed;
    }
}
