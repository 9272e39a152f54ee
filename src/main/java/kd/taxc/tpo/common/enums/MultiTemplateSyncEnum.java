package kd.taxc.tpo.common.enums;

import java.util.List;

public enum MultiTemplateSyncEnum {

    ;

    private String entityId;

    private List<String> syncFields;

    private boolean isSyncDimension;

    MultiTemplateSyncEnum(String entityId, List<String> syncFields, boolean isSyncDimension) {
        this.entityId = entityId;
        this.syncFields = syncFields;
        this.isSyncDimension = isSyncDimension;
    }

    /**
     * Returns the first constant whose entityId equals the argument, or null when none does. A
     * null argument matches nothing rather than throwing, so callers must handle null.
     */
    public static MultiTemplateSyncEnum geTemplateSyncEnum(String entityId) {
        for (MultiTemplateSyncEnum value : values()) {
            if (value.getEntityId().equals(entityId)) {
                return value;
            }
        }
        return null;
    }

    public String getEntityId() {
        return entityId;
    }

    public List<String> getSyncFields() {
        return syncFields;
    }

    public boolean isSyncDimension() {
        return isSyncDimension;
    }
}
