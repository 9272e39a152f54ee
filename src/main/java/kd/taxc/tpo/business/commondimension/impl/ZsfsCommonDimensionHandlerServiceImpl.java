/*
 * Handler for code "zsfs": it keeps the base checks and narrows member lookups by the taxation
 * systems chosen in the dimension entry.
 */
package kd.taxc.tpo.business.commondimension.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.taxc.tpo.business.commondimension.AbstractCommonDimensionHandlerService;

public class ZsfsCommonDimensionHandlerServiceImpl extends AbstractCommonDimensionHandlerService {

    @Override
    public String getCommonDimensionType() {
        return "zsfs";
    }

    @Override
    public List<QFilter> getDimensionMemberFilters(DynamicObjectCollection dimensionEntry, DynamicObject commonDimensionType){
        Map<String, String> filterKeyMap = new HashMap<>(10);
        // The field here is taxationsys.id, not the taxationsysid.id used by the bd_taxcategory
        // handler. The bd_taxationsys members become its IN filter, and the list is empty when
        // that row is absent.
        filterKeyMap.put("bd_taxationsys", "taxationsys.id");
        return getDimensionMemberFilters(dimensionEntry, filterKeyMap);
    }
}
