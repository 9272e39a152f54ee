// The stand-in host's start (no host API name): reads commands from a file (or standard input),
// one a line, runs them through the form runtime as a user would, and prints what each did.
//
//   user ID | org ID                 the current user / org (host.Session)
//   data FILE                        JSON rows into the store: {"entity":[{field:value...}...]}
//                                    (a reference as an id, an entry as a list of row objects)
//   sql STATEMENT                    raw SQL on the H2 database
//   open FORMID [pk=ID] [p=v...]     opens a form (custom params p=v; a JSON value is parsed, 'v' stays text;
//                                    pk=#NUMBER opens the record of that number)
//   set FIELD VALUE [ROW]            sets a field (an entry field in ROW, else the focused row); a
//                                    text field gets the input focus (inputFocus) first
//   focus ENTRY ROW                  focuses an entry row
//   newrow ENTRY                     adds a row to an entry (it gets an id and the focus)
//   type KEY TEXT                    types text into an editor control (rich text)
//   click KEY | ok                   a toolbar item, button or field button; ok = click btnok, or on a
//                                    list: return the selected rows and close
//   op KEY                           an operation of the form
//   select PK...                     selects list rows
//   link FIELD ROW                   a hyperlink in an entry or list row
//   f7 FIELD ID...                   picks records in a field's look-up list
//   node TREEKEY ID | check TREEKEY ID...   a tree node click / check (checked nodes are selected too)
//   search KEY TEXT                  enter in a search box; on a list's filter panel TEXT is
//                                    "FIELD=VALUE ..." (none: no filter), then the list is searched
//   filter GRID FIELD COMPARE V[,V...] [or]   adds a row to a filter grid's condition (COMPARE:
//                                    a compare type id of kd.bos.entity.filter.FilterBuilder)
//   tab TABKEY PAGEKEY               selects a tab page
//   upload KEY FILE                  uploads a file into an attachment panel
//   answer yes|no|BUTTON             answers the confirm that is up (no = Cancel on an OK/Cancel
//                                    box; BUTTON: cancel, abort, retry, ignore)
//   form FORMID                      turns to the open form FORMID (the last opened), e.g. the
//                                    page that holds an embedded (InContainer) form
//   cell A1 TEXT                     types TEXT into a cell of the form's spread (active sheet)
//   cells A1[:B2]                    selects spread cells: the spread's "selected cells" event
//   spread METHOD [JSON]             a custom call of the spread client (askExecute), e.g.
//                                    spread activeSheetChange {"sheetName":"Sheet2","index":1}
//   reply                            the spread client answers its held getSpreadJson requests
//                                    ("client JSON reply": the plugin's callback method gets the JSON)
//   close                            closes the current form
//   print                            prints the current form's data (or list rows; and its trees' nodes;
//                                    on a form with "lists", also the rows of the list shown; the
//                                    visibility set on a grid's column editors)
//   query ENTITY FIELDS [FIELD OP VALUE]   prints rows of the store
//   import ENTITY FILE [TYPE]        imports the bills of FILE ({"ENTITY":[{field:value...}...]}, as
//                                    for data): each goes to the entity's import plugins (EntityMeta
//                                    "import"), or, when it has none, all are saved through the
//                                    entity's save operation with the option variable importtype=TYPE
//                                    (default "new")
//   files                            lists the temporary files (downloads); save URL FILE writes one
//                                    (URL "last": the newest)
//   # ...                            a comment
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Main {
    static {
        BosErrorCode.bOS.getCode(); // the host's error codes are ready before a plugin runs (not first made deep in a recursion)
    }

    private final FormRuntime runtime = new FormRuntime();
    private final PrintStream out;
    private File baseDir = new File(".");
    private int printed;
    private int outboxPrinted;

    public Main(PrintStream out) {
        this.out = out;
    }

    public FormRuntime getRuntime() {
        return runtime;
    }

    public static void main(String[] args) throws IOException {
        Main main = new Main(new PrintStream(System.out, true, "UTF-8"));
        InputStream in = System.in;
        if (args.length > 0) {
            File file = new File(args[0]);
            main.baseDir = file.getAbsoluteFile().getParentFile();
            in = new FileInputStream(file);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        boolean failed = false;
        String line;
        while ((line = reader.readLine()) != null) {
            failed |= !main.run(line);
        }
        System.exit(failed ? 1 : 0);
    }

    /** Runs one command and prints what it did; false when it failed. */
    public boolean run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return true;
        }
        out.println("> " + trimmed);
        boolean ok = true;
        try {
            execute(trimmed);
        } catch (RuntimeException | IOException e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            out.println("  failed: " + cause);
            ok = false;
        }
        List<String> log = runtime.getLog();
        for (; printed < log.size(); printed++) {
            out.println("  " + log.get(printed));
        }
        List<String> outbox = Outbox.messages();
        for (; outboxPrinted < outbox.size(); outboxPrinted++) {
            out.println("  outbox " + outbox.get(outboxPrinted));
        }
        return ok;
    }

    private FormView current() {
        FormView view = runtime.current();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    private void execute(String line) throws IOException {
        List<String> words = words(line);
        String command = words.get(0);
        switch (command) {
            case "user":
                Session.setUserId(Long.parseLong(words.get(1)));
                break;
            case "org":
                Session.setOrgId(Long.parseLong(words.get(1)));
                break;
            case "data":
                data(new String(Files.readAllBytes(file(words.get(1)).toPath()), StandardCharsets.UTF_8));
                break;
            case "sql":
                sql(line.substring(3).trim());
                break;
            case "open":
                open(words);
                break;
            case "set":
                runtime.setValue(current(), words.get(1), value(current(), words.get(1), words.get(2)),
                        words.size() > 3 ? Integer.valueOf(words.get(3)) : null);
                break;
            case "type":
                runtime.type(current(), words.get(1), words.get(2));
                break;
            case "newrow":
                runtime.newRow(current(), words.get(1));
                break;
            case "focus":
                runtime.focus(current(), words.get(1), Integer.parseInt(words.get(2)));
                break;
            case "click":
                runtime.click(current(), words.get(1));
                break;
            case "ok":
                if (current().getMeta().isList()) {
                    runtime.close(current());
                } else {
                    runtime.click(current(), "btnok");
                }
                break;
            case "op":
                runtime.operation(current(), words.get(1), OperateOption.create());
                break;
            case "select":
                runtime.select(current(), new ArrayList<Object>(words.subList(1, words.size())));
                break;
            case "link":
                runtime.link(current(), words.get(1), Integer.parseInt(words.get(2)));
                break;
            case "f7":
                runtime.f7(current(), words.get(1), new ArrayList<Object>(words.subList(2, words.size())));
                break;
            case "node":
                runtime.node(current(), words.get(1), words.get(2));
                break;
            case "check":
                runtime.check(current(), words.get(1), new ArrayList<>(words.subList(2, words.size())));
                break;
            case "search":
                runtime.search(current(), words.get(1), words.size() > 2 ? words.get(2) : "");
                break;
            case "filter":
                runtime.filterRow(current(), words.get(1), words.get(2), words.get(3),
                        java.util.Arrays.asList(words.get(4).split(",")), words.size() > 5 && "or".equals(words.get(5)));
                break;
            case "tab":
                runtime.tab(current(), words.get(1), words.get(2));
                break;
            case "upload":
                File f = file(words.get(2));
                runtime.upload(current(), words.get(1), f.getName(), Files.readAllBytes(f.toPath()));
                break;
            case "form":
                FormView turned = null;
                for (FormView open : runtime.openViews()) {
                    turned = open.getMeta().formId.equals(words.get(1)) ? open : turned;
                }
                if (turned == null) {
                    throw new IllegalArgumentException(words.get(1) + " is not open");
                }
                runtime.setCurrent(turned);
                break;
            case "cell":
                SpreadClient.of(current()).type(SpreadClient.spreadKey(current()), SpreadClient.position(words.get(1))[0],
                        SpreadClient.position(words.get(1))[1], words.size() > 2 ? words.get(2) : "");
                break;
            case "cells":
                String[] range = (words.get(1) + ":" + words.get(1)).split(":");
                int[] from = SpreadClient.position(range[0]);
                int[] to = SpreadClient.position(range[1]);
                SpreadClient.of(current()).select(SpreadClient.spreadKey(current()), from[0], from[1], to[0], to[1]);
                break;
            case "spread":
                JSONObject call = words.size() > 2 ? JSON.parseObject(line.substring(line.indexOf(words.get(1)) + words.get(1).length()).trim(), Feature.OrderedField)
                        : new JSONObject(true);
                call.put("method", words.get(1));
                SpreadClient.of(current()).custom(SpreadClient.spreadKey(current()), call);
                break;
            case "reply":
                boolean replied = false;
                for (FormView open : runtime.openViews()) {
                    replied |= SpreadClient.of(open).reply();
                }
                if (!replied) {
                    throw new IllegalStateException("no client request is waiting");
                }
                break;
            case "answer":
                runtime.answer(words.get(1));
                break;
            case "close":
                runtime.close(current());
                break;
            case "print":
                print(current());
                break;
            case "query":
                query(words);
                break;
            case "import":
                importBills(words.get(1), new String(Files.readAllBytes(file(words.get(2)).toPath()), StandardCharsets.UTF_8),
                        words.size() > 3 ? words.get(3) : "new");
                break;
            case "files":
                for (TempFiles.TempFile file : TempFiles.all()) {
                    out.println("  file " + file.getName() + " " + file.getBytes().length + " bytes " + file.getUrl());
                }
                break;
            case "save":
                List<TempFiles.TempFile> all = TempFiles.all();
                TempFiles.TempFile file = "last".equals(words.get(1)) && !all.isEmpty() ? all.get(all.size() - 1) : TempFiles.get(words.get(1));
                Files.write(file(words.get(2)).toPath(), file.getBytes());
                out.println("  written " + words.get(2));
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    private File file(String name) {
        File f = new File(name);
        return f.isAbsolute() || f.exists() ? f : new File(baseDir, name);
    }

    /** Splits a command line on blanks; "double quotes" keep blanks; within 'single quotes' every character stays as given. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        boolean single = false;
        for (char c : line.toCharArray()) {
            single ^= c == '\'' && !quoted;
            if (c == '"' && !single) {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted && !single) {
                if (word != null) {
                    words.add(word.toString());
                    word = null;
                }
            } else {
                if (word == null) {
                    word = new StringBuilder();
                }
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }

    private void open(List<String> words) {
        Map<String, Object> params = new LinkedHashMap<>();
        Object pk = null;
        for (String word : words.subList(2, words.size())) {
            int eq = word.indexOf('=');
            String key = word.substring(0, eq);
            String text = word.substring(eq + 1);
            if ("pk".equals(key) && text.startsWith("#")) {
                // pk=#NUMBER: the record of the form's entity whose number is NUMBER
                DynamicObject found = QueryServiceHelper.queryOne(FormMeta.of(words.get(1)).entity(), "id",
                        new QFilter[]{new QFilter("number", "=", text.substring(1))});
                if (found == null) {
                    throw new IllegalArgumentException("no record numbered " + text.substring(1));
                }
                pk = found.get("id");
            } else if ("pk".equals(key)) {
                pk = text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
            } else {
                params.put(key, parse(text));
            }
        }
        runtime.open(words.get(1), params, pk);
    }

    private static Object parse(String text) {
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            return text.substring(1, text.length() - 1); // 'text' stays text, even '[1,2]'
        }
        if (text.startsWith("{") || text.startsWith("[")) {
            return JSON.parse(text);
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /** A typed value for a field from its text: null, ids of references, dates, numbers, booleans. */
    static Object value(FormView view, String field, String text) {
        if ("null".equals(text)) {
            return null;
        }
        IDataEntityProperty p = FormRuntime.findProperty(view.getModel().getDataEntity().getDynamicObjectType(), field);
        if (p instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (String id : text.split(",")) {
                ids.add(id.trim());
            }
            return ids;
        }
        if (p instanceof BasedataProp) {
            return text;
        }
        Class<?> type = p instanceof DynamicProperty ? ((DynamicProperty) p).getPropertyType() : String.class;
        if (type == Date.class) {
            return DynamicObject.toDate(text);
        }
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        return text;
    }

    /** Loads JSON rows into the store. */
    public static void data(String json) {
        JSONObject all = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> entity : all.entrySet()) {
            JSONArray rows = (JSONArray) entity.getValue();
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(obj, rows.getJSONObject(i));
                objs.add(obj);
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
    }

    /** The import command: the entity's import plugins get each bill, else its save operation gets them all. */
    @SuppressWarnings("unchecked")
    void importBills(String entity, String json, String importType) {
        JSONArray bills = JSON.parseObject(json, Feature.OrderedField).getJSONArray(entity);
        List<String> plugins = EntityMeta.strings(entity, "import");
        if (!plugins.isEmpty()) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("importtype", importType);
            for (int i = 0; i < bills.size(); i++) {
                for (String name : plugins) {
                    try {
                        kd.bos.entity.plugin.IImportPlugin plugin = (kd.bos.entity.plugin.IImportPlugin) Class.forName(name).newInstance();
                        Map<String, Object> bill = JSON.parseObject(bills.getJSONObject(i).toJSONString(), Map.class);
                        List<Object> ids = new ArrayList<>();
                        for (Object saved : plugin.importData(bill, option, new ArrayList<>())) {
                            ids.add(saved instanceof DynamicObject ? ((DynamicObject) saved).getPkValue() : saved);
                        }
                        out.println("  imported " + ids);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("import plugin " + name + " cannot be created", e);
                    }
                }
            }
            return;
        }
        DynamicObject[] objs = new DynamicObject[bills.size()];
        for (int i = 0; i < bills.size(); i++) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject(entity);
            fill(objs[i], bills.getJSONObject(i));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("importtype", importType);
        kd.bos.entity.operate.result.OperationResult result = Operations.execute("save", entity, objs, option);
        out.println("  imported " + (result.getSuccessPkIds().isEmpty() ? "none" : result.getSuccessPkIds()));
        for (kd.bos.entity.operate.result.OperationResult.ErrorInfo error : result.getAllErrorInfo()) {
            out.println("  error: " + error.getMessage());
        }
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            IDataEntityProperty p = obj.getDynamicObjectType().getProperties().get(e.getKey());
            if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object id : (JSONArray) v) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (v instanceof JSONArray) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (int i = 0; i < ((JSONArray) v).size(); i++) {
                    fill(rows.addNew(), ((JSONArray) v).getJSONObject(i));
                }
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).getPropertyType() == Date.class && v != null) {
                obj.set(e.getKey(), DynamicObject.toDate(v));
            } else if (v instanceof Integer) {
                obj.set(e.getKey(), ((Integer) v).longValue());
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }

    private void sql(String statement) {
        try (Statement s = H2.connection().createStatement()) { // the one connection stays open
            if (s.execute(statement)) {
                try (ResultSet rs = s.getResultSet()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                        }
                        out.println("  " + JSON.toJSONString(row));
                    }
                }
            } else {
                out.println("  " + s.getUpdateCount() + " rows");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private void query(List<String> words) {
        QFilter[] filters = new QFilter[0];
        if (words.size() > 5) {
            String v = words.get(5);
            Object value = v.matches("-?\\d+") ? (Object) Long.valueOf(v) : v;
            filters = new QFilter[]{new QFilter(words.get(3), words.get(4), value)};
        }
        for (DynamicObject row : QueryServiceHelper.query(words.get(1), words.get(2), filters)) {
            out.println("  " + JSON.toJSONString(row.getValues(), SerializerFeature.WriteMapNullValue,
                    SerializerFeature.WriteDateUseDateFormat));
        }
    }

    private void print(FormView view) {
        out.println("  form " + view.getMeta().formId + (view.getMeta().entity() == null ? "" : " of " + view.getMeta().entity())
                + (view.getFormShowParameter().getCaption() == null ? "" : " caption " + view.getFormShowParameter().getCaption()));
        if (view.getMeta().isList()) {
            for (DynamicObject row : runtime.listRows(view)) {
                out.println("  row " + JSON.toJSONString(dump(row), SerializerFeature.WriteDateUseDateFormat));
                Map<String, Object> shown = runtime.shownCells(view, row);
                if (!shown.isEmpty()) {
                    out.println("    shown " + JSON.toJSONString(shown));
                }
            }
        } else {
            out.println("  data " + JSON.toJSONString(dump(view.getModel().getDataEntity()),
                    SerializerFeature.WriteDateUseDateFormat));
            out.println("  changed " + view.getModel().getDataChanged());
            for (DynamicObject row : view.getMeta().lists().isEmpty() ? new ArrayList<DynamicObject>() : runtime.listRows(view)) {
                out.println("  row " + JSON.toJSONString(dump(row), SerializerFeature.WriteDateUseDateFormat));
            }
        }
        if (!view.getVisibleStates().isEmpty()) {
            out.println("  visible " + view.getVisibleStates());
        }
        if (!view.getEnableStates().isEmpty()) {
            out.println("  enable " + view.getEnableStates());
        }
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (c.getValue().endsWith("Spread") && !SpreadClient.of(view).texts(c.getKey()).isEmpty()) {
                out.println("  spread " + c.getKey() + " " + JSON.toJSONString(SpreadClient.of(view).texts(c.getKey())));
            }
        }
        for (Map.Entry<String, String> c : view.getMeta().controls().entrySet()) {
            if (c.getValue().endsWith("TreeView")) {
                kd.bos.form.control.TreeView tree = view.getControl(c.getKey());
                List<String> nodes = new ArrayList<>();
                for (Map<String, Object> n : tree.getNodes()) {
                    nodes.add(n.get("id") + " " + n.get("text") + (n.get("parentid") == null || "".equals(n.get("parentid")) ? "" : " < " + n.get("parentid")));
                }
                Map<String, Object> focus = tree.getTreeState().getFocusNode();
                out.println("  tree " + c.getKey() + " " + nodes + " focus " + (focus == null ? null : focus.get("id")));
            }
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            out.println("  pagecache " + view.getPageCache().getAll().keySet());
        }
        for (Map.Entry<String, kd.bos.form.control.Control> c : view.getControls().entrySet()) {
            Object shown = null;
            if (c.getValue() instanceof kd.bos.form.field.ComboEdit && ((kd.bos.form.field.ComboEdit) c.getValue()).getComboItems() != null) {
                List<String> items = new ArrayList<>();
                for (kd.bos.form.field.ComboItem item : ((kd.bos.form.field.ComboEdit) c.getValue()).getComboItems()) {
                    items.add(item.getValue() + (item.getCaption() == null ? "" : " " + item.getCaption().getLocaleValue()));
                }
                shown = items;
            } else if (c.getValue() instanceof kd.bos.ext.form.control.CustomControl) {
                shown = JSON.toJSONString(((kd.bos.ext.form.control.CustomControl) c.getValue()).getData());
            } else if (c.getValue() instanceof kd.bos.form.control.RichTextEditor) {
                shown = ((kd.bos.form.control.RichTextEditor) c.getValue()).getText();
            } else if (c.getValue() instanceof kd.bos.form.control.EntryGrid) {
                Map<String, Boolean> columns = new LinkedHashMap<>(); // the visibility set on the grid's column editors
                for (kd.bos.form.field.FieldEdit edit : ((kd.bos.form.control.EntryGrid) c.getValue()).getFieldEdits()) {
                    if (edit.getVisible(edit.getKey()) != null) {
                        columns.put(edit.getKey(), edit.getVisible(edit.getKey()));
                    }
                }
                shown = columns.isEmpty() ? null : "columns visible " + columns;
            }
            if (shown != null) {
                out.println("  control " + c.getKey() + " " + shown);
            }
        }
    }

    /** A data object as plain maps: references as {id, number, name}, entries as lists. */
    static Map<String, Object> dump(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        DynamicObjectType type = obj.getDynamicObjectType();
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            names.add(p.getName());
        }
        for (String name : obj.getValues().keySet()) {
            if (!names.contains(name)) {
                names.add(name);
            }
        }
        if (!names.contains("id")) {
            names.add(0, "id");
        }
        for (String name : names) {
            IDataEntityProperty p = type.getProperties().get(name);
            Object v = p instanceof DynamicCollectionProperty || obj.getValues().containsKey(name) ? obj.get(name) : null;
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(p instanceof MulBasedataProp ? ref(row.get("fbasedataid")) : dump(row));
                }
                v = rows;
            } else {
                v = ref(v);
            }
            if (v != null || obj.getValues().containsKey(name)) {
                map.put(name, v);
            }
        }
        return map;
    }

    private static Object ref(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", ref.getPkValue());
            if (ref.getValues().containsKey("number")) {
                m.put("number", ref.get("number"));
            }
            if (ref.getValues().containsKey("name")) {
                m.put("name", ref(ref.get("name")));
            }
            return m;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }
}
