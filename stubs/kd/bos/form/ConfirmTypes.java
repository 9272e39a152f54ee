// Stand-in for the host's ConfirmTypes: only what the project calls, written from its callers.
// What a confirmation asks about (IFormView.showConfirm).
package kd.bos.form;

public enum ConfirmTypes {
    Save,
    Delete
}
