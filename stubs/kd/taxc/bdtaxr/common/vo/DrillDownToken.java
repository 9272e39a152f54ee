// Stand-in for the base module's DrillDownToken: only what the project calls, written from its callers.
// One node of a drill-down tree: how a cell's value was obtained (a formula, or a trace to a
// source declaration cell, flagged when it crosses template type, org or period).
package kd.taxc.bdtaxr.common.vo;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.domain.Cell;

public class DrillDownToken {
    private String name;
    private int type;
    private String value;
    private String formulaStr;
    private FormulaVo formulaVo;
    private Cell cell;
    private boolean crossFlag;
    private boolean crossTypeFlag;
    private boolean crossOrgFlag;
    private boolean crossPeriodFlag;
    private String crossType;
    private String crossOrg;
    private String crossPeriod;
    private String crossSbbId;
    private String crossModelId;
    private List<DrillDownToken> children = new ArrayList<DrillDownToken>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getFormulaStr() {
        return formulaStr;
    }

    public void setFormulaStr(String formulaStr) {
        this.formulaStr = formulaStr;
    }

    public FormulaVo getFormulaVo() {
        return formulaVo;
    }

    public void setFormulaVo(FormulaVo formulaVo) {
        this.formulaVo = formulaVo;
    }

    public Cell getCell() {
        return cell;
    }

    public void setCell(Cell cell) {
        this.cell = cell;
    }

    public boolean isCrossFlag() {
        return crossFlag;
    }

    public void setCrossFlag(boolean crossFlag) {
        this.crossFlag = crossFlag;
    }

    public boolean isCrossTypeFlag() {
        return crossTypeFlag;
    }

    public void setCrossTypeFlag(boolean crossTypeFlag) {
        this.crossTypeFlag = crossTypeFlag;
    }

    public boolean isCrossOrgFlag() {
        return crossOrgFlag;
    }

    public void setCrossOrgFlag(boolean crossOrgFlag) {
        this.crossOrgFlag = crossOrgFlag;
    }

    public boolean isCrossPeriodFlag() {
        return crossPeriodFlag;
    }

    public void setCrossPeriodFlag(boolean crossPeriodFlag) {
        this.crossPeriodFlag = crossPeriodFlag;
    }

    public String getCrossType() {
        return crossType;
    }

    public void setCrossType(String crossType) {
        this.crossType = crossType;
    }

    public String getCrossOrg() {
        return crossOrg;
    }

    public void setCrossOrg(String crossOrg) {
        this.crossOrg = crossOrg;
    }

    public String getCrossPeriod() {
        return crossPeriod;
    }

    public void setCrossPeriod(String crossPeriod) {
        this.crossPeriod = crossPeriod;
    }

    public String getCrossSbbId() {
        return crossSbbId;
    }

    public void setCrossSbbId(String crossSbbId) {
        this.crossSbbId = crossSbbId;
    }

    public String getCrossModelId() {
        return crossModelId;
    }

    public void setCrossModelId(String crossModelId) {
        this.crossModelId = crossModelId;
    }

    public List<DrillDownToken> getChildren() {
        return children;
    }

    public void setChildren(List<DrillDownToken> children) {
        this.children = children;
    }
}
