// Stand-in for the base module's FormulaCalVo: only what the project calls, written from its callers.
// What a formula calculation works on: parameters, cell data, business parameters, taxpayer
// information, metadata and cell types, the formulas and the sheets that take part. Its maps are never null.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class FormulaCalVo {
    private Map<String, Object> paramMap = new HashMap<String, Object>();
    private Map<String, String> dataMap = new HashMap<String, String>();
    private Map<String, Object> businessParam = new HashMap<String, Object>();
    private Map<String, String> nsrxxMap = new HashMap<String, String>();
    private Map<String, String> metaDataMap = new HashMap<String, String>();
    private Map<String, EntityField> metaTypeMap = new HashMap<String, EntityField>();
    private Long templateId;
    private List<DynamicRowModel> dynRowList;
    private FormulaCollectionVo formulas;
    private SheetCollectionVo sheetVos;

    public FormulaCalVo() {
    }

    public FormulaCalVo(Map<String, Object> paramMap, Map<String, Object> businessParam, Map<String, String> nsrxxMap,
            Map<String, String> metaDataMap, Long templateId, List<DynamicRowModel> dynRowList) {
        if (paramMap != null) {
            this.paramMap = paramMap;
        }
        if (businessParam != null) {
            this.businessParam = businessParam;
        }
        if (nsrxxMap != null) {
            this.nsrxxMap = nsrxxMap;
        }
        if (metaDataMap != null) {
            this.metaDataMap = metaDataMap;
        }
        this.templateId = templateId;
        this.dynRowList = dynRowList;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    public Map<String, Object> getBusinessParam() {
        return businessParam;
    }

    public void setBusinessParam(Map<String, Object> businessParam) {
        this.businessParam = businessParam;
    }

    public Map<String, String> getNsrxxMap() {
        return nsrxxMap;
    }

    public void setNsrxxMap(Map<String, String> nsrxxMap) {
        this.nsrxxMap = nsrxxMap;
    }

    public Map<String, String> getMetaDataMap() {
        return metaDataMap;
    }

    public void setMetaDataMap(Map<String, String> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }

    public Map<String, EntityField> getMetaTypeMap() {
        return metaTypeMap;
    }

    public void setMetaTypeMap(Map<String, EntityField> metaTypeMap) {
        this.metaTypeMap = metaTypeMap;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public List<DynamicRowModel> getDynRowList() {
        return dynRowList;
    }

    public void setDynRowList(List<DynamicRowModel> dynRowList) {
        this.dynRowList = dynRowList;
    }

    public FormulaCollectionVo getFormulas() {
        return formulas;
    }

    public void setFormulas(FormulaCollectionVo formulas) {
        this.formulas = formulas;
    }

    public SheetCollectionVo getSheetVos() {
        return sheetVos;
    }

    public void setSheetVos(SheetCollectionVo sheetVos) {
        this.sheetVos = sheetVos;
    }
}
