// Stand-in for the base module's TemplateBuildOptions: only what the project calls, written from its callers.
// The period a template structure is built for (cell formats follow the versions valid then).
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

public class TemplateBuildOptions {
    private Date startDate;
    private Date endDate;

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
}
