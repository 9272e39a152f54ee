// Stand-in for the base module's TaxCategoryDataServiceHelper: only what the project calls, written from its callers.
// Reads tax categories (bd_taxcategory) from the host store; each comes back whole, its taxationsysid
// reference loaded, so callers can read taxationsysid.id / taxationsysid.name.
package kd.taxc.bdtaxr.common.helper.bd.taxcategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxCategoryDataServiceHelper {

    private static final String ENTITY = "bd_taxcategory";

    private TaxCategoryDataServiceHelper() {
    }

    /** The tax categories with these ids (ids not in the store are left out); no ids gives an empty list. */
    public static TaxResult<List<DynamicObject>> queryTaxCategoryByIds(List<Long> ids) {
        List<DynamicObject> result = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return TaxResult.success(result);
        }
        Set<Long> distinct = new LinkedHashSet<>(ids);
        distinct.remove(null);
        if (distinct.isEmpty()) {
            return TaxResult.success(result);
        }
        result.addAll(Arrays.asList(BusinessDataServiceHelper.load(distinct.toArray(), EntityMetadataCache.getDataEntityType(ENTITY))));
        return TaxResult.success(result);
    }
}
