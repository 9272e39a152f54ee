// Stand-in for the host's FormConfig: only what the project calls, written from its callers.
// What the metadata says about a form's lists: the id of its list form and of its F7 (lookup) list form.
package kd.bos.form;

public class FormConfig {

    private final String listFormId;
    private final String f7ListFormId;

    public FormConfig(String listFormId, String f7ListFormId) {
        this.listFormId = listFormId;
        this.f7ListFormId = f7ListFormId;
    }

    public String getListFormId() {
        return listFormId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
