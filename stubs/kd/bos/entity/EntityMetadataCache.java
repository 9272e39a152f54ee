// Stand-in for the host's EntityMetadataCache: only what the project calls, written from its callers.
package kd.bos.entity;

import host.EntityMeta;

/** The entity types of the stand-in's metadata (host.EntityMeta). */
public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMeta.type(entityName);
    }
}
