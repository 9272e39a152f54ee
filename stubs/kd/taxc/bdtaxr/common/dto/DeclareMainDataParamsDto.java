// Stand-in for the base module's DeclareMainDataParamsDto: only what the project calls, written from its callers.
// Criteria for a second-version declaration head: tax type, org, period and declaration type.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;

public class DeclareMainDataParamsDto {
    private String taxType;
    private Long orgId;
    private Date startDate;
    private Date endDate;
    private String declareType;

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public String getDeclareType() {
        return declareType;
    }

    public void setDeclareType(String declareType) {
        this.declareType = declareType;
    }
}
