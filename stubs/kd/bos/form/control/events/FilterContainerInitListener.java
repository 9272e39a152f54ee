// Stand-in for the host's FilterContainerInitListener: only what the project calls, written from its callers.
// One method, so callers pass lambdas.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {

    void filterContainerInit(FilterContainerInitEvent evt);
}
