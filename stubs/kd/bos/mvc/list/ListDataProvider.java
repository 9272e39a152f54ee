// Stand-in for the host's ListDataProvider: only what the project calls, written from its callers.
// Plugins subclass it and call super.getData. The form runtime (host.FormRuntime) gives it the
// list's entity, filters and order (hostQuery); getData then reads those rows from the store.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {

    private String entity;
    private QFilter[] filters = new QFilter[0];
    private String orderBy;

    /** Runtime hook: what the list shows. */
    public void hostQuery(String entity, QFilter[] filters, String orderBy) {
        this.entity = entity;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** One page of the list's rows. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = host.Query.load(entity, filters, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(getEntityType(), null);
        for (int i = Math.max(start, 0); i < all.size() && rows.size() < limit; i++) {
            rows.add(all.get(i));
        }
        return rows;
    }

    /** The entity the list shows. */
    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
