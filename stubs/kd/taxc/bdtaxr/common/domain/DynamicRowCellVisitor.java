// Stand-in for the base module's DynamicRowCellVisitor: only what the project calls, written from its callers.
// The rows of a big-data template's dynamic row block, made when asked instead of stored: row 0 is
// copies of the block's cells; row j (up to size - 1) is copies whose text has "#start#" turned
// into "#start+j#" (the same copies MultiDiTemplateHelper.setDynamicRowMap makes for ordinary
// templates).
package kd.taxc.bdtaxr.common.domain;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

public class DynamicRowCellVisitor extends AbstractList<List<Cell>> {
    private final DynamicRowCellVo rows;

    public DynamicRowCellVisitor(DynamicRowCellVo rows) {
        this.rows = rows;
    }

    @Override
    public List<Cell> get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("row " + index + " of " + size());
        }
        List<Cell> cells = rows.getCells();
        List<Cell> row = new ArrayList<Cell>(cells == null ? 0 : cells.size());
        if (cells == null) {
            return row;
        }
        int start = rows.getStartRowNum();
        String from = "#" + start + "#";
        String to = "#" + (start + index) + "#";
        for (Cell cell : cells) {
            Cell copy = cell.clone();
            if (index > 0 && copy.getText() != null && !copy.getText().trim().isEmpty()) {
                copy.setText(copy.getText().replace(from, to));
                if (copy.getFormulaVo() != null) {
                    copy.getFormulaVo().setFormulaKey(copy.getCellKey());
                }
            }
            row.add(copy);
        }
        return row;
    }

    @Override
    public int size() {
        return Math.max(1, rows.getSize());
    }
}
