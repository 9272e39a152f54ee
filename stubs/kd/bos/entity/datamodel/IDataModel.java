// Stand-in for the host's IDataModel: only what the project calls, written from its callers.
// The form runtime (package host) implements it over the form's data object: field values of the
// head and of entry rows, entry rows themselves, the changed flag, and beginInit/endInit (between
// which setValue fires no propertyChanged).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    // ---- the form's data ----

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** A description of what changed since the data was loaded. */
    String getChangeDesc();

    // ---- entries ----

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void setEntryRowTop(String entryKey, int[] rows);

    void setEntryRowBottom(String entryKey, int[] rows);

    /** Makes the model's entry rows the rows of the given collection, after it was changed directly. */
    void updateEntryCache(DynamicObjectCollection rows);
}
