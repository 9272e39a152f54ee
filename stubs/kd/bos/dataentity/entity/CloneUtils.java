// Stand-in for the host's CloneUtils: only what the project calls, written from its callers.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Deep copies of DynamicObjects: entries are copied row by row; referenced objects are copied
 * too but keep their ids. With clearPrimaryKeyValue the copy and its entry rows get id 0, so
 * saving it makes new rows.
 */
public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty: every property of the stand-in is stored, so it changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        return copyValue(dataEntity, clearPrimaryKeyValue, new IdentityHashMap<Object, Object>());
    }

    /** A deep copy of obj (ids kept). */
    public static DynamicObject copy(DynamicObject obj) {
        return (DynamicObject) copyValue(obj, false, new IdentityHashMap<Object, Object>());
    }

    /** A deep copy of any value an object holds (ids kept). */
    public static Object copyValue(Object v) {
        return copyValue(v, false, new IdentityHashMap<Object, Object>());
    }

    private static Object copyValue(Object v, boolean clearPk, Map<Object, Object> done) {
        if (v instanceof DynamicObject) {
            return copyObject((DynamicObject) v, clearPk, done);
        }
        if (v instanceof DynamicObjectCollection) {
            return copyCollection((DynamicObjectCollection) v, null, clearPk, done);
        }
        if (v instanceof LocaleString) {
            LocaleString src = (LocaleString) v;
            LocaleString c = v instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
            c.putAll(src);
            return c;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    private static DynamicObject copyObject(DynamicObject src, boolean clearPk, Map<Object, Object> done) {
        Object seen = done.get(src);
        if (seen != null) {
            return (DynamicObject) seen;
        }
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        done.put(src, c);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            Object copied;
            if (v instanceof DynamicObjectCollection) {
                copied = copyCollection((DynamicObjectCollection) v, c, clearPk, done);
            } else if (v instanceof DynamicObject) {
                copied = copyObject((DynamicObject) v, false, done); // a reference keeps its id
            } else {
                copied = copyValue(v, false, done);
            }
            c.set(e.getKey(), copied);
        }
        if (clearPk && c.getValues().containsKey("id")) {
            Object id = c.get("id");
            c.set("id", id instanceof String ? "" : (Object) 0L);
        }
        return c;
    }

    private static DynamicObjectCollection copyCollection(DynamicObjectCollection src, DynamicObject parent,
            boolean clearPk, Map<Object, Object> done) {
        DynamicObjectCollection c = src instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), parent)
                : new DynamicObjectCollection(src.getDynamicObjectType(), parent);
        for (DynamicObject row : src) {
            // rows of a multi-select reference are links, not data of their own: ids go with clearPk too
            c.add(copyObject(row, clearPk, done));
        }
        return c;
    }
}
