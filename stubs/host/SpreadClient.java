// The stand-in host's spreadsheet client (no host API name): the client side of the Spread controls
// of one view, registered as the view's IClientViewProxy (a ClientViewProxy).
//
// It keeps one JSON document per spread key, in the form SpreadUtils reads: {"activeSheetIndex": i,
// "sheets": {NAME: {name, index, visible, rowCount, columnCount, spans [{row,rowCount,col,colCount}],
// data {dataTable {ROW {COL {value, style}}}}}}}. The control methods the plugins call are applied to
// it: setSpreadJson (null = one empty "Sheet1"), updataValue [{r,c,v,rc,cc}] (rc/cc > 1 adds a span),
// setCellStyle [{style, range [{r,c}]}] ("bkc" is stored as "backColor"), insertSheets {sheets
// [{index,name}]}, deleteSheets {index [i]}, setSheetVisible {index [i], visible}, activeSheetChange /
// newTab {index}, deleteRow / deleteCol {data [i...]} and insertRow / insertCol {data [i...]} (rows /
// columns removed or inserted at each index, in the order given), exportExcelFile {fileName} (an .xlsx
// of the cell texts, downloaded). getSpreadJson {callback "invokeAction", invokemethod M} is held
// until the client replies (the start's "reply"): then the view's plugin that has a public M(String)
// is called with the document. Any other method is only recorded. Every call is recorded.
// The view state of a spread is {sheetName: <active sheet>}; the host also keeps it in the page cache
// as "controlstates" = {KEY: {sheetName}} whenever the active sheet changes.
// Events from the client: select (selectedSpread), custom calls (askExecute), typing into a cell.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;

/**
 * invokeControlMethod records every call on the runtime, then edits the JSON document for that key
 * in place. document() creates an empty document the first time a key is touched, so edits and
 * reads never meet a missing spread. Sheets are looked up by their stored index field; an index
 * that matches no sheet falls back to the sheet at that position in insertion order, clamped into
 * range. getSpreadJson only queues the key and method name in pending, and reply() drains that
 * queue in order, rethrowing the plugin's runtime exceptions. Each change of the active sheet
 * rewrites the "controlstates" page-cache entry through activeChanged.
 */
public class SpreadClient extends ClientViewProxy {
    private final FormView view;
    private final Map<String, JSONObject> documents = new LinkedHashMap<>();
    private final List<String[]> pending = new ArrayList<>();

    public SpreadClient(FormView view) {
        this.view = view;
    }

    /** The client of a view. */
    public static SpreadClient of(FormView view) {
        return (SpreadClient) view.getService(kd.bos.form.IClientViewProxy.class);
    }

