// The stand-in host's data model of an open form (no host API name): the form's data entity, its
// entries with a focused row each, the changed flag, and propertyChanged fired to the plugins on
// every setValue except between beginInit and endInit.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class FormModel extends AbstractFormDataModel {
    private final FormView view;
    private DynamicObject data;
    private int initDepth;
    private boolean changed;
    private final List<String> changes = new ArrayList<>();
    private final Map<String, Integer> focusRows = new HashMap<>();

    public FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** Replaces the data entity (a new or loaded object). */
    public void setData(DynamicObject data) {
        this.data = data;
        focusRows.clear();
    }

    public void setFocusRow(String entryKey, int row) {
        focusRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which returns the same object with every
     * entry row already in memory either way; the host's model, where entry rows can be paged,
     * loads all of them only when includeEntry is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    // ---- fields and entries ----

    /** The entry that declares a field (or an entry), null for a head field. */
    private String entryOf(String key) {
        if (data.getDynamicObjectType().getProperties().containsKey(key)) {
            return null; // a head field ("id" too) is the head's, whatever its entries hold
        }
        return entryOf(data.getDynamicObjectType(), key, null);
    }

    private static String entryOf(DynamicObjectType type, String key, String entry) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item.getProperties().containsKey(key)) {
                    return p.getName();
                }
                String inner = entryOf(item, key, p.getName());
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The entry declaring entryKey as a sub-entry, null for an entry of the head. */
    private String parentEntryOf(String entryKey) {
        if (data.getDynamicObjectType().getProperties().containsKey(entryKey)) {
            return null;
        }
        return entryOf(entryKey);
    }

    private DynamicObject owner(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent == null) {
            return data;
        }
        int row = getEntryCurrentRowIndex(parent);
        return row < 0 ? null : getEntryRowEntity(parent, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject owner = owner(entryKey);
        return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = focusRows.get(entryKey);
        int count = getEntryRowCount(entryKey);
        if (row == null || row >= count) {
            return count > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        return getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject rowData = getEntryRowEntity(entry, row);
        return rowData == null ? null : rowData.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? data : getEntryRowEntity(entry, row);
        if (target == null) {
            throw new IllegalArgumentException("setValue: no row " + row + " in " + entry);
        }
        Object old = target.get(key);
        IDataEntityProperty p = target.getDynamicObjectType().getProperties().get(key);
        if (initDepth == 0 && p != null) {
            // before the value is written: a plugin may refuse it by throwing
            PropertyChangedArgs before = new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(entry == null ? 0 : row, old, value)});
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.beforePropertyChanged(before);
            }
        }
        if (p instanceof MulBasedataProp) {
            setMulBasedata(target, (MulBasedataProp) p, value);
        } else {
            target.set(key, value);
        }
        Object now = target.get(key);
        if (Objects.equals(plain(old), plain(now)) && !(p instanceof MulBasedataProp)) {
            return;
        }
        changed = true;
        changes.add(entry == null ? key : entry + "[" + row + "]." + key);
        if (initDepth > 0) {
            return;
        }
        IDataEntityProperty property = target.getDynamicObjectType().getProperties().get(key);
        if (property == null) {
            property = new DynamicProperty(key, Object.class, null);
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[]{new ChangeData(entry == null ? 0 : row, old, now)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** A multi-select reference takes ids (an array or collection), or rows, and keeps one row per id. */
    private static void setMulBasedata(DynamicObject target, MulBasedataProp p, Object value) {
        DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
        rows.clear();
        Collection<?> ids;
        if (value == null) {
            ids = new ArrayList<>();
        } else if (value instanceof Object[]) {
            ids = Arrays.asList((Object[]) value);
        } else if (value instanceof Collection) {
            ids = (Collection<?>) value;
        } else {
            ids = Arrays.asList(value);
        }
        for (Object id : ids) {
            DynamicObject row = rows.addNew();
            if (id instanceof DynamicObject && ((DynamicObject) id).containsProperty("fbasedataid")) {
                id = ((DynamicObject) id).get("fbasedataid");
            }
            row.set("fbasedataid", id);
        }
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changes.clear();
        }
    }

    @Override
    public String getChangeDesc() {
        return String.join(", ", changes);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Store.giveIds(rows.addNew()); // a new row has its id at once
        changed = true;
        int row = rows.size() - 1;
        focusRows.put(entryKey, row);
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        beginInit();
        try {
            for (int i = 0; i < rows.length; i++) {
                Object[] row = values.getRow(i);
                for (int f = 0; f < values.getFields().size(); f++) {
                    setValue(values.getFields().get(f), row[f], rows[i]);
                }
            }
        } finally {
            endInit();
        }
        return rows;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        focusRows.remove(entryKey);
        changed = true;
    }

    @Override
    public void setEntryRowTop(String entryKey, int[] rows) {
        move(entryKey, rows, true);
    }

    @Override
    public void setEntryRowBottom(String entryKey, int[] rows) {
        move(entryKey, rows, false);
    }

    private void move(String entryKey, int[] rows, boolean top) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        List<DynamicObject> moved = new ArrayList<>();
        for (int row : rows) {
            moved.add(all.get(row));
        }
        all.removeAll(moved);
        if (top) {
            all.addAll(0, moved);
        } else {
            all.addAll(moved);
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        // the model holds the rows themselves: nothing is cached apart from them
    }

    /** The declared reference entity of a head or entry field; null when it is no reference. */
    public String referenceEntity(String key) {
        String entry = entryOf(key);
        DynamicObjectType type = entry == null ? data.getDynamicObjectType()
                : getEntryEntity(entry).getDynamicObjectType();
        IDataEntityProperty p = type.getProperties().get(key);
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        return p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
    }

    /** The entry a field or entry belongs to (null for the head). */
    public String entryKeyOf(String key) {
        return entryOf(key);
    }
}
