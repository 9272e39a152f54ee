// Stand-in for the host's FilterColumn: only what the project calls, written from its callers.
// One column of a list's filter container: its field, caption and default value.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {

    private final String fieldName;
    private LocaleString caption;
    private String defaultValue;

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The value the column starts with; null when none. */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
