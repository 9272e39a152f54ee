// Stand-in for the host's AfterBindDataListener: only what the project calls, written from its callers.
// Told when a control has bound its data.
package kd.bos.form.events;

public interface AfterBindDataListener {

    void afterBindData(AfterBindDataEvent event);
}
