// Stand-in for the base module's DeclareMainServiceHelper: only what the project calls, written from its callers.
// The change event on saved third-version declaration heads has no listener here: it is recorded in the
// host's in-memory outbox (host.Outbox), one message per head, naming the operation.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import host.Outbox;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;

public class DeclareMainServiceHelper {

    private DeclareMainServiceHelper() {
    }

    public static void fireModel3DeclareMainChangeEvent(DynamicObject[] declares, DeclareOperationEnum operation) {
        if (declares == null) {
            return;
        }
        for (DynamicObject declare : declares) {
            if (declare != null) {
                Outbox.append("DeclareMainChangeEvent", operation + " " + declare.getDataEntityType().getName() + " id=" + declare.getPkValue());
            }
        }
    }
}
