// Stand-in for the host's BeforeF7SelectListener: only what the project calls, written from its callers.
// One method, so callers pass method references.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
