/*
 * Holds one spreadsheet row of a declaration configuration import as a mutable bean with no
 * validation. A row covers the sheet, the row and column member codes with their parent codes and
 * names, the column type, format, length and default value, and the fetch and style settings.
 * DeclareConfigImportService groups these objects by sheet code and passes each group to member,
 * template and rule processing. Every field starts as null except mainTable, which starts as
 * false.
 */
package kd.taxc.tpo.business.multidideclare.declareconfig.imports;

/**
 * 申报配置导入行数据DTO类
 *
 * 用于映射Excel模板中的行列数据结构，包含导入所需的字段信息。
 */
public class DeclareConfigImportRowDto {

    /**
     * 页签编码
     */
    private String sheetNumber;

    /**
     * Excel编码
     */
    private String excelIndex;

    /**
     * 行代码上级（父行成员代码）
     */
    private String parentRowNumber;

    /**
     * 行代码（当前行成员代码）
     */
    private String rowNumber;

    /**
     * 行次（当前行成员名称）
     */
    private String rowName;

    /**
     * 列代码上级（父列成员代码）
     */
    private String parentColNumber;

    /**
     * 列代码（当前列成员代码）
     */
    private String colNumber;

    /**
     * 列名称
     */
    private String colName;

    /**
     * 列类型
     */
    private String colType;

    /**
     * 列格式
     */
    private String colFormat;

    /**
     * 列的数字允许的最大长度
     */
    private Integer colMaxLength;

    /**
     * 单元格默认值
     */
    private String colDefaultValue;

    /**
     * 取数类型
     */
    private String fetchType;

    /**
     * 取数字段
     */
    private String fetchNumber;

    /**
     * 取数公式内容
     */
    private String fetchContent;

    /**
     * 样式类型
     */
    private String styleType;

    /**
     * 变量
     */
    private String styleNumber;

    /**
     * 变量联动内容
     */
    private String styleContent;

    /**
     * 最终行代码
     */
    private String finalRowNumber;

    /**
     * 最终列代码
     */
    private String finalColNumber;

    /**
     * 是否为主表
     */
    private boolean mainTable = false;

    // Getters and Setters
    public String getSheetNumber() {
        // This is the grouping key for the whole import, so it must be non-null on every row or
        // the grouping step fails.
        return sheetNumber;
    }

    /**
     * The value is stored as given with no trimming, so sheet codes that differ only in spacing or
     * case end up in separate sheet groups.
     */
    public void setSheetNumber(String sheetNumber) {
        this.sheetNumber = sheetNumber;
    }

    public String getExcelIndex() {
        return excelIndex;
    }

    public void setExcelIndex(String excelIndex) {
        this.excelIndex = excelIndex;
    }

    /**
     * This returns null when no parent code was set, because the bean never links this value to
     * rowNumber by itself.
     */
    public String getParentRowNumber() {
        return parentRowNumber;
    }

    public void setParentRowNumber(String parentRowNumber) {
        this.parentRowNumber = parentRowNumber;
    }

    public String getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(String rowNumber) {
        this.rowNumber = rowNumber;
    }

    public String getRowName() {
        return rowName;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    /**
     * This returns null when no parent code was set, because the bean never links this value to
     * colNumber by itself.
     */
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

    /**
     * The field is an Integer rather than an int, so a missing length is null and callers that
     * unbox it must check for null first.
     */
    public Integer getColMaxLength() {
        return colMaxLength;
    }

    public void setColMaxLength(Integer colMaxLength) {
        this.colMaxLength = colMaxLength;
    }

    public String getColDefaultValue() {
        return colDefaultValue;
    }

    public void setColDefaultValue(String colDefaultValue) {
        this.colDefaultValue = colDefaultValue;
    }

    /**
     * The fetch type, field and content are separate free strings, and this class does not check
     * that they agree with one another.
     */
    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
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
        this.fetchContent = fetchContent;
    }

    /**
     * Style type, variable and linkage content are likewise independent strings with no
     * cross-check here.
     */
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
        this.styleContent = styleContent;
    }

    public String getFinalRowNumber() {
        return finalRowNumber;
    }

    /**
     * The final codes are separate fields from rowNumber and colNumber, so setting one leaves the
     * read codes unchanged.
     */
    public void setFinalRowNumber(String finalRowNumber) {
        this.finalRowNumber = finalRowNumber;
    }

    public String getFinalColNumber() {
        return finalColNumber;
    }

    public void setFinalColNumber(String finalColNumber) {
        this.finalColNumber = finalColNumber;
    }

    /**
     * This defaults to false, so any row that is never marked counts as not the main table.
     */
    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }
}
