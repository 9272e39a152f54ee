// Stand-in for the host's ClickListener (the type controls take in addClickListener; plugins get it
// through their base class): only what the project calls, written from its callers.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    /** The clicked control is the event's source. */
    void click(EventObject evt);
}
