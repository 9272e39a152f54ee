// Stand-in for the base module's MetadataUtil (utils package): only what the project calls, written from its callers.
// The same as kd.taxc.bdtaxr.common.util.metadata.MetadataUtil.
package kd.taxc.bdtaxr.common.utils.metadata;

public final class MetadataUtil {
    private MetadataUtil() {
    }

    /** The entity's own properties and, for each entry, its fields as "entry.field". */
    public static String getAllSubFieldString(String entity) {
        return kd.taxc.bdtaxr.common.util.metadata.MetadataUtil.getAllSubFieldString(entity);
    }
}
