// Stand-in for the host's Search: only what the project calls, written from its callers.
// A search box keeps its enter listeners; the form runtime fires them when text is entered.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Runtime hook: the listeners to call with search(new SearchEnterEvent(search, text)). */
    public List<SearchEnterListener> getEnterListeners() {
        return Collections.unmodifiableList(enterListeners);
    }
}
