// Stand-in for the host's DynamicObjectType: only what the project calls, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject: the entity (or entry) name and its properties. A type read from
 * the entity metadata lists the declared fields; any type also gains a property the first time
 * an object of it is given a value under a new name (free-form objects).
 */
public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String alias = "";
    private LocaleString displayName;
    private IDataEntityProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, 0L);
        id.setAlias("fid");
        addProperty(id);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The name the entity is extended under; the stand-in has no extensions, so its own name. */
    public String getExtendName() {
        return name;
    }

    /** The storage table name; blank when the type is not stored. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String propertyName) {
        return (DynamicProperty) properties.get(propertyName);
    }

    /** The property of that name, or null. */
    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    /** Adds (or replaces) a property; a property named "id" becomes the primary key. */
    public void addProperty(DynamicProperty property) {
        properties.add(property);
        if ("id".equals(property.getName())) {
            primaryKey = property;
        }
    }

    /** The primary key property ("id"). */
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