    /** The key of the view's first Spread control (from the form's metadata). */
    public static String spreadKey(FormView view) {
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (c.getValue().endsWith("Spread")) {
                return c.getKey();
            }
        }
        throw new IllegalStateException(view.getMeta().formId + " has no Spread control");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invokeControlMethod(String key, String methodName, Object... args) {
        Object arg = args == null || args.length == 0 ? null : args[0];
        String shown = "setSpreadJson".equals(methodName) ? (arg == null ? "null" : "(" + String.valueOf(arg).length() + " chars)")
                : JSON.toJSONString(arg);
        view.getRuntime().record(view, "spread " + key + " " + methodName + " " + shown);
        JSONObject params = arg instanceof Map ? JSON.parseObject(JSON.toJSONString(arg), Feature.OrderedField) : null;
        switch (methodName) {
            case "setSpreadJson":
                documents.put(key, arg == null ? emptyDocument() : JSON.parseObject(String.valueOf(arg), Feature.OrderedField));
                activeChanged(key);
                break;
            case "updataValue":
                for (Map<String, Object> v : (List<Map<String, Object>>) arg) {
                    JSONObject sheet = activeSheet(key);
                    int r = num(v.get("r"));
                    int c = num(v.get("c"));
                    cell(sheet, r, c).put("value", v.get("v"));
                    int rc = v.get("rc") == null ? 1 : num(v.get("rc"));
                    int cc = v.get("cc") == null ? 1 : num(v.get("cc"));
                    if ((rc > 1 || cc > 1) && span(sheet, r, c) == null) {
                        spans(sheet).add(new JSONObject(new LinkedHashMap<String, Object>()).fluentPut("row", r).fluentPut("rowCount", rc)
                                .fluentPut("col", c).fluentPut("colCount", cc));
                    }
                }
                break;
            case "setCellStyle":
                for (Map<String, Object> feature : (List<Map<String, Object>>) arg) {
                    Map<String, Object> style = (Map<String, Object>) feature.get("style");
                    for (Map<String, Object> at : (List<Map<String, Object>>) feature.get("range")) {
                        JSONObject cell = cell(activeSheet(key), num(at.get("r")), num(at.get("c")));
                        JSONObject cellStyle = cell.get("style") instanceof JSONObject ? cell.getJSONObject("style") : new JSONObject(true);
                        for (Map.Entry<String, Object> s : style.entrySet()) {
                            cellStyle.put("bkc".equals(s.getKey()) ? "backColor" : s.getKey(), s.getValue());
                        }
                        cell.put("style", cellStyle);
                    }
                }
                break;
            case "getSpreadJson":
                pending.add(new String[]{key, params == null ? null : params.getString("invokemethod")});
                break;
            case "insertSheets":
                for (Object item : params.getJSONArray("sheets")) {
                    JSONObject s = (JSONObject) item;
                    insertSheet(key, num(s.get("index")), s.getString("name"));
                }
                break;
            case "deleteSheets":
                for (Object index : params.getJSONArray("index")) {
                    sheets(key).remove(sheetAt(key, num(index)).getString("name"));
                }
                reindex(key);
                break;
            case "setSheetVisible":
                for (Object index : params.getJSONArray("index")) {
                    sheetAt(key, num(index)).put("visible", params.get("visible"));
                }
                break;
            case "activeSheetChange":
            case "newTab":
                document(key).put("activeSheetIndex", num(params.get("index")));
                activeChanged(key);
                break;
            case "deleteRow":
            case "deleteCol":
            case "insertRow":
            case "insertCol":
                for (Object index : params.getJSONArray("data")) {
                    shift(activeSheet(key), methodName.endsWith("Row"), num(index), methodName.startsWith("insert"));
                }
                break;
            case "exportExcelFile":
                String url = TempFiles.put((params.getString("fileName") == null ? "spread" : params.getString("fileName")) + ".xlsx",
                        excel(key), 3600);
                view.getRuntime().url(view, "download", url);
                break;
            default:
                break;
        }
    }

    @Override
    public Object getViewState(String key) {
        JSONObject doc = documents.get(key);
        Map<String, Object> state = new LinkedHashMap<>();
        if (doc != null) {
            state.put("sheetName", activeSheet(key).getString("name"));
        }
        return state;
    }

    // ---- events from the client ----

    /** The user selects cells (zero-based, inclusive): the view's ISpreadAction gets selectedSpread. */
    public void select(String key, int row1, int col1, int row2, int col2) {
        SpreadPostDataInfo post = new SpreadPostDataInfo();
        for (int r = row1; r <= row2; r++) {
            post.getSelRows().add(r);
        }
        for (int c = col1; c <= col2; c++) {
            post.getSelCols().add(c);
        }
        ISpreadAction action = view.getService(ISpreadAction.class);
        if (action == null) {
            view.getRuntime().record(view, "cells: nothing listens");
            return;
        }
        action.selectedSpread(new SpreadEvent((Spread) view.getControl(key), post));
    }

    /** A custom call of the client (params hold its "method"): the view's ISpreadAction gets askExecute. */
    public void custom(String key, Map<String, Object> params) {
        SpreadPostDataInfo post = new SpreadPostDataInfo();
        post.getInvokeParams().putAll(params);
        view.getService(ISpreadAction.class).askExecute(new SpreadEvent((Spread) view.getControl(key), post));
    }

    /** The user types text into a cell of the active sheet (nothing goes to the server). */
    public void type(String key, int row, int col, String text) {
        cell(activeSheet(key), row, col).put("value", text);
    }

