// Stand-in for the base module's DeclareResponseModel: only what the project calls, written from its callers.
// The answer about one declaration: its cell values, dynamic rows, formulas, parameters and
// where the data came from.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class DeclareResponseModel {
    private Long id;
    private Long templateId;
    private Map<String, String> data;
    private List<DynamicRowModel> dynRowList;
    private Map<String, String> paramMap;
    private String dataSource;
    private FormulaCollectionVo allFormulas;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public FormulaCollectionVo getAllFormulas() {
        return allFormulas;
    }

    public void setAllFormulas(FormulaCollectionVo allFormulas) {
        this.allFormulas = allFormulas;
    }
}
