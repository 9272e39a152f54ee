// Stand-in for the base module's DynamicRowCellVo: only what the project calls, written from its callers.
// A dynamic row block of a big-data template: the cells of its first row, the row number it starts
// at, and how many rows it has (DynamicRowCellVisitor shows them as rows).
package kd.taxc.bdtaxr.common.domain;

import java.util.List;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

public class DynamicRowCellVo {
    private List<Cell> cells;
    private int startRowNum;
    private int size = 1;

    public DynamicRowCellVo(List<Cell> cells, int startRowNum) {
        this.cells = cells;
        this.startRowNum = startRowNum;
    }

    public List<Cell> getCells() {
        return cells;
    }

    public void setCells(List<Cell> cells) {
        this.cells = cells;
    }

    public int getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(int startRowNum) {
        this.startRowNum = startRowNum;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
