// Stand-in for the host's ExtendedDataEntity: only what the project calls, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** One object an operation works on, as validators see it, with its place in the operation. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex; // its place among the operation's objects

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The object's value at the name (a "a.b" path follows references). */
    public Object getValue(String name) {
        return dataEntity.get(name);
    }
}
