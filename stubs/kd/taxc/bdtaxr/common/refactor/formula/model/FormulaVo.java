// Stand-in for the base module's FormulaVo: only what the project calls, written from its callers.
// A formula bound to a cell (or sheet): key, text, kind, name, data type, sheet, check texts,
// cell type, and what parsing it gave.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormulaVo {
    private String formulaKey;
    private String formula;
    private String formulaType;
    private String formulaName;
    private String datatype;
    private Long sheetId;
    private String title;
    private String content;
    private String checktype;
    private String cellType;
    private boolean parsed;
    private List<Map<String, String>> parseInfos;
    private List<Map<String, String>> formulaParseList;

    public FormulaVo() {
    }

    /** A copy of other; the parse lists are copied (their maps too), so changing the copy leaves other alone. */
    public FormulaVo(FormulaVo other) {
        this.formulaKey = other.formulaKey;
        this.formula = other.formula;
        this.formulaType = other.formulaType;
        this.formulaName = other.formulaName;
        this.datatype = other.datatype;
        this.sheetId = other.sheetId;
        this.title = other.title;
        this.content = other.content;
        this.checktype = other.checktype;
        this.cellType = other.cellType;
        this.parsed = other.parsed;
        this.parseInfos = copyList(other.parseInfos);
        this.formulaParseList = copyList(other.formulaParseList);
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaType() {
        return formulaType;
    }

    public void setFormulaType(String formulaType) {
        this.formulaType = formulaType;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Long getSheetId() {
        return sheetId;
    }

    public void setSheetId(Long sheetId) {
        this.sheetId = sheetId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getChecktype() {
        return checktype;
    }

    public void setChecktype(String checktype) {
        this.checktype = checktype;
    }

    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }

    public boolean isParsed() {
        return parsed;
    }

    public void setParsed(boolean parsed) {
        this.parsed = parsed;
    }

    public List<Map<String, String>> getParseInfos() {
        return parseInfos;
    }

    public void setParseInfos(List<Map<String, String>> parseInfos) {
        this.parseInfos = parseInfos;
    }

    public List<Map<String, String>> getFormulaParseList() {
        return formulaParseList;
    }

    public void setFormulaParseList(List<Map<String, String>> formulaParseList) {
        this.formulaParseList = formulaParseList;
    }

    private static List<Map<String, String>> copyList(List<Map<String, String>> list) {
        if (list == null) {
            return null;
        }
        List<Map<String, String>> copy = new ArrayList<Map<String, String>>(list.size());
        for (Map<String, String> map : list) {
            copy.add(map == null ? null : new HashMap<String, String>(map));
        }
        return copy;
    }
}
