// Stand-in for the base module's DeclareMainTableQueryDto: only what the project calls, written from its callers.
// Criteria for listing declaration heads; each date range is an array {from, to}, a null bound is open.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.List;

public class DeclareMainTableQueryDto {
    private List<Long> orgIds;
    private List<String> types;
    private Date[] createTime;
    private Date[] sbsq;
    private Date sbsqz;
    private Date[] sbrq;
    private Date[] payDate;
    private List<String> billStatus;
    private List<String> declareStatus;
    private List<String> payStatus;

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public Date[] getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date[] createTime) {
        this.createTime = createTime;
    }

    public Date[] getSbsq() {
        return sbsq;
    }

    public void setSbsq(Date[] sbsq) {
        this.sbsq = sbsq;
    }

    public Date getSbsqz() {
        return sbsqz;
    }

    public void setSbsqz(Date sbsqz) {
        this.sbsqz = sbsqz;
    }

    public Date[] getSbrq() {
        return sbrq;
    }

    public void setSbrq(Date[] sbrq) {
        this.sbrq = sbrq;
    }

    public Date[] getPayDate() {
        return payDate;
    }

    public void setPayDate(Date[] payDate) {
        this.payDate = payDate;
    }

    public List<String> getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(List<String> billStatus) {
        this.billStatus = billStatus;
    }

    public List<String> getDeclareStatus() {
        return declareStatus;
    }

    public void setDeclareStatus(List<String> declareStatus) {
        this.declareStatus = declareStatus;
    }

    public List<String> getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(List<String> payStatus) {
        this.payStatus = payStatus;
    }
}
