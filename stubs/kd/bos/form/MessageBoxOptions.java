// Stand-in for the host's MessageBoxOptions: only what the project calls, written from its callers.
// The buttons a confirmation offers.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNoCancel,
    AbortRetryIgnore
}
