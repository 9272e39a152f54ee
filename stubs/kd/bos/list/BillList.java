// Stand-in for the host's BillList: only what the project calls, written from its callers.
// The list control keeps its plain values (bill form id, extra filter, selection, listeners).
// The rows shown are bound by the form runtime (host.FormRuntime) through the host* hooks;
// refresh asks the runtime to show the rows again.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.SetFilterListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {

    /** The entity (bill form) whose rows the list shows. */
    protected String billFormId;
    /** The extra filter set by setFilter; null when none. */
    protected QFilter filter;
    /** The rows the user selected. */
    protected ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    /** The row the user is on (clicked); null when none. */
    protected ListSelectedRow currentSelectedRowInfo;

    protected final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    protected final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    protected final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    protected final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();
    /** The rows the list shows. */
    protected DynamicObjectCollection rows = new DynamicObjectCollection();

    public BillList(String key) {
        super(key);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
        currentSelectedRowInfo = null;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public void addAfterBindDataListener(AfterBindDataListener listener) {
        afterBindDataListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    /** Reloads the rows (setFilter, data provider, bind). */
    public void refresh() {
        FormView view = (FormView) getView();
        view.getRuntime().refreshList(view);
    }

    /** Every row the list currently shows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : rows) {
            all.add(hostSelectedRow(row));
        }
        return all;
    }

    /** Selects the shown row at this index. */
    public void selectRows(int row) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.add(hostSelectedRow(rows.get(row)));
        hostSelect(selected);
    }

    // ---- runtime hooks (host.FormRuntime) ----

    private final java.util.Map<DynamicObject, java.util.Map<String, Object>> formatted = new java.util.IdentityHashMap<>();

    public void hostBind(String billFormId, DynamicObjectCollection rows) {
        formatted.clear();
        this.billFormId = billFormId;
        this.rows = rows;
    }

    private String entry;

    /** The entry whose rows the list shows (FormMeta "listEntry"), or null. */
    public void hostEntry(String entry) {
        this.entry = entry;
    }

    /** A shown row as a selected row: its id, and for a list of entry rows the entry row's id. */
    public ListSelectedRow hostSelectedRow(DynamicObject row) {
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        if (entry != null) {
            selected.setEntryPrimaryKeyValue(row.get(entry + ".id"));
        }
        return selected;
    }

    public DynamicObjectCollection hostRows() {
        return rows;
    }

    /** The values a bound row shows, by column key, as packageData formatted them (filled by the runtime). */
    public java.util.Map<String, Object> hostFormatted(DynamicObject row) {
        return formatted.computeIfAbsent(row, r -> new java.util.LinkedHashMap<>());
    }

    public void hostSelect(ListSelectedRowCollection selected) {
        selectedRows = selected;
        currentSelectedRowInfo = selected.isEmpty() ? null : selected.get(selected.size() - 1);
    }

    public void hostCurrent(ListSelectedRow row) {
        currentSelectedRowInfo = row;
    }

    public QFilter hostFilter() {
        return filter;
    }

    public List<SetFilterListener> hostSetFilterListeners() {
        return new ArrayList<>(setFilterListeners);
    }

    public List<HyperLinkClickListener> hostHyperLinkClickListeners() {
        return new ArrayList<>(hyperLinkClickListeners);
    }

    public List<AfterBindDataListener> hostAfterBindDataListeners() {
        return new ArrayList<>(afterBindDataListeners);
    }

    public List<CreateListDataProviderListener> hostCreateListDataProviderListeners() {
        return new ArrayList<>(createListDataProviderListeners);
    }
}
