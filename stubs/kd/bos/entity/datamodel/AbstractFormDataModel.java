// Stand-in for the host's AbstractFormDataModel: only what the project calls, written from its callers.
// The base of a form's data model (callers cast IDataModel to it to add entry rows in batches).
// The form runtime (package host) extends it.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds one entry row per row of the setter, each field set from the row's values. */
    public abstract int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values);
}
