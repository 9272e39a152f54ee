// Stand-in for the base module's CalFormulaParamVo: only what the project calls, written from its callers.
// What a calculation extension (DeclareReportCalculateService.beforeCalFormula) gets; it sets
// changeFormula when it changed the formulas, so the caller parses them again.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.CalTypeEnum;
import kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;

public class CalFormulaParamVo {
    private DeclareRequestModel requestModel;
    private CalFormulaContext calFormulaContext;
    private Map<String, String> dataMap;
    private FormulaCalVo formulaCalVo;
    private FormulaCollectionVo formulas;
    private Map<String, String> variableKeys;
    private CalTypeEnum calType;
    private Map<String, String> changeCellMap;
    private List<DynamicRowModel> dynRowList;
    private boolean changeFormula;

    public CalFormulaParamVo(DeclareRequestModel requestModel, CalFormulaContext calFormulaContext, Map<String, String> dataMap,
            FormulaCalVo formulaCalVo, FormulaCollectionVo formulas, Map<String, String> variableKeys, CalTypeEnum calType,
            Map<String, String> changeCellMap, List<DynamicRowModel> dynRowList) {
        this.requestModel = requestModel;
        this.calFormulaContext = calFormulaContext;
        this.dataMap = dataMap;
        this.formulaCalVo = formulaCalVo;
        this.formulas = formulas;
        this.variableKeys = variableKeys;
        this.calType = calType;
        this.changeCellMap = changeCellMap;
        this.dynRowList = dynRowList;
    }

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }

    public CalFormulaContext getCalFormulaContext() {
        return calFormulaContext;
    }

    public void setCalFormulaContext(CalFormulaContext calFormulaContext) {
        this.calFormulaContext = calFormulaContext;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    public FormulaCalVo getFormulaCalVo() {
        return formulaCalVo;
    }

    public void setFormulaCalVo(FormulaCalVo formulaCalVo) {
        this.formulaCalVo = formulaCalVo;
    }

    public FormulaCollectionVo getFormulas() {
        return formulas;
    }

    public void setFormulas(FormulaCollectionVo formulas) {
        this.formulas = formulas;
    }

    public Map<String, String> getVariableKeys() {
        return variableKeys;
    }

    public void setVariableKeys(Map<String, String> variableKeys) {
        this.variableKeys = variableKeys;
    }

    public CalTypeEnum getCalType() {
        return calType;
    }

    public void setCalType(CalTypeEnum calType) {
        this.calType = calType;
    }

    public Map<String, String> getChangeCellMap() {
        return changeCellMap;
    }

    public void setChangeCellMap(Map<String, String> changeCellMap) {
        this.changeCellMap = changeCellMap;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }

    public boolean getChangeFormula() {
        return changeFormula;
    }

    public void setChangeFormula(boolean changeFormula) {
        this.changeFormula = changeFormula;
    }
}
