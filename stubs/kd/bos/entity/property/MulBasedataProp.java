// Stand-in for the host's MulBasedataProp: a multi-select reference, needed by the stand-in's metadata.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A multi-select reference: a collection of rows whose "fbasedataid" refers to the base entity. */
public class MulBasedataProp extends DynamicCollectionProperty {
    private final String baseEntityId;

    public MulBasedataProp(String name, DynamicObjectType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
