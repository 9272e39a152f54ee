/*
 * Handler for code "default" that adds nothing to the base class, so member lookups get no
 * filters.
 */
package kd.taxc.tpo.business.commondimension.impl;

import kd.taxc.tpo.business.commondimension.AbstractCommonDimensionHandlerService;

public class DefaultCommonDimensionHandlerService extends AbstractCommonDimensionHandlerService {

    @Override
    public String getCommonDimensionType() {
        return "default";
    }
}
