// Stand-in for the base module's TaxDeclareSaveDataDto: only what the project calls, written from its callers.
// What a declaration save carries: the head (model, org, period, id, type), the changed,
// current and shown cell values, remarks, cell types, dynamic rows and the request/response it came from.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class TaxDeclareSaveDataDto {
    private Long modelId;
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private Long sbbId;
    private Map<String, String> updateMap;
    private Map<String, String> currMap;
    private Map<String, String> remarkMap;
    private Map<String, EntityField> typeMap;
    private Map<String, String> updateNsrxxMap;
    private Boolean refresh;
    private String templateType;
    private Map<String, String> newMaps;
    private Map<String, Object> extendParams;
    private String customEvent;
    private String uniKey;
    private DeclareRequestModel requestModel;
    private DeclareResponseModel responseModel;
    private Map<String, String> showData;
    private List<DynamicRowModel> dynList;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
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

    public Long getSbbId() {
        return sbbId;
    }

    public void setSbbId(Long sbbId) {
        this.sbbId = sbbId;
    }

    public Map<String, String> getUpdateMap() {
        return updateMap;
    }

    public void setUpdateMap(Map<String, String> updateMap) {
        this.updateMap = updateMap;
    }

    public Map<String, String> getCurrMap() {
        return currMap;
    }

    public void setCurrMap(Map<String, String> currMap) {
        this.currMap = currMap;
    }

    public Map<String, String> getRemarkMap() {
        return remarkMap;
    }

    public void setRemarkMap(Map<String, String> remarkMap) {
        this.remarkMap = remarkMap;
    }

    public Map<String, EntityField> getTypeMap() {
        return typeMap;
    }

    public void setTypeMap(Map<String, EntityField> typeMap) {
        this.typeMap = typeMap;
    }

    public Map<String, String> getUpdateNsrxxMap() {
        return updateNsrxxMap;
    }

    public void setUpdateNsrxxMap(Map<String, String> updateNsrxxMap) {
        this.updateNsrxxMap = updateNsrxxMap;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Map<String, String> getNewMaps() {
        return newMaps;
    }

    public void setNewMaps(Map<String, String> newMaps) {
        this.newMaps = newMaps;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public String getUniKey() {
        return uniKey;
    }

    public void setUniKey(String uniKey) {
        this.uniKey = uniKey;
    }

    public DeclareRequestModel getRequestModel() {
        return requestModel;
    }

    public void setRequestModel(DeclareRequestModel requestModel) {
        this.requestModel = requestModel;
    }

    public DeclareResponseModel getResponseModel() {
        return responseModel;
    }

    public void setResponseModel(DeclareResponseModel responseModel) {
        this.responseModel = responseModel;
    }

    public Map<String, String> getShowData() {
        return showData;
    }

    public void setShowData(Map<String, String> showData) {
        this.showData = showData;
    }

    public List<DynamicRowModel> getDynList() {
        return dynList;
    }

    public void setDynList(List<DynamicRowModel> dynList) {
        this.dynList = dynList;
    }
}
