// Stand-in for the base module's TaxcOrgGroupDataServiceHelper: only what the project calls, written from its callers.
// Reads org groups from the host store: entity tctb_org_group with header fields taxtype, grouptype,
// startdate, enddate (null = open) and entry orgrow {org (reference), kdqjyqylx (summary method code)}.
// The answer holds one flat row per orgrow row of the asked org in a group valid in the period,
// keyed as selected ("orgrow.kdqjyqylx", ...).
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgGroupDataServiceHelper {

    private static final String ENTITY = "tctb_org_group";
    private static final String FIELDS = "id,number,taxtype,grouptype,startdate,enddate,orgrow.org.id,orgrow.kdqjyqylx";

    private TaxcOrgGroupDataServiceHelper() {
    }

    /**
     * Groups of this tax type and group type holding the org, whose validity meets [startDate, endDate]
     * (a null bound is open).
     */
    public static TaxResult<DynamicObjectCollection> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date startDate,
                                                                                                Date endDate, String groupType) {
        QFilter filter = new QFilter("orgrow.org", QCP.equals, orgId);
        filter.and(new QFilter("taxtype", QCP.equals, taxType));
        filter.and(new QFilter("grouptype", QCP.equals, groupType));
        if (endDate != null) {
            filter.and(new QFilter("startdate", QCP.less_equals, endDate));
        }
        if (startDate != null) {
            filter.and(new QFilter("enddate", QCP.large_equals, startDate).or(new QFilter("enddate", "is null", null)));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter}, "startdate desc");
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            // A group matches when any of its orgrow rows is the org; only that org's rows are kept.
            if (orgId != null && orgId.longValue() == row.getLong("orgrow.org.id")) {
                result.add(row);
            }
        }
        return TaxResult.success(result);
    }
}
