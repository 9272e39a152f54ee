// Stand-in for the base module's MetadataUtil: only what the project calls, written from its callers.
// Field lists and field descriptions of an entity, read from the host's entity metadata
// (EntityMetadataCache). Entries are the entity's collection properties; "id" comes first.
package kd.taxc.bdtaxr.common.util.metadata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityInfo;

public final class MetadataUtil {
    private MetadataUtil() {
    }

    /** The entity's own properties, entries included by name, comma-separated ("id,number,entryentity"). */
    public static String getAllFieldToQuery(String entity) {
        List<String> names = new ArrayList<String>();
        for (IDataEntityProperty p : type(entity).getProperties()) {
            names.add(p.getName());
        }
        return join(names);
    }

    /** The entity's own properties without its entries, comma-separated. */
    public static String getAllFieldStringNoCollection(String entity) {
        List<String> names = new ArrayList<String>();
        for (IDataEntityProperty p : type(entity).getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                names.add(p.getName());
            }
        }
        return join(names);
    }

    /** The entity's own properties and, for each entry, its fields as "entry.field" (nested entries likewise). */
    public static String getAllSubFieldString(String entity) {
        List<String> names = new ArrayList<String>();
        addSubFields(type(entity), "", names);
        return join(names);
    }

    /**
     * The entity's description: its number and display name, and one EntityField per field of the
     * entity and of its entries (an entry field's entityId is the entry's name). Null when the host
     * knows no such entity.
     */
    public static EntityInfo getEntityById(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            return null;
        }
        EntityInfo info = new EntityInfo();
        info.setEntityId(entity);
        info.setEntityName(text(type.getDisplayName()));
        addEntityFields(type, entity, info.getFieldList());
        return info;
    }

    private static MainEntityType type(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entity);
        }
        return type;
    }

    private static void addSubFields(DynamicObjectType type, String prefix, List<String> names) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                addSubFields(((DynamicCollectionProperty) p).getItemType(), prefix + p.getName() + ".", names);
            } else {
                names.add(prefix + p.getName());
            }
        }
    }

    private static void addEntityFields(DynamicObjectType type, String entityId, List<EntityField> fields) {
        List<DynamicCollectionProperty> entries = new ArrayList<DynamicCollectionProperty>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                entries.add((DynamicCollectionProperty) p);
                continue;
            }
            EntityField field = new EntityField();
            field.setFieldId(p.getName());
            field.setFieldName(text(p.getDisplayName()));
            field.setEntityId(entityId);
            field.setFieldType(fieldType(p));
            if (p instanceof ComboProp) {
                field.setComboItems(((ComboProp) p).getComboItems());
            }
            fields.add(field);
        }
        for (DynamicCollectionProperty entry : entries) {
            addEntityFields(entry.getItemType(), entry.getName(), fields);
        }
    }

    /**
     * The kind of a field, in the words the project compares with ("Text", "Date", "Decimal"):
     * Combo and Basedata by property class, else by the Java type of the value.
     */
    private static String fieldType(IDataEntityProperty p) {
        if (p instanceof ComboProp) {
            return "Combo";
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return "Basedata";
        }
        Class<?> t = p.getPropertyType();
        if (t == null) {
            return "Text";
        }
        if (String.class == t || LocaleString.class.isAssignableFrom(t)) {
            return "Text";
        }
        if (BigDecimal.class == t || Double.class == t || Float.class == t || double.class == t || float.class == t) {
            return "Decimal";
        }
        if (Long.class == t || Integer.class == t || Short.class == t || long.class == t || int.class == t || short.class == t) {
            return "Integer";
        }
        if (Date.class.isAssignableFrom(t)) {
            return "Date";
        }
        if (Boolean.class == t || boolean.class == t) {
            return "Boolean";
        }
        if (DynamicObject.class.isAssignableFrom(t)) {
            return "Basedata";
        }
        return t.getSimpleName();
    }

    private static String text(LocaleString s) {
        return s == null ? null : s.getLocaleValue();
    }

    private static String join(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(n);
        }
        return sb.toString();
    }
}
