// Stand-in for the base module's DeclareTraceVo: only what the project calls, written from its callers.
// Where a declaration cell's value is traced from (tpo_template_trace): the current sheet and
// cell, and the source template type, declaration type, org, period (offset) and cell.
package kd.taxc.bdtaxr.common.vo;

public class DeclareTraceVo {
    private String curSheetId;
    private String curCellKey;
    private String srcTemplateType;
    private String srcDeclareType;
    private String srcOrgType;
    private String srcPeriodType;
    private int srcPeriodOffset;
    private String srcSheetId;
    private String srcSheetName;
    private String srcCellKey;
    private String srcRowName;
    private String srcColName;

    public String getCurSheetId() {
        return curSheetId;
    }

    public void setCurSheetId(String curSheetId) {
        this.curSheetId = curSheetId;
    }

    public String getCurCellKey() {
        return curCellKey;
    }

    public void setCurCellKey(String curCellKey) {
        this.curCellKey = curCellKey;
    }

    public String getSrcTemplateType() {
        return srcTemplateType;
    }

    public void setSrcTemplateType(String srcTemplateType) {
        this.srcTemplateType = srcTemplateType;
    }

    public String getSrcDeclareType() {
        return srcDeclareType;
    }

    public void setSrcDeclareType(String srcDeclareType) {
        this.srcDeclareType = srcDeclareType;
    }

    public String getSrcOrgType() {
        return srcOrgType;
    }

    public void setSrcOrgType(String srcOrgType) {
        this.srcOrgType = srcOrgType;
    }

    public String getSrcPeriodType() {
        return srcPeriodType;
    }

    public void setSrcPeriodType(String srcPeriodType) {
        this.srcPeriodType = srcPeriodType;
    }

    public int getSrcPeriodOffset() {
        return srcPeriodOffset;
    }

    public void setSrcPeriodOffset(int srcPeriodOffset) {
        this.srcPeriodOffset = srcPeriodOffset;
    }

    public String getSrcSheetId() {
        return srcSheetId;
    }

    public void setSrcSheetId(String srcSheetId) {
        this.srcSheetId = srcSheetId;
    }

    public String getSrcSheetName() {
        return srcSheetName;
    }

    public void setSrcSheetName(String srcSheetName) {
        this.srcSheetName = srcSheetName;
    }

    public String getSrcCellKey() {
        return srcCellKey;
    }

    public void setSrcCellKey(String srcCellKey) {
        this.srcCellKey = srcCellKey;
    }

    public String getSrcRowName() {
        return srcRowName;
    }

    public void setSrcRowName(String srcRowName) {
        this.srcRowName = srcRowName;
    }

    public String getSrcColName() {
        return srcColName;
    }

    public void setSrcColName(String srcColName) {
        this.srcColName = srcColName;
    }
}
