// Stand-in for the base module's Cell: only what the project calls, written from its callers.
// One cell of a template sheet: key, text, style, position and span, its sheet, row and column
// names, formula, and how it shows (hidden, dynamic row/column, dimension cell, locked notes).
package kd.taxc.bdtaxr.common.refactor.template.domain;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.SpreadUtils;

public class Cell implements Cloneable {
    private String cellKey;
    private String text;
    private Style style;
    private int row;
    private int col;
    private int rowCount = 1;
    private int colCount = 1;
    private String sheetId;
    private String sheetDbId;
    private String sheetName;
    private String rowName;
    private String columnName;
    private FormulaVo formulaVo;
    private boolean hide;
    private boolean dynRowCell;
    private boolean dynColCell;
    private String dynRowNo;
    private String entityId;
    private boolean dimensionCell;
    private boolean hideModificationNote;
    private boolean disablefrontop;

    public String getCellKey() {
        return cellKey;
    }

    public void setCellKey(String cellKey) {
        this.cellKey = cellKey;
    }

    public String getText() {
        return text;
    }

    /** A token text ("${key}"...) also sets the cell's key, by SpreadUtils' rule. */
    public void setText(String text) {
        this.text = text;
        String key = SpreadUtils.tokenKey(text);
        if (key != null) {
            cellKey = key;
        }
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    public void setColCount(int colCount) {
        this.colCount = colCount;
    }

    public String getSheetId() {
        return sheetId;
    }

    public void setSheetId(String sheetId) {
        this.sheetId = sheetId;
    }

    public String getSheetDbId() {
        return sheetDbId;
    }

    public void setSheetDbId(String sheetDbId) {
        this.sheetDbId = sheetDbId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getRowName() {
        return rowName;
    }

    public void setRowName(String rowName) {
        this.rowName = rowName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public FormulaVo getFormulaVo() {
        return formulaVo;
    }

    public void setFormulaVo(FormulaVo formulaVo) {
        this.formulaVo = formulaVo;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean isDynRowCell() {
        return dynRowCell;
    }

    public void setDynRowCell(boolean dynRowCell) {
        this.dynRowCell = dynRowCell;
    }

    public boolean isDynColCell() {
        return dynColCell;
    }

    public void setDynColCell(boolean dynColCell) {
        this.dynColCell = dynColCell;
    }

    public String getDynRowNo() {
        return dynRowNo;
    }

    public void setDynRowNo(String dynRowNo) {
        this.dynRowNo = dynRowNo;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public boolean isDimensionCell() {
        return dimensionCell;
    }

    public void setDimensionCell(boolean dimensionCell) {
        this.dimensionCell = dimensionCell;
    }

    public boolean isHideModificationNote() {
        return hideModificationNote;
    }

    public void setHideModificationNote(boolean hideModificationNote) {
        this.hideModificationNote = hideModificationNote;
    }

    public boolean isDisablefrontop() {
        return disablefrontop;
    }

    public void setDisablefrontop(boolean disablefrontop) {
        this.disablefrontop = disablefrontop;
    }

    /** A copy of this cell; its style and formula are copied too, so changing the copy leaves this cell alone. */
    @Override
    public Cell clone() {
        Cell copy;
        try {
            copy = (Cell) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.style = style == null ? null : new Style(style);
        copy.formulaVo = formulaVo == null ? null : new FormulaVo(formulaVo);
        return copy;
    }
}
