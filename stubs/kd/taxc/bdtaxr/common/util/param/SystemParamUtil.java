// Stand-in for the base module's SystemParamUtil: only what the project calls, written from its callers.
// App parameters are read from the host store, entity bos_app_param {appnumber, paramkey, org (org id;
// 0 = every org), value}. The org's own row wins over the row for every org; "true" or "1" is true; no
// row means false.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {

    private SystemParamUtil() {
    }

    public static boolean getZeroDeclareParameter(String appNumber, String paramKey, Long orgId) {
        QFilter filter = new QFilter("appnumber", QCP.equals, appNumber);
        filter.and(new QFilter("paramkey", QCP.equals, paramKey));
        String value = null;
        boolean own = false;
        for (DynamicObject row : QueryServiceHelper.query("bos_app_param", "id,appnumber,paramkey,org,value", new QFilter[]{filter}, "id")) {
            long org = row.getLong("org");
            if (orgId != null && org == orgId.longValue()) {
                value = row.getString("value");
                own = true;
            } else if (org == 0L && !own) {
                value = row.getString("value");
            }
        }
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
