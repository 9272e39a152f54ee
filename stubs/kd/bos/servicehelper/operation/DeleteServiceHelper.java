// Stand-in for the host's DeleteServiceHelper: only what the project calls, written from its callers.
package kd.bos.servicehelper.operation;

import java.util.List;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Deletes rows straight from the stand-in's store (no operation plugins). */
public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** Deletes the objects that pass the filters; returns how many. */
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = Query.load(entityName, filters, null);
        Object[] pks = new Object[rows.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = rows.get(i).getPkValue();
        }
        Store.delete(entityName, pks);
        return pks.length;
    }
}
