// Stand-in for the base module's TemplateCacheParams: only what the project calls, written from its callers.
// What refreshing a cached template needs: the cache key parts (model, template type, org,
// period) and the template (id, number, spread content).
package kd.taxc.bdtaxr.business.domain;

import java.util.Date;

public class TemplateCacheParams {
    private Long modelId;
    private String templateType;
    private String orgid;
    private Date startDate;
    private Date endDate;
    private String templateContent;
    private Long templateId;
    private String templateNumber;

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

    public String getOrgid() {
        return orgid;
    }

    public void setOrgid(String orgid) {
        this.orgid = orgid;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTemplateContent() {
        return templateContent;
    }

    public void setTemplateContent(String templateContent) {
        this.templateContent = templateContent;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    /**
     * True when a cache entry can be built: model, template type, start date, template id and content
     * are set. The org and the end date may be empty (a template for every org, an open period).
     */
    public boolean valitParam() {
        return modelId != null && templateType != null && !templateType.trim().isEmpty() && startDate != null
                && templateId != null && templateContent != null && !templateContent.trim().isEmpty();
    }
}
