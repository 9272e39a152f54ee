// Stand-in for the host's MainEntityType: only what the project calls, written from its callers.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a whole entity (as opposed to one of its entries). Built by host.EntityMeta. */
public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The entity's properties by name (header fields; entries listed under their own names). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
