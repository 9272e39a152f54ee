// Stand-in for the host's DynamicObjectCollection: only what the project calls, written from its callers.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A list of DynamicObjects of one row type: an entry's rows, or the rows of a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType dynamicObjectType;
    private final Object parent; // the object owning the entry, or null

    /** An empty collection of free-form rows. */
    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType == null ? new DynamicObjectType("") : dynamicObjectType;
        this.parent = parent;
    }

    /** The type of the rows. */
    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    /** Appends a new empty row of the collection's row type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }
}
