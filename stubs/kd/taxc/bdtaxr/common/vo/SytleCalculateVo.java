// Stand-in for the base module's SytleCalculateVo: only what the project calls, written from its callers.
// The inputs of a style-formula extension (DeclareReportStyleCalculateService.calculate).
package kd.taxc.bdtaxr.common.vo;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class SytleCalculateVo {
    private DeclareRequestModel requestModel;
    private Map<String, String> formulaNameMap;
    private Map<String, String> data;
    private Map param;
    private Map<String, EntityField> typeMap;
    private List<DynamicRowModel> dynRowList;

    public SytleCalculateVo(DeclareRequestModel requestModel, Map<String, String> formulaNameMap, Map<String, String> data,
            Map param, Map<String, EntityField> typeMap, List<DynamicRowModel> dynRowList) {
        this.requestModel = requestModel;
        this.formulaNameMap = formulaNameMap;
        this.data = data;
        this.param = param;
        this.typeMap = typeMap;
        this.dynRowList = dynRowList;
    }

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }

    public Map<String, String> getFormulaNameMap() {
        return formulaNameMap;
    }

    public void setFormulaNameMap(Map<String, String> formulaNameMap) {
        this.formulaNameMap = formulaNameMap;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public Map getParam() {
        return param;
    }

    public void setParam(Map param) {
        this.param = param;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }
}
