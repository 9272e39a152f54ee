// Stand-in for the host's SaveServiceHelper: only what the project calls, written from its callers.
package kd.bos.servicehelper.operation;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** Writes objects straight to the stand-in's store (no operation plugins), except saveOperate. */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Gives ids to new objects and entry rows, stores copies, returns the objects with their ids. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return Store.save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.save(new DynamicObject[] {dataEntity});
    }

    /** The entity's "save" operation, with its plugins and validators (host.Operations). */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute("save", entityName, dataEntities, option);
    }
}
