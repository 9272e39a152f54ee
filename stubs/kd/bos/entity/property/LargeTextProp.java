// Stand-in for the host's LargeTextProp: only what the project calls, written from its callers.
package kd.bos.entity.property;

/** A large text field (the host keeps its full text under "<name>_tag" as well). */
public class LargeTextProp extends VarcharProp {
    public LargeTextProp(String name) {
        super(name);
    }
}
