/*
 * Handler for code "bd_taxationsys": it keeps the base checks and narrows member lookups by the
 * countries chosen in the dimension entry.
 */
package kd.taxc.tpo.business.commondimension.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.business.commondimension.AbstractCommonDimensionHandlerService;

public class TaxationSysCommonDimensionHandlerServiceImpl extends AbstractCommonDimensionHandlerService {

    @Override
    public String getCommonDimensionType() {
        return "bd_taxationsys";
    }

    @Override
    public List<QFilter> getDimensionMemberFilters(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType){
        Map<String, String> filterKeyMap = new HashMap<>(10);
        // The first bd_country row's member ids become a countryid.id IN filter; without a
        // bd_country row, no filter is added.
        filterKeyMap.put("bd_country", "countryid.id");
        return getDimensionMemberFilters(dimensionEntry, filterKeyMap);
    }

}
