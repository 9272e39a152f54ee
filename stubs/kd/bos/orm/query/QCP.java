// Stand-in for the host's QCP: only what the project calls, written from its callers.
package kd.bos.orm.query;

/** The compare words of QFilter. */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";

    private QCP() {
    }
}
