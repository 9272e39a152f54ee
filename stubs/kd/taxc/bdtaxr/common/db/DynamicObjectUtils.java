// Stand-in for the base module's DynamicObjectUtils (db package): only what the project calls, written from its callers.
// serializeToDataEntity reads a data object of a form back from JSON: a JSON object whose keys are
// property names. A value is converted to the declared type of its property (long, int, decimal,
// date, boolean, text); a JSON object under a reference property becomes an object of the referenced
// entity (read the same way), a scalar there is the referenced id; a JSON array under an entry
// becomes its rows. Keys the form does not declare are kept as they are.
package kd.taxc.bdtaxr.common.db;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public final class DynamicObjectUtils {
    private DynamicObjectUtils() {
    }

    /** The object of form formId that json describes; null for blank json. Malformed JSON throws. */
    public static DynamicObject serializeToDataEntity(String json, String formId) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        fill(obj, data);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject data) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String name = e.getKey();
            Object value = e.getValue();
            IDataEntityProperty p = type.getProperties().get(name);
            if (p instanceof DynamicCollectionProperty || (p == null && value instanceof JSONArray)) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
                if (value instanceof JSONArray) {
                    for (Object row : (JSONArray) value) {
                        if (row instanceof JSONObject) {
                            fill(rows.addNew(), (JSONObject) row);
                        }
                    }
                }
            } else if (p instanceof BasedataProp && value instanceof JSONObject) {
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()));
                fill(ref, (JSONObject) value);
                obj.set(name, ref);
            } else if (p != null && value != null) {
                obj.set(name, convert(value, p.getPropertyType()));
            } else {
                obj.set(name, value);
            }
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (type == null || type.isInstance(value)) {
            return value;
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(DynamicObject.toLong(value));
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf((int) DynamicObject.toLong(value));
        }
        if (type == BigDecimal.class) {
            return DynamicObject.toBigDecimal(value);
        }
        if (Date.class.isAssignableFrom(type)) {
            return DynamicObject.toDate(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(DynamicObject.toBoolean(value));
        }
        if (type == String.class) {
            return DynamicObject.toStr(value);
        }
        return value;
    }
}
