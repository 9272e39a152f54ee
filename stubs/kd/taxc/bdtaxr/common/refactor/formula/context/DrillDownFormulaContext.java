// Stand-in for the base module's DrillDownFormulaContext: only what the project calls, written from its callers.
// Smallest honest drill-down: formulas are not parsed into a token tree; each asked cell gets one token
// carrying its current value, its formula text and its template cell, with no children.
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.formula.parse.UniqueVariableNameGenerator;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;
import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo;
import kd.taxc.bdtaxr.common.vo.DrillDownToken;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public class DrillDownFormulaContext {

    public DrillDownFormulaContext() {
    }

    public Map<String, DrillDownToken> parseDrillDownTokens(List<String> cellKeys, Map<String, FormulaVo> formulaVoMap, Map<String, String> currentMap,
                                                          FormulaCalVo formulaCalVo, Map<String, String> rformulaMap, TemplateVo templateVo) {
        Map<String, DrillDownToken> result = new HashMap<>();
        if (cellKeys == null) {
            return result;
        }
        Map<String, Cell> cells = cellMap(templateVo);
        for (String cellKey : cellKeys) {
            FormulaVo formulaVo = formulaVoMap == null ? null : formulaVoMap.get(cellKey);
            DrillDownToken token = new DrillDownToken();
            token.setName(UniqueVariableNameGenerator.generateUniqueVariableName());
            token.setType(1);
            token.setValue(currentMap == null ? null : currentMap.get(cellKey));
            token.setFormulaStr(formulaVo == null || formulaVo.getFormula() == null ? "" : formulaVo.getFormula());
            token.setFormulaVo(formulaVo == null ? new FormulaVo() : formulaVo);
            token.setCell(cells.get(cellKey));
            result.put(cellKey, token);
        }
        return result;
    }

    private static Map<String, Cell> cellMap(TemplateVo templateVo) {
        Map<String, Cell> cells = new HashMap<>();
        if (templateVo == null) {
            return cells;
        }
        if (templateVo.getTemplate() != null) {
            for (Sheet sheet : templateVo.getTemplate()) {
                addCells(cells, sheet.getRowList());
            }
        }
        if (templateVo.getDynamicRow() != null) {
            for (List<List<Cell>> rows : templateVo.getDynamicRow().values()) {
                addCells(cells, rows);
            }
        }
        return cells;
    }

    private static void addCells(Map<String, Cell> cells, List<List<Cell>> rows) {
        if (rows == null) {
            return;
        }
        for (List<Cell> row : rows) {
            if (row == null) {
                continue;
            }
            for (Cell cell : row) {
                if (cell != null && cell.getCellKey() != null) {
                    cells.put(cell.getCellKey(), cell);
                }
            }
        }
    }
}
