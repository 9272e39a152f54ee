// Stand-in for the host's BillShowParameter: only what the project calls, written from its callers.
// A bill form's show parameter: a FormShowParameter with the primary key of the bill to open
// (none for a new bill).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
