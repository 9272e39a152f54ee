// The stand-in host's entity metadata (no host API name), read from entities/<entity>.json.
package host;

/*
 * Entity metadata: src/main/resources/entities/<entity>.json (found on the class path under
 * "entities/", else in the directory named by the system property "host.resources", else in
 * src/main/resources under the working directory). The form, every key optional:
 *
 *   {
 *     "caption":    "显示名",                  the entity's display name
 *     "alias":      "t_table",                 its table name; default "t_<entity>"; "" = not stored
 *     "rows":       "other_entity",            its rows are that entity's rows (one shared set)
 *                   "other_entity.entry"       its rows are that entity's entry rows, read-only,
 *                                              field by column alias ("fid" = the header's id;
 *                                              see Store.entryRows)
 *     "entryOf":    "bill_entity.entry",       its rows are that entry's rows of every stored bill
 *                                              (an entry list; read only)
 *     "fields":     { NAME: FIELD, ... },
 *     "import":     ["kd.taxc.tpo.opplugin.X", ...]   its import plugins (IImportPlugin, host.Main import)
 *     "operations": { "save": ["kd.taxc.tpo.opplugin.X", ...], "delete": [...] }
 *                   an item may be a validator made with constructor arguments (strings, booleans):
 *                   {"validator": "kd.taxc.tpo.opplugin.V", "args": ["tpo_x", true]}; it runs
 *                   after the validators the plugins add
 *   }
 *
 *   FIELD, as a string:
 *     "text" | "largetext" | "combo" | "localetext" | "long" | "int" | "decimal" | "date" | "boolean"
 *                         a plain field of that type ("localetext" holds an OrmLocaleValue)
 *     "[]"                an entry whose rows are free-form
 *     "ENTITY[]"          a multi-select reference: rows whose "fbasedataid" refers to ENTITY
 *     "ENTITY"            any other string: a reference to one object of ENTITY
 *   FIELD, as an object (to say more than the type):
 *     { "type": one of the strings above (default "text"),
 *       "caption": "字段名", "alias": "fcolumn" (default "f<name>"; "" = not stored),
 *       "default": value                        what the field reads before a value is set
 *       "items": { "value": "caption", ... }     the items of a combo, in order
 *       "fields": { NAME: FIELD, ... } }        makes it an entry whose rows have these fields
 *                                                (entries nest: an entry row may hold an entry)
 *   An entry's "alias" names its raw-SQL table (schema.sql): the store keeps one row per entry row
 *   there, "fid" = the header's id plus the entry fields that declare an "alias" (Store.entryTables).
 *   Every entity and entry row has "id" (a long; declare "id":"text" for a text key).
 *
 * An entity with no JSON file is free-form: its objects take whatever fields are set on them.
 */

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.VarcharProp;

public final class EntityMeta {
    private static final Set<String> PLAIN = new HashSet<>(java.util.Arrays.asList(
            "text", "largetext", "combo", "localetext", "long", "int", "decimal", "date", "boolean"));
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();

    private EntityMeta() {
    }

    /** True when the entity has a metadata file. */
    public static boolean exists(String entity) {
        return json(entity) != NONE;
    }

    /** The entity's JSON as read (an empty object when it has no file). */
    public static JSONObject json(String entity) {
        if (entity == null) {
            return NONE;
        }
        JSONObject j = JSONS.get(entity);
        if (j == null) {
            String text = read("entities/" + entity + ".json");
            j = text == null ? NONE : JSON.parseObject(text, Feature.OrderedField);
            JSONS.put(entity, j);
        }
        return j;
    }

