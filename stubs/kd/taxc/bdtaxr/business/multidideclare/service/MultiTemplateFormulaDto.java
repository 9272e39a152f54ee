// Stand-in for the base module's MultiTemplateFormulaDto: only what the project calls, written from its callers.
// A fetch rule to create or update from a declaration configuration: number, name, formula,
// fit type, data type, model, and the report items it applies to.
package kd.taxc.bdtaxr.business.multidideclare.service;

import java.util.ArrayList;
import java.util.List;

public class MultiTemplateFormulaDto {
    private String number;
    private String name;
    private String formula;
    private String fittype;
    private String datatype;
    private Long model;
    private List<String> reportitemList = new ArrayList<String>();

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFittype() {
        return fittype;
    }

    public void setFittype(String fittype) {
        this.fittype = fittype;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Long getModel() {
        return model;
    }

    public void setModel(Long model) {
        this.model = model;
    }

    public List<String> getReportitemList() {
        return reportitemList;
    }

    public void setReportitemList(List<String> reportitemList) {
        this.reportitemList = reportitemList;
    }
}
