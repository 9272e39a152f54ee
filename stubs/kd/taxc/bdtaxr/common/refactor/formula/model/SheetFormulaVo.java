// Stand-in for the base module's SheetFormulaVo: only what the project calls, written from its callers.
// A formula that decides something about a whole sheet; getSheetFormulaType() says what
// ("visiable": whether the sheet shows, "calculate": whether it takes part in calculation).
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class SheetFormulaVo extends FormulaVo {
    private String sheetFormulaType;

    public String getSheetFormulaType() {
        return sheetFormulaType;
    }

    public void setSheetFormulaType(String sheetFormulaType) {
        this.sheetFormulaType = sheetFormulaType;
    }
}
