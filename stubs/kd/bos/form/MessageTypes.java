// Stand-in for the host's MessageTypes: only what the project calls, written from its callers.
// The kind of a message box shown by IFormView.showMessage.
package kd.bos.form;

public enum MessageTypes {
    Default
}
