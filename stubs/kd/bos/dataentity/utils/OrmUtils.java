// Stand-in for the host's OrmUtils: only what the project calls, written from its callers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** Types of plain Java beans. */
public final class OrmUtils {
    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> beanClass) {
        return new DataEntityType(beanClass);
    }
}
