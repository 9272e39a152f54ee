/*
 * Handler for code "nsrsf": it uses the base checks and change handling, and limits member lookups
 * to the tax categories chosen in the dimension entry.
 */
package kd.taxc.tpo.business.commondimension.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.business.commondimension.AbstractCommonDimensionHandlerService;

public class NsrsfCommonDimensionHandlerServiceImpl extends AbstractCommonDimensionHandlerService {

    @Override
    public String getCommonDimensionType() {
        return "nsrsf";
    }

    @Override
    public List<QFilter> getDimensionMemberFilters(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType){
        Map<String, String> filterKeyMap = new HashMap<>(10);
        // The selected bd_taxcategory members become a taxcategory.id IN filter; if the entry has
        // no bd_taxcategory row, no filter is produced.
        filterKeyMap.put("bd_taxcategory", "taxcategory.id");
        return getDimensionMemberFilters(dimensionEntry, filterKeyMap);
    }
}
