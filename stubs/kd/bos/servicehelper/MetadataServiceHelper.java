// Stand-in for the host's MetadataServiceHelper: only what the project calls, written from its callers.
package kd.bos.servicehelper;

import host.EntityMeta;
import kd.bos.entity.MainEntityType;

/** The entity types of the stand-in's metadata (host.EntityMeta). */
public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMeta.type(entityName);
    }
}
