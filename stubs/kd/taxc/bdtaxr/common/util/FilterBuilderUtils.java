// Stand-in for the base module's FilterBuilderUtils: only what the project calls, written from its callers.
// Turns a saved filter condition (the JSON the filter dialog TcvatBillFilterOperPlugin writes:
// a FilterCondition through DcJsonSerializer) into a QFilter on an entity. It reads the JSON back
// the way that dialog does and has the host's FilterBuilder build the filter, so the condition
// means the same here as in the dialog.
package kd.taxc.bdtaxr.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;

public final class FilterBuilderUtils {
    private FilterBuilderUtils() {
    }

    /** The filter the condition JSON means on entity; a blank condition is the always-true filter. */
    @SuppressWarnings("unchecked")
    public static QFilter buildFilter(String filterConditionJson, String entity) {
        if (filterConditionJson == null || filterConditionJson.trim().isEmpty()) {
            return new QFilter("1", "=", 1);
        }
        Map<String, Object> map = JSON.parseObject(filterConditionJson, Map.class);
        List<IDataEntityType> types = new ArrayList<IDataEntityType>();
        types.add(OrmUtils.getDataEntityType(FilterCondition.class));
        types.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        FilterCondition condition = (FilterCondition) new DcJsonSerializer(types).deserializeFromMap(map, null);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity), condition);
        builder.buildFilter(false);
        QFilter filter = builder.getQFilter();
        return filter == null ? new QFilter("1", "=", 1) : filter;
    }
}
