// Stand-in for the host's AfterDeleteRowEventArgs: only what the project calls, written from its callers.
// Rows were deleted from an entry: the entry, and the indexes the rows had before the delete.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class AfterDeleteRowEventArgs {

    private final DynamicCollectionProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(DynamicCollectionProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public DynamicCollectionProperty getEntryProp() {
        return entryProp;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
