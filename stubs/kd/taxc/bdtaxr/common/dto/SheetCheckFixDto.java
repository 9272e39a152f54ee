// Stand-in for the base module's SheetCheckFixDto: only what the project calls, written from its callers.
// One problem found by the model check: its kind, title, level and suggestion, and where it is
// (sheet, cell, base data record).
package kd.taxc.bdtaxr.common.dto;

public class SheetCheckFixDto {
    private String fixType;
    private String fixTitle;
    private String level;
    private String suggestions;
    private String basedataEntity;
    private String basedataTable;
    private String basedataId;
    private String basedataNumber;
    private String sheetId;
    private String sheetNumber;
    private String sheetName;
    private String cellKey;
    private String description;

    public String getFixType() {
        return fixType;
    }

    public void setFixType(String fixType) {
        this.fixType = fixType;
    }

    public String getFixTitle() {
        return fixTitle;
    }

    public void setFixTitle(String fixTitle) {
        this.fixTitle = fixTitle;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSuggestions() {
        return suggestions;
    }

    public void setSuggestions(String suggestions) {
        this.suggestions = suggestions;
    }

    public String getBasedataEntity() {
        return basedataEntity;
    }

    public void setBasedataEntity(String basedataEntity) {
        this.basedataEntity = basedataEntity;
    }

    public String getBasedataTable() {
        return basedataTable;
    }

    public void setBasedataTable(String basedataTable) {
        this.basedataTable = basedataTable;
    }

    public String getBasedataId() {
        return basedataId;
    }

    public void setBasedataId(String basedataId) {
        this.basedataId = basedataId;
    }

    public String getBasedataNumber() {
        return basedataNumber;
    }

    public void setBasedataNumber(String basedataNumber) {
        this.basedataNumber = basedataNumber;
    }

    public String getSheetId() {
        return sheetId;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public String getSheetNumber() {
        return sheetNumber;
    }

    public void setSheetNumber(String sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getCellKey() {
        return cellKey;
    }

    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
