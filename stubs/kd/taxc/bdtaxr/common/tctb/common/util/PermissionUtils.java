// Stand-in for the base module's PermissionUtils: only what the project calls, written from its callers.
// Permission data is read from the host store, entity perm_user_org: one row per grant with fields
// user (user id), entitynumber, permitem, orgid, allorg (true = every org). Nothing is granted that
// the store does not hold. The default org is the org of the current request.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cache.CacheUtils;

public class PermissionUtils {

    private static final String PERM_ENTITY = "perm_user_org";

    private PermissionUtils() {
    }

    /** The org of the current request. */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The orgs the current user holds the permission item on for the entity. */
    public static HasPermOrgResult getAllPermOrgs(IFormView view, String entityNumber, String permItem) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection grants = queryGrants(userId, entityNumber, permItem);
        boolean allOrg = false;
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject grant : grants) {
            allOrg = allOrg || grant.getBoolean("allorg");
            orgIds.add(grant.getLong("orgid"));
        }
        return new HasPermOrgResult(allOrg, new ArrayList<>(orgIds));
    }

    /**
     * The user's grants on the entity and permission item: null when the user holds the item on every
     * org, else the org ids (maybe empty).
     */
    public static List<Long> getPermOrgIds(long userId, String entityNumber, String permItem) {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject grant : queryGrants(userId, entityNumber, permItem)) {
            if (grant.getBoolean("allorg")) {
                return null;
            }
            orgIds.add(grant.getLong("orgid"));
        }
        return new ArrayList<>(orgIds);
    }

    /**
     * Records, in the process-wide cache under "tempfile_permission_" + url, which app, entity and
     * permission item a temporary file download belongs to.
     */
    public static void putTempFilePermissionCache(String url, String appId, String entityNumber, String permItem) {
        Map<String, Object> grant = new HashMap<>(4);
        grant.put("appId", appId);
        grant.put("entityNumber", entityNumber);
        grant.put("permItem", permItem);
        grant.put("userId", RequestContext.get().getCurrUserId());
        CacheUtils.put("tempfile_permission_" + url, grant);
    }

    private static DynamicObjectCollection queryGrants(long userId, String entityNumber, String permItem) {
        QFilter filter = new QFilter("user", QCP.equals, userId);
        filter.and(new QFilter("entitynumber", QCP.equals, entityNumber));
        filter.and(new QFilter("permitem", QCP.equals, permItem));
        return QueryServiceHelper.query(PERM_ENTITY, "id,user,entitynumber,permitem,orgid,allorg", new QFilter[]{filter});
    }
}
