// Stand-in for the host's BeforeF7SelectEvent: only what the project calls, written from its callers.
// Raised before a reference field's picker opens: the field editor is the source; it carries the
// field's property, the entry row (-1 outside an entry) and the show parameter of the picker.
// Listeners may add filters for the picker or cancel it; the form runtime reads
// getCustomQFilters() and isCancel() afterwards.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row,
            FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The extra filters for the picker; callers may add to the list. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Runtime hook: whether a listener cancelled the picker. */
    public boolean isCancel() {
        return cancel;
    }
}
