// Stand-in for the base module's TaxcCombineDataServiceHelper: only what the project calls, written from its callers.
// Taxpayer orgs are the orgs that have a taxpayer record (tctb_tax_main.orgid); the user's visible ones
// are those the permission grants of PermissionUtils allow (perm_user_org in the host store).
package kd.taxc.bdtaxr.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class TaxcCombineDataServiceHelper {

    private TaxcCombineDataServiceHelper() {
    }

    /** Ids of the taxpayer orgs on which the user holds the permission item for the entity. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId, String appId, String entityNumber, String permItem) {
        List<Long> permOrgIds = PermissionUtils.getPermOrgIds(userId, entityNumber, permItem);
        Set<Long> result = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("tctb_tax_main", "id,orgid.id", new QFilter[0], "id")) {
            long orgId = row.getLong("orgid.id");
            if (orgId != 0L && (permOrgIds == null || permOrgIds.contains(orgId))) {
                result.add(orgId);
            }
        }
        return TaxResult.success(new ArrayList<>(result));
    }
}
