// Stand-in for the host's AfterF7SelectEvent: only what the project calls, written from its callers.
// Raised after a reference field was picked: the field editor is the source; it carries the rows
// picked in the list, or the values or texts typed into the field.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private final ListSelectedRowCollection listSelectedRowCollection;
    private final List<Object> inputValues;
    private final List<String> inputTexts;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection,
            List<Object> inputValues, List<String> inputTexts) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.inputValues = inputValues;
        this.inputTexts = inputTexts;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public List<Object> getInputValues() {
        return inputValues;
    }

    public List<String> getInputTexts() {
        return inputTexts;
    }
}
