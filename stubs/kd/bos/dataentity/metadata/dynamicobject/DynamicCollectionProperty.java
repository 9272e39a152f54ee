// Stand-in for the host's DynamicCollectionProperty (an entry): only what the stand-in needs.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** An entry: a collection of rows of its own item type. */
public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class, null);
        this.itemType = itemType;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
