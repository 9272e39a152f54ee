// Stand-in for the base module's OperatorDialogUtils: only what the project calls, written from its callers.
// Writes one operation-log row to the host store, entity bos_operationlog {appnumber, formid, opname,
// opdescription, user, org, optime}.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {

    private OperatorDialogUtils() {
    }

    public static void operateDialogByAppid(String appNumber, String formId, String operationName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("appnumber", appNumber);
        log.set("formid", formId);
        log.set("opname", operationName);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("org", RequestContext.get().getOrgId());
        log.set("optime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
