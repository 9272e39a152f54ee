// The stand-in host's in-memory data store (no host API name): one set of rows per entity.
package host;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

/**
 * The in-memory store. Rows are kept per entity (an entity whose metadata says "rows":"other"
 * keeps them with that other entity), keyed by id, as deep copies: what callers hold never
 * changes the store except through save/delete.
 * <ul>
 * <li>Saving gives every object and entry row whose id is 0 (or null, or "") the next id of one
 * long sequence (host.IdSequence, shared by all entities and DB.genLongId; it always passes any
 * id saved). The ids are written into the given objects too.</li>
 * <li>Inside a transaction (host.Transactions) every save and delete registers its undo.</li>
 * <li>References are kept by the referenced object's id (plus a copy of it, used only when its
 * entity has no row with that id). Loading gives the referenced object as stored now, without
 * its entries, references followed three levels deep.</li>
 * <li>Entry rows without a "seq" get their place (1, 2, ...) on saving.</li>
 * <li>An entity whose metadata says "rows":"HEADER.ENTRY" reads the entry rows of HEADER (entryRows).</li>
 * <li>An object loaded with a field list (partial) writes only those fields when saved.</li>
 * <li>An entry whose metadata names a raw-SQL table ("alias") has that table kept in step (entryTables).</li>
 * </ul>
 */
public final class Store {
    private static final int REF_DEPTH = 3;
    private static final Map<String, LinkedHashMap<String, DynamicObject>> TABLES = new HashMap<>();

