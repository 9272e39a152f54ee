// Stand-in for the host's BasedataProp: only what the project calls, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference to one object of another entity (its value is that DynamicObject). */
public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class, null);
        this.baseEntityId = baseEntityId;
    }

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
