// Stand-in for the host's ListView: only what the project calls, written from its callers.
// A list form's view, reached by casting IFormView: the form runtime's view of a list. Plain
// values: the selected rows, and the rows about to be returned to the parent, kept in the private
// field returnToParentData (TaxRateDateFilterPlugin reads it by reflection).
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView {

    /** The rows the user selected. */
    protected ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private ListSelectedRowCollection returnToParentData;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Sets the rows about to be returned to the parent (before beforeClosed fires). */
    protected void setReturnToParentData(ListSelectedRowCollection returnToParentData) {
        this.returnToParentData = returnToParentData;
    }

    /** Runtime hook: the user selects rows; they are also the rows a look-up list returns. */
    public void hostSelect(ListSelectedRowCollection rows) {
        selectedRows = rows;
        setReturnToParentData(rows);
        returnDataToParent(rows);
    }
}
