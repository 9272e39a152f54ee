// Stand-in for the host's EntityTypeUtil: only what the project calls, written from its callers.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

public class EntityTypeUtil {

    /**
     * The filter columns of an entity (fieldName, fieldCaption, type, compareTypes...). They come
     * from the host's field metadata and its catalogue of compare types, which the stand-in does
     * not have yet.
     */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        throw new UnsupportedOperationException("EntityTypeUtil.getFilterColumns");
    }
}
