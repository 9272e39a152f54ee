// Stand-in for the host's OperationServiceHelper: only what the project calls, written from its callers.
package kd.bos.servicehelper.operation;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Runs an entity operation with its plugins and validators (host.Operations). */
public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }
}
