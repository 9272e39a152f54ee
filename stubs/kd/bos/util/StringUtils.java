// Stand-in for the host's StringUtils: string checks.
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