    /** Objects loaded with a field list, and their top-level fields (see partial). */
    private static final Map<DynamicObject, java.util.Set<String>> PARTIAL =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<DynamicObject, java.util.Set<String>>());

    private Store() {
    }

    /**
     * Marks an object as loaded with a field list ("id,number,a.b"): saving it later writes only
     * those top-level fields over the stored row, as a host does with a partially loaded object.
     */
    public static DynamicObject partial(DynamicObject obj, String selectProperties) {
        if (obj != null && selectProperties != null && !selectProperties.trim().isEmpty()) {
            java.util.Set<String> fields = new java.util.LinkedHashSet<>();
            for (String f : selectProperties.split(",")) {
                String name = f.trim().split("\\.|\\s")[0];
                if (!name.isEmpty() && !"id".equals(name)) {
                    fields.add(name);
                }
            }
            PARTIAL.put(obj, fields);
        }
        return obj;
    }

    /**
     * Gives ids to every object and entry row whose id is 0, stores deep copies (replacing the
     * rows of the same id), and returns the given objects, now carrying their ids.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null) {
            return new DynamicObject[0];
        }
        for (DynamicObject obj : objs) {
            String entity = obj.getDynamicObjectType().getName();
            if (entity == null || entity.isEmpty()) {
                throw new IllegalArgumentException("cannot save an object of no entity: " + obj);
            }
            giveIds(obj);
            final LinkedHashMap<String, DynamicObject> t = table(entity);
            final String k = key(obj.getPkValue());
            DynamicObject whole = obj;
            java.util.Set<String> only = PARTIAL.get(obj);
            if (only != null && t.containsKey(k)) {
                // loaded with a field list: only those fields are written
                whole = copyOut(t.get(k), obj.getDynamicObjectType(), 0);
                for (String field : only) {
                    whole.set(field, obj.get(field));
                }
            }
            final DynamicObject old = t.put(k, copyIn(whole));
            entryTables(entity, k, t.get(k));
            Transactions.onRollback(new Runnable() {
                @Override
                public void run() {
                    synchronized (Store.class) {
                        if (old == null) {
                            t.remove(k);
                        } else {
                            t.put(k, old);
                        }
                        entryTables(entity, k, old);
                    }
                }
            });
        }
        return objs;
    }

    /** Removes the rows of the entity whose ids are among pks (String or numeric ids compare by value). */
    public static synchronized void delete(String entityNumber, Object[] pks) {
        if (pks == null) {
            return;
        }
        final LinkedHashMap<String, DynamicObject> t = table(entityNumber);
        for (Object pk : pks) {
            final String k = key(pk);
            final DynamicObject old = t.remove(k);
            if (old != null) {
                entryTables(entityNumber, k, null);
                Transactions.onRollback(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (Store.class) {
                            t.put(k, old);
                            entryTables(entityNumber, k, old);
                        }
                    }
                });
            }
        }
    }

    /** Copies of all rows of the entity, in the order first saved, as objects of that entity. */
    public static synchronized List<DynamicObject> rows(String entityNumber) {
        List<DynamicObject> out = new ArrayList<>();
        DynamicObjectType type = EntityMeta.type(entityNumber);
        String entryOf = EntityMeta.json(entityNumber).getString("entryOf");
        if (entryOf != null) {
            // an entry list: the rows of that entry of every stored object, read only
            String[] billEntry = entryOf.split("\\.");
            for (DynamicObject bill : rows(billEntry[0])) {
                for (DynamicObject row : bill.getDynamicObjectCollection(billEntry[1])) {
                    out.add(copyOut(row, type, 0, true));
                }
            }
            return out;
        }
        for (DynamicObject stored : table(entityNumber).values()) {
            out.add(copyOut(stored, type, 0));
        }
        return out;
    }

    /** A copy of the row with that id, or null when there is none. */
    public static synchronized DynamicObject get(String entityNumber, Object pk) {
        DynamicObject stored = table(entityNumber).get(key(pk));
        return stored == null ? null : copyOut(stored, EntityMeta.type(entityNumber), 0);
    }

    /** True when the entity has a row with that id. */
    public static synchronized boolean contains(String entityNumber, Object pk) {
        return table(entityNumber).containsKey(key(pk));
    }

    /**
     * The referenced object of the entity with that id: a copy of the stored row, or, when there
     * is none, an object of that entity carrying only the id.
     */
    public static synchronized DynamicObject reference(String entityNumber, Object pk) {
        DynamicObject stored = table(entityNumber).get(key(pk));
        DynamicObjectType type = EntityMeta.type(entityNumber);
        if (stored != null) {
            return copyOut(stored, type, 1);
        }
        DynamicObject stub = new DynamicObject(type);
        stub.set("id", pk);
        return stub;
    }

    /** Empties the store (and restarts nothing: ids stay unique). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The store's key of an id: numbers and numeric text by value. */
    public static String key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return new BigDecimal(pk.toString()).stripTrailingZeros().toPlainString();
        }
        String s = DynamicObject.toStr(pk);
        if (s == null) {
            return "";
        }
        s = s.trim();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        }
        return s;
    }

    private static LinkedHashMap<String, DynamicObject> table(String entity) {
        String rows = EntityMeta.rowsOf(entity);
        if (rows.indexOf('.') > 0) {
            return entryRows(entity, rows);
        }
        LinkedHashMap<String, DynamicObject> t = TABLES.get(rows);
        if (t == null) {
            t = new LinkedHashMap<>();
            TABLES.put(rows, t);
        }
        return t;
    }

    /**
     * The rows of an entity whose metadata says "rows":"HEADER.ENTRY": one per entry row of the
     * header's rows, as a table of the entry's rows reads (made afresh on each read; what is saved
     * to such an entity is not kept). The row's id is the entry row's id; each field reads the
     * entry field of the same column alias (an entry field's alias is "f"+name unless declared),
     * and the alias "fid" reads the header's id (the entry table's link to its header).
     */
    private static LinkedHashMap<String, DynamicObject> entryRows(String entity, String rows) {
        String header = rows.substring(0, rows.indexOf('.'));
        String entry = rows.substring(rows.indexOf('.') + 1);
        Map<String, String> byAlias = new HashMap<>();
        IDataEntityProperty entryProp = EntityMeta.type(header).getProperties().get(entry);
        if (entryProp instanceof DynamicCollectionProperty) {
            for (IDataEntityProperty p : ((DynamicCollectionProperty) entryProp).getItemType().getProperties()) {
                byAlias.put(p.getAlias(), p.getName());
            }
        }
        LinkedHashMap<String, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject head : table(header).values()) {
            Object entryRowsValue = head.getValues().get(entry);
            if (!(entryRowsValue instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject row : (DynamicObjectCollection) entryRowsValue) {
                DynamicObject o = new DynamicObject(new DynamicObjectType(entity)); // raw values, as stored
                o.set("id", row.getValues().get("id"));
                for (IDataEntityProperty p : EntityMeta.type(entity).getProperties()) {
                    String from = byAlias.get(p.getAlias());
                    if ("id".equals(p.getName())) {
                        continue;
                    } else if ("fid".equals(p.getAlias())) {
                        o.set(p.getName(), head.getPkValue());
                    } else if (from != null && row.getValues().containsKey(from)) {
                        o.set(p.getName(), row.getValues().get(from));
                    }
                }
                out.put(key(o.getPkValue()), o);
            }
        }
        return out;
    }

    /**
     * Keeps the raw-SQL table of each entry whose metadata names one ("alias", a table of schema.sql)
     * in step with a header's stored row (null: deleted): the table's rows of fid = the header's id
     * are replaced by one per entry row, holding the entry fields that declare their column
     * ("alias"); a reference gives its id, an empty one 0 (as a host stores it).
     */
    private static void entryTables(String entity, String fid, DynamicObject stored) {
        JSONObject fields = EntityMeta.json(EntityMeta.rowsOf(entity)).getJSONObject("fields");
        for (String entry : fields == null ? java.util.Collections.<String>emptySet() : fields.keySet()) {
            JSONObject spec = fields.get(entry) instanceof JSONObject ? fields.getJSONObject(entry) : new JSONObject();
            if (!spec.containsKey("alias") || !spec.containsKey("fields")) {
                continue;
            }
            DynamicObjectType rowType = ((DynamicCollectionProperty) EntityMeta.type(entity).getProperties().get(entry)).getItemType();
            List<String> names = new ArrayList<>();
            StringBuilder columns = new StringBuilder("fid");
            for (Map.Entry<String, Object> f : spec.getJSONObject("fields").entrySet()) {
                if (f.getValue() instanceof JSONObject && ((JSONObject) f.getValue()).containsKey("alias")) {
                    names.add(f.getKey());
                    columns.append(", ").append(((JSONObject) f.getValue()).getString("alias"));
                }
            }
            String table = spec.getString("alias");
            try (PreparedStatement del = H2.connection().prepareStatement("DELETE FROM " + table + " WHERE fid = ?");
                 PreparedStatement ins = H2.connection().prepareStatement("INSERT INTO " + table + " (" + columns + ") VALUES (?"
                         + String.join("", java.util.Collections.nCopies(names.size(), ", ?")) + ")")) {
                del.setObject(1, fid);
                del.executeUpdate();
                Object rows = stored == null ? null : stored.getValues().get(entry);
                for (DynamicObject row : rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : new ArrayList<DynamicObject>()) {
                    ins.setObject(1, fid);
                    for (int i = 0; i < names.size(); i++) {
                        Object v = row.getValues().get(names.get(i));
                        boolean ref = rowType.getProperties().get(names.get(i)) instanceof BasedataProp;
                        ins.setObject(i + 2, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null && ref ? (Object) 0L : v);
                    }
                    ins.executeUpdate();
                }
            } catch (SQLException e) {
                throw new IllegalStateException("cannot keep " + table + " in step with " + entity + " " + fid, e);
            }
        }
    }

    private static boolean isZeroId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L && new BigDecimal(id.toString()).signum() == 0;
        }
        String s = DynamicObject.toStr(id).trim();
        return s.isEmpty() || "0".equals(s);
    }

    static void giveIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        if (isZeroId(id)) {
            long next = IdSequence.next();
            obj.set("id", id instanceof String ? (Object) String.valueOf(next) : (Object) next);
        } else {
            String k = key(id);
            if (k.matches("\\d{1,18}")) {
                IdSequence.seen(Long.parseLong(k));
            }
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                int seq = 0;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (!row.getValues().containsKey("seq")) {
                        row.set("seq", seq); // entry rows are numbered from 1 in order, as a host does
                    }
                    giveIds(row);
                }
            }
        }
    }

    /** The stored form: a deep copy whose references are snapshots (their ids are what counts). */
    private static DynamicObject copyIn(DynamicObject obj) {
        return CloneUtils.copy(obj);
    }

    /** The loaded form: values copied, references taken from the store as it is now. */
    private static DynamicObject copyOut(DynamicObject stored, DynamicObjectType type, int depth) {
        return copyOut(stored, type, depth, false);
    }

    /** depth: how many references were followed to get here; entry rows keep their object's depth. */
    private static DynamicObject copyOut(DynamicObject stored, DynamicObjectType type, int depth, boolean entryRow) {
        DynamicObject out = new DynamicObject(type);
        for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperties().get(name);
            if (v instanceof DynamicObjectCollection) {
                if (depth > 0 && !entryRow) {
                    continue; // a referenced object comes without its entries
                }
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst;
                if (p == null && src instanceof MulBasedataDynamicObjectCollection) {
                    dst = new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), out);
                    out.set(name, dst);
                } else {
                    dst = out.getDynamicObjectCollection(name);
                }
                DynamicObjectType rowType = p instanceof DynamicCollectionProperty
                        ? ((DynamicCollectionProperty) p).getItemType() : src.getDynamicObjectType();
                for (DynamicObject row : src) {
                    dst.add(copyOut(row, rowType, depth, true));
                }
            } else if (v instanceof DynamicObject || (v != null && p instanceof BasedataProp)) {
                String refEntity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
                out.set(name, loadReference(refEntity, v, depth + 1));
            } else {
                out.set(name, CloneUtils.copyValue(v));
            }
        }
        return out;
    }

    private static Object loadReference(String refEntity, Object v, int depth) {
        DynamicObject snapshot = v instanceof DynamicObject ? (DynamicObject) v : null;
        if (refEntity == null && snapshot != null) {
            refEntity = snapshot.getDynamicObjectType().getName();
        }
        Object id = snapshot != null ? snapshot.getPkValue() : v;
        if (refEntity == null || refEntity.isEmpty()) {
            return snapshot == null ? v : CloneUtils.copy(snapshot);
        }
        DynamicObjectType type = EntityMeta.type(refEntity);
        DynamicObject stored = table(refEntity).get(key(id));
        if (stored == null) {
            stored = snapshot;
        }
        if (stored == null) {
            DynamicObject stub = new DynamicObject(type);
            stub.set("id", id);
            return stub;
        }
        if (depth > REF_DEPTH) {
            DynamicObject shallow = new DynamicObject(type);
            for (Map.Entry<String, Object> e : stored.getValues().entrySet()) {
                Object x = e.getValue();
                if (!(x instanceof DynamicObject) && !(x instanceof Collection)) {
                    shallow.set(e.getKey(), CloneUtils.copyValue(x));
                }
            }
            return shallow;
        }
        return copyOut(stored, type, depth);
    }
}
