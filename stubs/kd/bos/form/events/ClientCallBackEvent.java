// Stand-in for the host's ClientCallBackEvent: only what the project calls, written from its callers.
// A named call back from the client to the form.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;

    public ClientCallBackEvent(Object source, String name) {
        super(source);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
