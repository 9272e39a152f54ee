// Stand-in for the base module's ThrowableHelper: only what the project calls, written from its callers.
package kd.taxc.bdtaxr.common.util.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableHelper {
    private ThrowableHelper() {
    }

    /** The stack trace of t as text (causes included); "null" for null. */
    public static String toString(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
