// Stand-in for the base module's DeclareRequestModel: only what the project calls, written from its callers.
// A request about one declaration: which declaration (id, bill no), its template and model, org,
// period (skssqq/skssqz as "yyyy-MM-dd"), dimensions, and the parameter maps of the calculation.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.template.domain.Sheet;
import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;

public class DeclareRequestModel {
    private Long id;
    private String billNo;
    private Long templateId;
    private Long modelId;
    private String templateType;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private Long taxationsys;
    private DimensionCollectionVo dimensions;
    private List<Sheet> baseTemplate;
    private Map<String, Object> extendParams;
    private Map<String, String> businessMap;
    private Map<String, String> metaDataMap;
    private Map<String, Object> ruleParamMap;
    private Map<String, String> preData;
    private String customEvent;
    private String dataSource;
    private Boolean refresh;
    private String operation;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public DimensionCollectionVo getDimensions() {
        return dimensions;
    }

    public void setDimensions(DimensionCollectionVo dimensions) {
        this.dimensions = dimensions;
    }

    public List<Sheet> getBaseTemplate() {
        return baseTemplate;
    }

    public void setBaseTemplate(List<Sheet> baseTemplate) {
        this.baseTemplate = baseTemplate;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public void setBusinessMap(Map<String, String> businessMap) {
        this.businessMap = businessMap;
    }

    public Map<String, String> getMetaDataMap() {
        return metaDataMap;
    }

    public void setMetaDataMap(Map<String, String> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }

    public Map<String, Object> getRuleParamMap() {
        return ruleParamMap;
    }

    public void setRuleParamMap(Map<String, Object> ruleParamMap) {
        this.ruleParamMap = ruleParamMap;
    }

    public Map<String, String> getPreData() {
        return preData;
    }

    public void setPreData(Map<String, String> preData) {
        this.preData = preData;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
