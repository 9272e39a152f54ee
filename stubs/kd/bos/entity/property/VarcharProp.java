// Stand-in for the host's VarcharProp: only what the project calls, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** A text field. */
public class VarcharProp extends DynamicSimpleProperty {
    public VarcharProp(String name) {
        super(name, String.class, "");
    }
}
