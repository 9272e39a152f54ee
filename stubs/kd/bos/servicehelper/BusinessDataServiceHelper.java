// Stand-in for the host's BusinessDataServiceHelper: only what the project calls, written from its callers.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.EntityMeta;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Whole objects (with their entries and loaded references) from the stand-in's store, as
 * copies. The selected-fields argument is accepted but every field is loaded. The "FromCache"
 * forms read the store too (the stand-in has no cache). A single load that finds nothing
 * gives null.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** A new object of the entity (nothing saved). */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMeta.type(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Query.load(entityName, filters, orderBy);
        return rows.toArray(new DynamicObject[0]);
    }

    /** The objects of those ids, in the order of the ids (ids not stored are left out). */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Set<String> seen = new LinkedHashSet<>();
        java.util.ArrayList<DynamicObject> out = new java.util.ArrayList<>();
        for (Object pk : pks) {
            if (seen.add(Store.key(pk))) {
                DynamicObject obj = Store.get(type.getName(), pk);
                if (obj != null) {
                    out.add(obj);
                }
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return Store.get(type.getName(), pk);
    }

    /** The first object that passes the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = Query.load(entityName, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first object found; saving it later writes only the selected fields (Store.partial). */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return Store.partial(loadSingle(entityName, filters), selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    /** The objects of those ids by id (ids not stored are left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(pks, EntityMeta.type(entityName))) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            out.put(obj.getPkValue(), obj);
        }
        return out;
    }
}
