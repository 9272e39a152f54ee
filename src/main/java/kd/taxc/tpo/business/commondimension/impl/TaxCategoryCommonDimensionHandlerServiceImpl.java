/*
 * Handler for code "bd_taxcategory": it keeps the base checks and narrows member lookups to the
 * taxation systems selected in the dimension entry.
 */
package kd.taxc.tpo.business.commondimension.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.business.commondimension.AbstractCommonDimensionHandlerService;

public class TaxCategoryCommonDimensionHandlerServiceImpl extends AbstractCommonDimensionHandlerService {

    @Override
    public String getCommonDimensionType() {
        return "bd_taxcategory";
    }

    @Override
    public List<QFilter> getDimensionMemberFilters(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType){
        Map<String, String> filterKeyMap = new HashMap<>(10);
        // Members of the bd_taxationsys row become an IN filter on taxationsysid.id; if no
        // bd_taxationsys row exists, the filter list stays empty.
        filterKeyMap.put("bd_taxationsys", "taxationsysid.id");
        return getDimensionMemberFilters(dimensionEntry, filterKeyMap);
    }
}
