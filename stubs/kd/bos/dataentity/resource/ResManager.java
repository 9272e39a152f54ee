// Stand-in for the host's ResManager: only what the project calls, written from its callers.
package kd.bos.dataentity.resource;

/** Localised texts. The stand-in runs in the texts' own language, so the text is the answer. */
public final class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project) {
        return text;
    }

    /** The text, formatted (String.format) with the args when any are given. */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        return String.format(text, args);
    }
}
