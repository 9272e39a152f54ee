// Stand-in for the host's DynamicSimpleProperty: only what the project calls, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

/** A property holding a plain value (text, number, date, boolean). */
public class DynamicSimpleProperty extends DynamicProperty {
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }
}