    /** The type of the entity: declared fields from its JSON, or a free-form type. One per entity. */
    public static MainEntityType type(String entity) {
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            synchronized (TYPES) {
                t = TYPES.get(entity);
                if (t == null) {
                    t = build(entity);
                    TYPES.put(entity, t);
                }
            }
        }
        return t;
    }

    /** The entity whose rows this entity reads and writes (itself unless its JSON says "rows"). */
    public static String rowsOf(String entity) {
        String e = entity;
        Set<String> seen = new HashSet<>();
        while (seen.add(e)) {
            String next = json(e).getString("rows");
            if (next == null || next.isEmpty()) {
                return e;
            }
            e = next;
        }
        throw new IllegalStateException("entity rows loop at " + entity);
    }

    /** The class names listed under "operations" -> opKey in the entity's JSON; empty when none. */
    public static List<String> operationPlugins(String entityNumber, String opKey) {
        JSONObject ops = json(entityNumber).getJSONObject("operations");
        if (ops == null || !ops.containsKey(opKey)) {
            return Collections.emptyList();
        }
        JSONArray list = ops.getJSONArray(opKey);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof String) {
                names.add(list.getString(i));
            }
        }
        return names;
    }

    /** The class names listed under a top-level key of the entity's JSON (e.g. "import"); empty when none. */
    public static List<String> strings(String entityNumber, String key) {
        JSONArray list = json(entityNumber).getJSONArray(key);
        List<String> names = new ArrayList<>();
        for (int i = 0; list != null && i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    /** The validators listed under "operations" -> opKey as {"validator": CLASS, "args": [...]}. */
    public static List<JSONObject> operationValidators(String entityNumber, String opKey) {
        JSONObject ops = json(entityNumber).getJSONObject("operations");
        List<JSONObject> out = new ArrayList<>();
        JSONArray list = ops == null ? null : ops.getJSONArray(opKey);
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i) instanceof JSONObject) {
                out.add(list.getJSONObject(i));
            }
        }
        return out;
    }

    /** Reads a resource as UTF-8 text: class path first, then the resources directory; null when absent. */
    public static String read(String resource) {
        try {
            InputStream in = EntityMeta.class.getClassLoader().getResourceAsStream(resource);
            if (in != null) {
                try {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    return new String(out.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            }
            File f = new File(System.getProperty("host.resources", "src/main/resources"), resource);
            if (f.isFile()) {
                return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static MainEntityType build(String entity) {
        JSONObject j = json(entity);
        MainEntityType t = new MainEntityType(entity);
        t.setAlias(j.containsKey("alias") ? j.getString("alias") : "t_" + entity);
        if (j.containsKey("caption")) {
            t.setDisplayName(new LocaleString(j.getString("caption")));
        }
        JSONObject fields = j.getJSONObject("fields");
        if (fields == null) {
            fields = json(rowsOf(entity)).getJSONObject("fields"); // an entity sharing rows shares fields
        }
        addFields(t, fields);
        return t;
    }

    /** The type of a form with no entity, from the "fields" of its form metadata (same form). */
    public static DynamicObjectType formType(String formId, JSONObject fields) {
        DynamicObjectType t = new DynamicObjectType(formId);
        t.setAlias("");
        addFields(t, fields);
        return t;
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            t.addProperty(property(e.getKey(), e.getValue()));
        }
    }

    private static DynamicProperty property(String name, Object spec) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        String kind = spec instanceof String ? (String) spec : o.getString("type");
        if (kind == null) {
            kind = o.containsKey("fields") ? "[]" : "text";
        }
        DynamicProperty p;
        if (o.containsKey("fields") || "[]".equals(kind)) {
            DynamicObjectType rowType = new DynamicObjectType(name);
            rowType.setAlias("t_" + name);
            addFields(rowType, o.getJSONObject("fields"));
            p = new DynamicCollectionProperty(name, rowType);
        } else if (kind.endsWith("[]")) {
            String base = kind.substring(0, kind.length() - 2);
            DynamicObjectType rowType = new DynamicObjectType(name);
            rowType.addProperty(new BasedataProp("fbasedataid", base));
            p = new MulBasedataProp(name, rowType, base);
        } else if (!PLAIN.contains(kind)) {
            p = new BasedataProp(name, kind);
        } else if ("text".equals(kind)) {
            p = new VarcharProp(name);
        } else if ("largetext".equals(kind)) {
            p = new LargeTextProp(name);
        } else if ("combo".equals(kind)) {
            ComboProp c = new ComboProp(name);
            JSONObject items = o.getJSONObject("items");
            if (items != null) {
                for (Map.Entry<String, Object> it : items.entrySet()) {
                    c.getComboItems().add(new ValueMapItem(it.getKey(), new LocaleString(String.valueOf(it.getValue()))));
                }
            }
            p = c;
        } else if ("localetext".equals(kind)) {
            p = new DynamicSimpleProperty(name, OrmLocaleValue.class, null);
        } else if ("long".equals(kind)) {
            p = new DynamicSimpleProperty(name, Long.class, 0L);
        } else if ("int".equals(kind)) {
            p = new DynamicSimpleProperty(name, Integer.class, 0);
        } else if ("decimal".equals(kind)) {
            p = new DynamicSimpleProperty(name, BigDecimal.class, BigDecimal.ZERO);
        } else if ("date".equals(kind)) {
            p = new DynamicSimpleProperty(name, Date.class, null);
        } else {
            p = new DynamicSimpleProperty(name, Boolean.class, Boolean.FALSE);
        }
        if (!(p instanceof DynamicCollectionProperty)) {
            p.setAlias(o.containsKey("alias") ? o.getString("alias") : "f" + name);
        }
        if (o.containsKey("caption")) {
            p.setDisplayName(new LocaleString(o.getString("caption")));
        }
        if (o.containsKey("default") && !(p instanceof DynamicCollectionProperty)) {
            p.setDefaultValue(o.get("default"));
        }
        return p;
    }
}
