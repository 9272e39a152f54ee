// The stand-in host's form metadata (no host API name), read from forms/<formId>.json.
package host;

/*
 * A form: src/main/resources/forms/<formId>.json (read like the entity files, see EntityMeta).
 * Every key is optional:
 *
 *   {
 *     "kind":     "bill" | "list" | "treelist" | "form"   (default "form"),
 *     "entity":   "tpo_x",                   the entity the form edits or lists (default: none)
 *     "caption":  "显示名",
 *     "plugins":  ["kd.taxc.tpo.formplugin.X", ...],      in the order they get their events
 *     "listPlugins": [...],                  plugins of this bill's list when it is opened as the
 *                                            generic list (bos_list / bos_listf7)
 *     "listFormId": "bos_list", "f7ListFormId": "bos_listf7"   its list forms (FormMetadataCache)
 *     "controls": { KEY: "ClassName", ... }  e.g. "Tab", "TreeView", "BillList", "EntryGrid",
 *                                            "Button", "Search", "Spread", "AttachmentPanel"...
 *                                            A field of the entity needs no line: its control is
 *                                            made from the field (BasedataEdit for a reference...)
 *     "items":    { ITEMKEY: "TOOLBARKEY" or {"toolbar":"tbmain","op":"save"}, ... }
 *                                            toolbar items; "op" runs that operation after the
 *                                            item's click events; a button is bound to an operation
 *                                            by {"op":"close"} without a toolbar
 *     "operations": { OPKEY: "save", ... }   form operations and the entity operation each runs
 *                                            ("donothing" for none; "close" closes the form;
 *                                            "refresh" reloads a list's rows under its filters; "new
 *                                            [FORMID]" opens a new record in that bill form,
 *                                            default the entity's, as a child; "copy" opens a new
 *                                            record of the form copied from the current one, as a child;
 *                                            under a focused node of the list's own tree the new
 *                                            record's "parent" is that node; "newentry ENTRY" adds a
 *                                            row to an entry, "deleteentry ENTRY" deletes the entry
 *                                            grid's selected rows, then fires afterDeleteRow); an
 *                                            operation key that is not listed runs the entity
 *                                            operation of the same key when the entity lists plugins
 *                                            for it, or is one of save, delete, enable, disable
 *                                            (implicit on a form with an entity); any other key is
 *                                            refused, as by the host
 *     "tabs":     { TABKEY: [PAGEKEY, ...] } the pages of a Tab control; its first page is active
 *                                            from the start
 *     "fields":   { NAME: FIELD, ... }       fields of a form that has no entity (EntityMeta form)
 *     "newRows":  { ENTRY: n, ... }          rows an entry of the head gets in new data
 *     "tree":     {"entity": "tpo_x_group", "root": "0"}   a tree list's tree, built by the runtime
 *                                            (FormRuntime.buildTree) after initializeTree and one
 *                                            buildTreeListFilter; a tree of its own entity filters
 *                                            only the tree, else the tree filter also filters the list;
 *                                            a group tree's clicked node narrows the list to its rows;
 *                                            after the list's setFilter it shows the model's root
 *     "listEntry": { LISTKEY: ENTRY }        a list that shows one row per ENTRY row (FormRuntime
 *                                            entryListRows); its rows are selected by the entry id
 *     "listColumns": [FIELD, ...]            a list's columns (beforeCreateListColumns)
 *     "filterColumns": {"common": [FIELD...], "fast": [FIELD...]}   a list's filter panel columns
 *                                            (filter container init)
 *     "parent":   "tpo_x"                    the form whose page holds this one: opened by the user
 *                                            while a form of that id is current, it opens as its child
 *     "lists":    { LISTKEY: "tpo_x", ... }  BillList controls of a form (kind "form") and the entity
 *                                            each shows; each is filled when the form opens, and
 *                                            select/link/ok act on the first one not hidden
 *   }
 */

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public final class FormMeta {
    /** The generic list forms: opened for any bill, with that bill's list plugins. */
    public static final String LIST = "bos_list";
    public static final String LIST_F7 = "bos_listf7";

    public final String formId;
    public final JSONObject json;

    private FormMeta(String formId, JSONObject json) {
        this.formId = formId;
        this.json = json;
    }

    /** The form's metadata; a form without a file is an empty dynamic form. */
    public static FormMeta of(String formId) {
        String text = EntityMeta.read("forms/" + formId + ".json");
        JSONObject json = text == null ? new JSONObject() : JSON.parseObject(text, Feature.OrderedField);
        return new FormMeta(formId, json);
    }

    /** Metadata made by the runtime (the generic list of a bill). */
    public static FormMeta synthetic(String formId, JSONObject json) {
        return new FormMeta(formId, json);
    }

    /** True when the form has a metadata file. */
    public static boolean exists(String formId) {
        return EntityMeta.read("forms/" + formId + ".json") != null;
    }

    public String kind() {
        String kind = json.getString("kind");
        return kind == null ? "form" : kind;
    }

    public boolean isList() {
        return "list".equals(kind()) || "treelist".equals(kind());
    }

    public String entity() {
        return json.getString("entity");
    }

    public String caption() {
        return json.getString("caption");
    }

    public List<String> plugins() {
        return strings("plugins");
    }

    public List<String> strings(String key) {
        JSONArray list = json.getJSONArray(key);
        if (list == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    public Map<String, String> controls() {
        Map<String, String> controls = new LinkedHashMap<>();
        JSONObject c = json.getJSONObject("controls");
        if (c != null) {
            for (Map.Entry<String, Object> e : c.entrySet()) {
                controls.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return controls;
    }

    /** The BillList controls of a form and the entity each shows ("lists"), in order. */
    public Map<String, String> lists() {
        Map<String, String> lists = new LinkedHashMap<>();
        JSONObject l = json.getJSONObject("lists");
        if (l != null) {
            for (Map.Entry<String, Object> e : l.entrySet()) {
                lists.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        return lists;
    }

    /** The toolbar of an item key; null when the key is no toolbar item. */
    public String toolbarOf(String itemKey) {
        JSONObject items = json.getJSONObject("items");
        Object item = items == null ? null : items.get(itemKey);
        if (item instanceof JSONObject) {
            return ((JSONObject) item).getString("toolbar");
        }
        return item == null ? null : item.toString();
    }

    /** The operation a toolbar item runs after its click events; null when none. */
    public String itemOperation(String itemKey) {
        JSONObject items = json.getJSONObject("items");
        Object item = items == null ? null : items.get(itemKey);
        return item instanceof JSONObject ? ((JSONObject) item).getString("op") : null;
    }

    /** The entity operation an operation key runs on this form; null for none; an undeclared key is refused. */
    public String entityOperation(String opKey, String entity) {
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null && ops.containsKey(opKey)) {
            String op = ops.getString(opKey);
            return "donothing".equals(op) ? null : op;
        }
        if (entity == null) {
            throw new IllegalArgumentException("the form " + formId + " has no operation " + opKey);
        }
        if (!EntityMeta.operationPlugins(entity, opKey).isEmpty()) {
            return opKey;
        }
        switch (opKey) {
            case "save":
            case "delete":
            case "enable":
            case "disable":
                return opKey;
            default:
                throw new IllegalArgumentException("the form " + formId + " has no operation " + opKey);
        }
    }

    public String listFormId() {
        String id = json.getString("listFormId");
        return id == null ? LIST : id;
    }

    public String f7ListFormId() {
        String id = json.getString("f7ListFormId");
        return id == null ? LIST_F7 : id;
    }
}
