// Stand-in for the host's TabSelectListener: only what the project calls, written from its callers.
package kd.bos.form.control.events;

public interface TabSelectListener {

    void tabSelected(TabSelectEvent evt);
}
