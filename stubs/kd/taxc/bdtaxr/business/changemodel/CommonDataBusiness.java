// Stand-in for the base module's CommonDataBusiness: only what the project calls, written from its callers.
// Loads whole objects of an entity by primary key from the host store; keys not in the store are left out.
package kd.taxc.bdtaxr.business.changemodel;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CommonDataBusiness {

    private CommonDataBusiness() {
    }

    public static DynamicObject[] load(List<?> ids, String entityNumber) {
        return loadByIds(ids, entityNumber);
    }

    public static DynamicObject[] loadByIds(List<?> ids, String entityNumber) {
        Set<Object> pks = new LinkedHashSet<>();
        if (ids != null) {
            pks.addAll(ids);
        }
        pks.remove(null);
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));
    }
}
