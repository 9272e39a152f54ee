// Stand-in for the host's FormMetadataCache: only what the project calls, written from its callers.
// The list forms come from the bill form's metadata file (host.FormMeta: listFormId, f7ListFormId).
package kd.bos.form;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The list configuration of the bill form formId. */
    public static FormConfig getListFormConfig(String formId) {
        host.FormMeta meta = host.FormMeta.of(formId);
        return new FormConfig(meta.listFormId(), meta.f7ListFormId());
    }
}
