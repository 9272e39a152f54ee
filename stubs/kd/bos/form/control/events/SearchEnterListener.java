// Stand-in for the host's SearchEnterListener: only what the project calls, written from its callers.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent evt);
}
