// Stand-in for the host's FireFocusEvent: only what the project calls, written from its callers.
// An input took the focus: the focused control is the source.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FireFocusEvent extends EventObject {

    public FireFocusEvent(Object source) {
        super(source);
    }
}
