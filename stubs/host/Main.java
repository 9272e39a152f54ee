// The stand-in host's start (no host API name): reads commands from a file (or standard input),
// one a line, runs them through the form runtime as a user would, and prints what each did.
//
//   user ID | org ID                 the current user / org (host.Session)
//   data FILE                        JSON rows into the store: {"entity":[{field:value...}...]}
//                                    (a reference as an id, an entry as a list of row objects)
//   sql STATEMENT                    raw SQL on the H2 database
//   open FORMID [pk=ID] [p=v...]     opens a form (custom params p=v; a JSON value is parsed)
//   set FIELD VALUE [ROW]            sets a field (an entry field in ROW, else the focused row)
//   focus ENTRY ROW                  focuses an entry row
//   click KEY | ok                   a toolbar item, button or field button; ok = click btnok, or on a
//                                    list: return the selected rows and close
//   op KEY                           an operation of the form
//   select PK...                     selects list rows
//   link FIELD ROW                   a hyperlink in an entry or list row
//   f7 FIELD ID...                   picks records in a field's look-up list
//   node TREEKEY ID | check TREEKEY ID...   a tree node click / check
//   search KEY TEXT                  enter in a search box
//   tab TABKEY PAGEKEY               selects a tab page
//   upload KEY FILE                  uploads a file into an attachment panel
//   answer yes|no                    answers the confirm that is up
//   close                            closes the current form
//   print                            prints the current form's data (or list rows)
//   query ENTITY FIELDS [FIELD OP VALUE]   prints rows of the store
//   files                            lists the temporary files (downloads); save URL FILE writes one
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
import java.sql.Connection;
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
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Main {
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
            case "tab":
                runtime.tab(current(), words.get(1), words.get(2));
                break;
            case "upload":
                File f = file(words.get(2));
                runtime.upload(current(), words.get(1), f.getName(), Files.readAllBytes(f.toPath()));
                break;
            case "answer":
                runtime.answer("yes".equalsIgnoreCase(words.get(1)));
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
            case "files":
                for (TempFiles.TempFile file : TempFiles.all()) {
                    out.println("  file " + file.getName() + " " + file.getBytes().length + " bytes " + file.getUrl());
                }
                break;
            case "save":
                TempFiles.TempFile file = TempFiles.get(words.get(1));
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

    /** Splits a command line on blanks; "double quotes" keep blanks. */
    static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (word == null) {
                    word = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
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
            if ("pk".equals(key)) {
                pk = text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
            } else {
                params.put(key, parse(text));
            }
        }
        runtime.open(words.get(1), params, pk);
    }

    private static Object parse(String text) {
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
        try (Connection c = H2.connection(); Statement s = c.createStatement()) {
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
        out.println("  form " + view.getMeta().formId + (view.getMeta().entity() == null ? "" : " of " + view.getMeta().entity()));
        if (view.getMeta().isList()) {
            for (DynamicObject row : runtime.listRows(view)) {
                out.println("  row " + JSON.toJSONString(dump(row), SerializerFeature.WriteDateUseDateFormat));
            }
        } else {
            out.println("  data " + JSON.toJSONString(dump(view.getModel().getDataEntity()),
                    SerializerFeature.WriteDateUseDateFormat));
            out.println("  changed " + view.getModel().getDataChanged());
        }
        if (!view.getVisibleStates().isEmpty()) {
            out.println("  visible " + view.getVisibleStates());
        }
        if (!view.getEnableStates().isEmpty()) {
            out.println("  enable " + view.getEnableStates());
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            out.println("  pagecache " + view.getPageCache().getAll().keySet());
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
