// Stand-in for the host's OrmLocaleValue: only what the project calls, written from its callers.
package kd.bos.dataentity.entity;

/** The value of a multi-language field of a DynamicObject. */
public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }
}
