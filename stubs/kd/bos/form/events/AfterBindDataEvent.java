// Stand-in for the host's AfterBindDataEvent: only what the project calls, written from its callers.
// Fired by a control (the source) after it bound its data.
package kd.bos.form.events;

import java.util.EventObject;

public class AfterBindDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterBindDataEvent(Object source) {
        super(source);
    }
}
