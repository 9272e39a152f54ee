// Stand-in for the host's SearchEnterEvent: only what the project calls, written from its callers.
// Text entered in a search box: the Search control is the source.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SearchEnterEvent extends EventObject {

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
