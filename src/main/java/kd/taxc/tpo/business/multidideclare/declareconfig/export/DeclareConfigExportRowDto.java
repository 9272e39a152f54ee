/*
 * Holds one row of the declare-config export: where a report item sits (sheet and cell), its row
 * and column codes, names and parents, the column's type, format, maximum length and default
 * value, and the optional fetch and style rules attached to it.
 * DeclareConfigExportService.buildExportDataForSheet creates one instance per valid template entry
 * line and passes the full list to DeclareConfigExcelWriter; the setters store values as given and
 * check nothing.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.export;

/**
 * 导出行数据（用于导出为Excel）
 */
public class DeclareConfigExportRowDto {

    /** 页签编码 */
    private String sheetNumber;

    /** Excel单元格坐标（如 "C4"） */
    private String excelIndex;

    /** 父级行编码 */
    private String parentRowNumber;

    /** 行编码（列值） */
    private String rowNumber;

    /** 行名称（列值），与 rowNumber 成对 */
    private String rowName;

    /** 父级列编码 */
    private String parentColNumber;

    /** 列编码（列值） */
    private String colNumber;

    /** 列名称（列值），与 colNumber 成对 */
    private String colName;

    /** 数据类型（列值） */
    private String colType;

    /** 格式 */
    private String colFormat;
    /** 长度 */
    private Integer colMaxLength;
    /** 默认值 */
    private String colDefaultValue;

    /** 取数类型（列值） */
    private String fetchType;

    /** 取数编码（列值） */
    private String fetchNumber;

    /** 取数内容（列值，本页签引用转为 C4；跨页签引用转为 sheetNumber!C4） */
    private String fetchContent;

    /** 样式类型（列值） */
    private String styleType;

    /** 样式编码（列值） */
    private String styleNumber;

    /** 样式内容（列值，{Q[key]} → C4） */
    private String styleContent;

    /**
     * 是否主表行（纯导出标记，不参与列值写入）。
     * 由导出层根据 {@link kd.taxc.tpo.business.multidideclare.declareconfig.core.DeclareConfigConstants#MAIN_TABLE_ROW_NUMBERS}
     * 判定。
     */
    private boolean isMainTable;

    // ===========================================
    // Getter / Setter
    // ===========================================

    public String getSheetNumber() {
        return sheetNumber;
    }

    public void setSheetNumber(String sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public String getExcelIndex() {
        return excelIndex;
    }

    public void setExcelIndex(String excelIndex) {
        // The service sets an empty string rather than null when the report item was not found in
        // any selected sheet's content_tag.
        this.excelIndex = excelIndex;
    }

    public String getParentRowNumber() {
        return parentRowNumber;
    }

    public void setParentRowNumber(String parentRowNumber) {
        // The service stores the parent code unshortened, with null turned into an empty string,
        // even when the row code itself is simplified.
        this.parentRowNumber = parentRowNumber;
    }

    public String getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(String rowNumber) {
        // With simplification on, non-main-table rows get the code after the parent code and
        // underscore are stripped, so row_01_04 under row_01 is stored as 04; main-table rows keep
        // the full code.
        this.rowNumber = rowNumber;
    }

    public String getRowName() {
        return rowName;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    public String getParentColNumber() {
        return parentColNumber;
    }

    public void setParentColNumber(String parentColNumber) {
        this.parentColNumber = parentColNumber;
    }

    public String getColNumber() {
        return colNumber;
    }

    public void setColNumber(String colNumber) {
        this.colNumber = colNumber;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }

    public String getColType() {
        return colType;
    }

    public void setColType(String colType) {
        this.colType = colType;
    }

    public String getColFormat() {
        return colFormat;
    }

    public void setColFormat(String colFormat) {
        this.colFormat = colFormat;
    }

    public Integer getColMaxLength() {
        return colMaxLength;
    }

    public void setColMaxLength(Integer colMaxLength) {
        // Stays null when the source length is absent or its text is not a plain integer.
        this.colMaxLength = colMaxLength;
    }

    public String getColDefaultValue() {
        return colDefaultValue;
    }

    public void setColDefaultValue(String colDefaultValue) {
        this.colDefaultValue = colDefaultValue;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        // Fetch and style fields stay null when that rule export is switched off or the report
        // item has no rule of that kind.
        this.fetchType = fetchType;
    }

    public String getFetchNumber() {
        return fetchNumber;
    }

    public void setFetchNumber(String fetchNumber) {
        this.fetchNumber = fetchNumber;
    }

    public String getFetchContent() {
        return fetchContent;
    }

    public void setFetchContent(String fetchContent) {
        // The service stores the rewritten formula with one pair of outer single quotes removed,
        // so 'abc' arrives as abc.
        this.fetchContent = fetchContent;
    }

    public String getStyleType() {
        return styleType;
    }

    public void setStyleType(String styleType) {
        this.styleType = styleType;
    }

    public String getStyleNumber() {
        return styleNumber;
    }

    public void setStyleNumber(String styleNumber) {
        this.styleNumber = styleNumber;
    }

    public String getStyleContent() {
        return styleContent;
    }

    public void setStyleContent(String styleContent) {
        // Unlike fetchContent, style content keeps any outer single quotes; only the {Q[...]} and
        // P[...] rewriting is applied to it.
        this.styleContent = styleContent;
    }

    public boolean isMainTable() {
        return isMainTable;
    }

    public void setMainTable(boolean mainTable) {
        // Decided from the unsimplified row code, and read back by the service to choose whether
        // row and column codes are shortened.
        isMainTable = mainTable;
    }
}
