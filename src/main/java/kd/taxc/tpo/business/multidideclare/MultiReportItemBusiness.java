/*
 * Gives business-layer access to report items and column member fields, mostly by passing calls
 * straight to MultiReportItemDao. The two sheet-based queries add empty-result handling: one keys
 * the items by number, the other returns the array.
 */
package kd.taxc.tpo.business.multidideclare;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class MultiReportItemBusiness {

    public static DynamicObject[] getColNumberByModelId(Long modelId) {
        return MultiReportItemDao.getColNumberByModelId(modelId);
    }

    public static Map<String, EntityField> getEntityFieldsByModelId(Long modelId) {
        return MultiReportItemDao.getEntityFieldsByModelId(modelId);
    }

    public static Map<String, EntityField> getEntityFieldsByNumbers(Long modelId, List<String> numbers) {
        return MultiReportItemDao.getEntityFieldsByNumbers(modelId, numbers);
    }

    /**
     * 根据模板查询相关项
     * @param templateId
     * @return
     */
    public static Map<String, DynamicObject> getReportItemsByTemplate(String templateId) {
        return MultiReportItemDao.getReportItemsByTemplate(templateId);
    }


    /**
     * 根据sheet查询相关项
     * @param sheetIds
     * @return
     */
    public static Map<String, DynamicObject> getReportItemsBySheetIds(List<Long> sheetIds) {
        DynamicObject[] coll = MultiReportItemDao.getReportItemsBySheetIds(sheetIds);
        // Items are keyed by their number; when two items share a number the first in the array is
        // kept. With no items an immutable empty map is returned, so callers cannot add to it.
        if (EmptyCheckUtils.isNotEmpty(coll)) {
            Map<String, DynamicObject> result = Stream.of(coll)
                    .collect(Collectors.toMap(item->item.getString("number"), item->item, ((first, second) -> first)));
            return result;
        }
        return Collections.emptyMap();
    }


    /**
     * 根据sheet查询相关项
     * @param sheetIds
     * @return
     */
    public static DynamicObject[] queryReportItemsBySheetIds(List<Long> sheetIds) {
        DynamicObject[] coll = MultiReportItemDao.getReportItemsBySheetIds(sheetIds);
        // A null or empty result becomes a zero-length array, so callers can iterate without a
        // null check.
        if (EmptyCheckUtils.isNotEmpty(coll)) {
            return coll;
        }
        return new DynamicObject[0];
    }

}
