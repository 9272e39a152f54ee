// Stand-in for the host's DynamicObject: only what the project calls, written from its callers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A data object: values in a map keyed by property name, with the DynamicObjectType (entity or
 * entry name) it belongs to.
 * <ul>
 * <li>A value never set reads as the property's default ("" for text, 0 for numbers, false,
 * null for dates and references); an unknown name reads as null.</li>
 * <li>An entry (declared in the metadata, or any name asked for with getDynamicObjectCollection)
 * is created empty on first use.</li>
 * <li>"a.b" follows a referenced object; a value set under the key "a.b" itself (flat query
 * rows are keyed by the selected strings) is read as it is. "x_id" of a reference is its id.
 * A path through an entry reads null (host.Query handles those).</li>
 * <li>The getters convert between numbers, text, dates and booleans as their callers expect.</li>
 * </ul>
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A free-form object of no named entity. */
    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The primary key value ("id"). */
    public Object getPkValue() {
        return get("id");
    }

    /** True when the type declares the property or the object holds a value under that name. */
    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    /** The values set on this object, by name, in the order set (read-only view, no defaults). */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        if (name != null) {
            if (name.endsWith("_id")) {
                String refName = name.substring(0, name.length() - 3);
                if (isReference(refName)) {
                    Object ref = values.get(refName);
                    return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
                }
            }
            int dot = name.indexOf('.');
            if (dot > 0) {
                Object first = get(name.substring(0, dot));
                if (first instanceof DynamicObject) {
                    return ((DynamicObject) first).get(name.substring(dot + 1));
                }
                if (first != null && !(first instanceof DynamicObjectCollection)
                        && "id".equals(name.substring(dot + 1))) {
                    return first; // a reference held by its id only
                }
            }
        }
        return null;
    }

    /**
     * Sets a value. A reference field of the metadata given an id (or "x_id" given one) holds the
     * referenced object loaded from the store (an object with only that id when the store has none;
     * null for id 0). A number is stored in the type its long or int property declares.
     */
    public void set(String name, Object value) {
        if (name != null && name.endsWith("_id") && !type.getProperties().containsKey(name)) {
            String refName = name.substring(0, name.length() - 3);
            if (isReference(refName)) {
                set(refName, value);
                return;
            }
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)
                && ((BasedataProp) p).getBaseEntityId() != null) {
            long asNumber = value instanceof Number ? ((Number) value).longValue() : -1L;
            String text = toStr(value).trim();
            value = asNumber == 0L || text.isEmpty() || "0".equals(text)
                    ? null : host.Store.reference(((BasedataProp) p).getBaseEntityId(), value);
        }
        if (p == null) {
            type.addProperty(propertyFor(name, value));
        } else if (p.getPropertyType() == OrmLocaleValue.class && value instanceof String) {
            value = new OrmLocaleValue((String) value);
        } else if (value instanceof Number && (p.getPropertyType() == Long.class || p.getPropertyType() == Integer.class)) {
            value = p.getPropertyType() == Long.class ? (Object) ((Number) value).longValue() : (Object) ((Number) value).intValue();
        }
        values.put(name, value);
    }

    private static DynamicProperty propertyFor(String name, Object value) {
        if (value instanceof DynamicObject) {
            String entity = ((DynamicObject) value).getDynamicObjectType().getName();
            return new BasedataProp(name, entity == null || entity.isEmpty() ? null : entity);
        }
        if (value instanceof DynamicObjectCollection) {
            return new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        }
        return new DynamicProperty(name, value == null ? Object.class : value.getClass(), null);
    }

    private boolean isReference(String name) {
        return type.getProperties().get(name) instanceof BasedataProp || values.get(name) instanceof DynamicObject;
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    /**
     * The referenced object. A reference held only by its id (set as "x_id" or with a bare id) is
     * loaded from the store when the metadata names its entity.
     */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null) {
            return host.Store.reference(((BasedataProp) p).getBaseEntityId(), v);
        }
        throw new ClassCastException(name + " holds " + v.getClass().getName() + ", not a DynamicObject");
    }

    /** The entry (or multi-select reference) of that name, created empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (v != null) {
            throw new ClassCastException(name + " holds " + v.getClass().getName() + ", not an entry");
        }
        IDataEntityProperty p = type.getProperties().get(name);
        DynamicObjectCollection c;
        if (p instanceof MulBasedataProp) {
            c = new MulBasedataDynamicObjectCollection(((MulBasedataProp) p).getItemType(), this);
        } else if (p instanceof DynamicCollectionProperty) {
            c = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
        } else {
            DynamicObjectType itemType = new DynamicObjectType(name);
            type.addProperty(new DynamicCollectionProperty(name, itemType));
            c = new DynamicObjectCollection(itemType, this);
        }
        values.put(name, c);
        return c;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    // ---- conversions shared by the stand-in (rows, filters) ----

    /** Text of a value: numbers plainly, references by their id, multi-language text in zh_CN. */
    public static String toStr(Object v) {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = toStr(v).trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = toStr(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
        for (String f : formats) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // try the next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = toStr(v).trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
