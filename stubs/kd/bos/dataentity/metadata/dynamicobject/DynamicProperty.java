// Stand-in for the host's DynamicProperty: only what the project calls, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A property of a DynamicObjectType: its name, column alias, caption, value type and default value. */
public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private Object defaultValue;
    private String alias;
    private LocaleString displayName;

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
        this.alias = "";
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** The value an object shows for this property before one is set. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** Runtime hook (host.EntityMeta): the default a field's metadata gives. */
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
