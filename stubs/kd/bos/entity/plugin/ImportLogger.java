// Stand-in for the host's ImportLogger: only what the project calls, written from its callers.
package kd.bos.entity.plugin;

public class ImportLogger {

    /** One row's import log; the project only passes the list of them along. */
    public static class ImportLog {
    }
}
