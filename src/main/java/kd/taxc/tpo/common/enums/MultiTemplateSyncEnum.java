/*
 * Maps each synchronised entity id to the header fields that are taken over from its source bill,
 * plus a flag saying whether dimensions are taken over too. geTemplateSyncEnum turns an entity id
 * into its constant, so a caller can read both settings from one place. The three values are fixed
 * when each constant is built and are exposed through getters only.
 */
package kd.taxc.tpo.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The bills an extension copy is refreshed from its source bill (MultiTemplateSyncService): per
 * entity, the header fields taken over and whether the dimensions are too. Fields a copy changes
 * (id, number, longnumber, sourcebill, preset/ext flags, creator/modifier) and references it
 * points at its own copies (rows, sheets, report items, rules, parents) are not taken over.
 */
public enum MultiTemplateSyncEnum {

    /**
     * Each field list comes from Arrays.asList, so its size is fixed: set works, but add or remove
     * throws UnsupportedOperationException. The same list instance is handed to every caller.
     */
    TEMPLATE("tpo_multi_template", Arrays.asList("name", "description", "startdate", "enddate", "enable", "status",
            "templatetype", "enablecellsummary", "cellsummarytotallogic", "cellsummarydatalogic"), true),
    SHEET("tpo_sheet", Arrays.asList("name", "showname", "description", "startdate", "enddate", "enable", "status",
            "type", "model", "enablecellsummary", "cellsummarytotallogic", "cellsummarydatalogic"), true),
    REPORT_ITEM("tpo_report_item", Arrays.asList("name", "longname", "model", "enable", "status"), true),
    ROW_MEMBER("tpo_row_member", Arrays.asList("name", "fullname", "model", "dimension", "isleaf", "enable", "status"), true),
    COL_MEMBER("tpo_col_member", Arrays.asList("name", "fullname", "model", "dimension", "isleaf", "enable", "status",
            "datatype", "maxlength", "format", "defaultvalue"), true),
    TEMPLATE_RULE_FETCH("tpo_template_rule_fetch", Arrays.asList("model", "dimensionshow"), true),
    TEMPLATE_RULE_CHECK("tpo_template_rule_check", Arrays.asList("model", "dimensionshow"), true),
    TEMPLATE_RULE_STYLE("tpo_template_rule_style", Arrays.asList("model", "dimensionshow"), true),
    RULE_FETCH("tpo_rule_fetch", Arrays.asList("name", "formula", "fittype", "datatype", "celltype", "model", "enable", "status"), true),
    RULE_CHECK("tpo_rule_check", Arrays.asList("name", "formula", "fittype", "datatype", "celltype", "title", "content",
            "checktype", "description", "model", "enable", "status"), true),
    RULE_STYLE("tpo_rule_style", Arrays.asList("name", "formula", "fittype", "datatype", "celltype", "description", "model",
            "enable", "status"), true),
    /**
     * DYNROW takes over no header fields and no dimensions, and its empty list cannot be modified.
     */
    DYNROW("bdtaxr_template_dynrow", Collections.<String>emptyList(), false);

    private String entityId;

    private List<String> syncFields;

    private boolean isSyncDimension;

    MultiTemplateSyncEnum(String entityId, List<String> syncFields, boolean isSyncDimension) {
        this.entityId = entityId;
        this.syncFields = syncFields;
        this.isSyncDimension = isSyncDimension;
    }

    /**
     * Scans the constants in declaration order and returns the first whose entity id equals the
     * argument exactly, case included. Entity ids differ across constants, so at most one can
     * match. An unknown or null id returns null, so callers must check the result before reading
     * it. Example: "tpo_sheet" gives SHEET, while "TPO_SHEET" gives null.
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
