/*
 * Handler for code "bd_country" that keeps all base behaviour, including the empty member-filter
 * list.
 */
package kd.taxc.tpo.business.commondimension.impl;

import kd.taxc.tpo.business.commondimension.AbstractCommonDimensionHandlerService;

public class CountryCommonDimensionHandlerServiceImpl extends AbstractCommonDimensionHandlerService {

    @Override
    public String getCommonDimensionType() {
        return "bd_country";
    }
}
