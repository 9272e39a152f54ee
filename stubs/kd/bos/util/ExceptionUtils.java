// Stand-in for the host's ExceptionUtils: the text of an exception's stack trace.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static String getExceptionStackTraceMessage(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        return out.toString();
    }
}
