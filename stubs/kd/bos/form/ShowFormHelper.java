// Stand-in for the host's ShowFormHelper: only what the project calls, written from its callers.
// Builds show parameters.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    private ShowFormHelper() {
    }

    /**
     * A parameter that opens the list of the bill form billFormId for picking rows (lookup), with
     * multiple selection or not. The last argument (every caller passes 0) is not kept: nothing in
     * the stand-in reads it.
     */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int option) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        return parameter;
    }
}