    /** The client answers its held getSpreadJson requests; true when there was one. */
    public boolean reply() {
        boolean any = !pending.isEmpty();
        while (!pending.isEmpty()) {
            String[] request = pending.remove(0);
            String json = document(request[0]).toJSONString();
            Method method = null;
            AbstractFormPlugin target = null;
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                try {
                    method = plugin.getClass().getMethod(request[1], String.class);
                    target = plugin;
                    break;
                } catch (NoSuchMethodException e) {
                    // next plugin
                }
            }
            view.getRuntime().record(view, "spread " + request[0] + " reply " + request[1] + (target == null ? ": no plugin method" : ""));
            if (target != null) {
                try {
                    method.invoke(target, json);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return any;
    }

    /** The texts of the document's non-empty cells, "Sheet!A1" → text, for the start's print. */
    public Map<String, Object> texts(String key) {
        Map<String, Object> texts = new LinkedHashMap<>();
        if (documents.get(key) == null) {
            return texts;
        }
        for (Object s : sheets(key).values()) {
            JSONObject sheet = (JSONObject) s;
            for (Map.Entry<Integer, Map<Integer, Object>> row : table(sheet).entrySet()) {
                for (Map.Entry<Integer, Object> col : row.getValue().entrySet()) {
                    Object value = ((JSONObject) col.getValue()).get("value");
                    if (value != null && !"".equals(value)) {
                        texts.put(sheet.getString("name") + "!" + coordinate(row.getKey(), col.getKey()), value);
                    }
                }
            }
        }
        return texts;
    }

    /** "B2" → {1, 1}. */
    public static int[] position(String coordinate) {
        int col = 0;
        int i = 0;
        String upper = coordinate.toUpperCase();
        while (i < upper.length() && Character.isLetter(upper.charAt(i))) {
            col = col * 26 + (upper.charAt(i) - 'A' + 1);
            i++;
        }
        return new int[]{Integer.parseInt(upper.substring(i)) - 1, col - 1};
    }

    // ---- the document ----

    private static JSONObject emptyDocument() {
        JSONObject doc = new JSONObject(true);
        doc.put("activeSheetIndex", 0);
        doc.put("sheets", new JSONObject(true));
        doc.getJSONObject("sheets").put("Sheet1", newSheet("Sheet1", 0));
        return doc;
    }

    private static JSONObject newSheet(String name, int index) {
        JSONObject sheet = new JSONObject(true);
        sheet.put("name", name);
        sheet.put("index", index);
        sheet.put("rowCount", 20);
        sheet.put("columnCount", 10);
        sheet.put("data", new JSONObject(true).fluentPut("dataTable", new JSONObject(true)));
        return sheet;
    }

    private JSONObject document(String key) {
        JSONObject doc = documents.get(key);
        if (doc == null) {
            doc = emptyDocument();
            documents.put(key, doc);
        }
        return doc;
    }

    private JSONObject sheets(String key) {
        return document(key).getJSONObject("sheets");
    }

    private JSONObject sheetAt(String key, int index) {
        List<Object> all = new ArrayList<>(sheets(key).values());
        for (Object s : all) {
            if (num(((JSONObject) s).get("index")) == index) {
                return (JSONObject) s;
            }
        }
        // a spread without sheets has no sheet to read or write: an empty one stands for it
        return all.isEmpty() ? new JSONObject(true) : (JSONObject) all.get(Math.min(Math.max(index, 0), all.size() - 1));
    }

    private JSONObject activeSheet(String key) {
        Object active = document(key).get("activeSheetIndex");
        return sheetAt(key, active == null ? 0 : num(active));
    }

    private void insertSheet(String key, int index, String name) {
        if (sheets(key).containsKey(name)) {
            view.getRuntime().record(view, "spread " + key + ": a sheet " + name + " exists already, none inserted");
            return;
        }
        for (Object s : sheets(key).values()) {
            JSONObject sheet = (JSONObject) s;
            if (num(sheet.get("index")) >= index) {
                sheet.put("index", num(sheet.get("index")) + 1);
            }
        }
        sheets(key).put(name, newSheet(name, index));
    }

    private void reindex(String key) {
        List<JSONObject> ordered = new ArrayList<>();
        for (Object s : sheets(key).values()) {
            ordered.add((JSONObject) s);
        }
        ordered.sort((a, b) -> Integer.compare(num(a.get("index")), num(b.get("index"))));
        for (int i = 0; i < ordered.size(); i++) {
            ordered.get(i).put("index", i);
        }
    }

    private void activeChanged(String key) {
        JSONObject states = JSON.parseObject(view.getPageCache().get("controlstates") == null ? "{}"
                : view.getPageCache().get("controlstates"), Feature.OrderedField);
        states.put(key, new JSONObject(true).fluentPut("sheetName", activeSheet(key).getString("name")));
        view.getPageCache().put("controlstates", states.toJSONString());
    }

    private static JSONObject cell(JSONObject sheet, int r, int c) {
        JSONObject data = sheet.getJSONObject("data");
        if (data == null) {
            data = new JSONObject(true);
            sheet.put("data", data);
        }
        JSONObject table = data.getJSONObject("dataTable");
        if (table == null) {
            table = new JSONObject(true);
            data.put("dataTable", table);
        }
        JSONObject row = table.getJSONObject(String.valueOf(r));
        if (row == null) {
            row = new JSONObject(true);
            table.put(String.valueOf(r), row);
        }
        JSONObject cell = row.getJSONObject(String.valueOf(c));
        if (cell == null) {
            cell = new JSONObject(true);
            row.put(String.valueOf(c), cell);
        }
        return cell;
    }

    private static JSONArray spans(JSONObject sheet) {
        JSONArray spans = sheet.getJSONArray("spans");
        if (spans == null) {
            spans = new JSONArray();
            sheet.put("spans", spans);
        }
        return spans;
    }

    private static JSONObject span(JSONObject sheet, int r, int c) {
        for (Object s : spans(sheet)) {
            JSONObject span = (JSONObject) s;
            if (num(span.get("row")) == r && num(span.get("col")) == c) {
                return span;
            }
        }
        return null;
    }

    /** The sheet's cells, row → col → cell, in order. */
    private static Map<Integer, Map<Integer, Object>> table(JSONObject sheet) {
        Map<Integer, Map<Integer, Object>> rows = new TreeMap<>();
        JSONObject data = sheet.getJSONObject("data");
        JSONObject table = data == null ? null : data.getJSONObject("dataTable");
        if (table != null) {
            for (Map.Entry<String, Object> row : table.entrySet()) {
                Map<Integer, Object> cols = new TreeMap<>();
                for (Map.Entry<String, Object> col : ((JSONObject) row.getValue()).entrySet()) {
                    cols.put(Integer.valueOf(col.getKey()), col.getValue());
                }
                rows.put(Integer.valueOf(row.getKey()), cols);
            }
        }
        return rows;
    }

    /** Removes (or inserts) the row / column at index: the cells and spans after it move by one. */
    private static void shift(JSONObject sheet, boolean rows, int index, boolean insert) {
        JSONObject table = new JSONObject(true);
        for (Map.Entry<Integer, Map<Integer, Object>> row : table(sheet).entrySet()) {
            for (Map.Entry<Integer, Object> col : row.getValue().entrySet()) {
                int r = row.getKey();
                int c = col.getKey();
                int at = rows ? r : c;
                if (!insert && at == index) {
                    continue;
                }
                int moved = at < index ? at : insert ? at + 1 : at - 1;
                String rowKey = String.valueOf(rows ? moved : r);
                if (table.getJSONObject(rowKey) == null) {
                    table.put(rowKey, new JSONObject(true));
                }
                table.getJSONObject(rowKey).put(String.valueOf(rows ? c : moved), col.getValue());
            }
        }
        JSONObject data = sheet.getJSONObject("data");
        if (data == null) {
            data = new JSONObject(true);
            sheet.put("data", data);
        }
        data.put("dataTable", table);
        String countKey = rows ? "rowCount" : "columnCount";
        sheet.put(countKey, Math.max(0, num(sheet.get(countKey)) + (insert ? 1 : -1)));
        String spanKey = rows ? "row" : "col";
        for (Object s : spans(sheet)) {
            JSONObject span = (JSONObject) s;
            if (num(span.get(spanKey)) >= index + (insert ? 0 : 1)) {
                span.put(spanKey, num(span.get(spanKey)) + (insert ? 1 : -1));
            }
        }
    }

    private byte[] excel(String key) {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (Object s : sheets(key).values()) {
                JSONObject sheet = (JSONObject) s;
                XSSFSheet xs = book.createSheet(sheet.getString("name"));
                for (Map.Entry<Integer, Map<Integer, Object>> row : table(sheet).entrySet()) {
                    XSSFRow xr = xs.createRow(row.getKey());
                    for (Map.Entry<Integer, Object> col : row.getValue().entrySet()) {
                        Object value = ((JSONObject) col.getValue()).get("value");
                        xr.createCell(col.getKey()).setCellValue(value == null ? "" : String.valueOf(value));
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String coordinate(int row, int col) {
        StringBuilder letters = new StringBuilder();
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            letters.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return letters.append(row + 1).toString();
    }

    private static int num(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
    }
}
