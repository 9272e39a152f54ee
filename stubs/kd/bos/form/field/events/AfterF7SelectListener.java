// Stand-in for the host's AfterF7SelectListener: only what the project calls, written from its callers.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {

    void afterF7Select(AfterF7SelectEvent evt);
}
