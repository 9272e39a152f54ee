// Stand-in for the host's InputFocusListener: only what the project calls, written from its callers.
package kd.bos.form.control.events;

public interface InputFocusListener {

    void inputFocus(FireFocusEvent evt);
}
