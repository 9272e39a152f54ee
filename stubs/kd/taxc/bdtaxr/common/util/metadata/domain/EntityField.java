// Stand-in for the base module's EntityField: only what the project calls, written from its callers.
// The description of one field or report cell: id, name, owning entity, type, length, default,
// formats and, for a combo field, its items. Readable from JSON (a data format rule).
package kd.taxc.bdtaxr.common.util.metadata.domain;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.entity.ValueMapItem;

public class EntityField {
    private String fieldId;
    private String fieldName;
    private String entityId;
    private String fieldType;
    private int maxLength;
    private String defaultValue;
    private String format;
    private String formatStr;
    private String excelFormatter;
    private List<ValueMapItem> comboItems;

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFormatStr() {
        return formatStr;
    }

    public void setFormatStr(String formatStr) {
        this.formatStr = formatStr;
    }

    public String getExcelFormatter() {
        return excelFormatter;
    }

    public void setExcelFormatter(String excelFormatter) {
        this.excelFormatter = excelFormatter;
    }

    @JSONField(serialize = false, deserialize = false)
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
