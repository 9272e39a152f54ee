/*
 * Maps a common dimension type code to its handler through CommonDimensionHandlerEnum. An unknown
 * code returns null, so callers must check the result before using it.
 */
package kd.taxc.tpo.business.commondimension;

import kd.taxc.tpo.common.enums.CommonDimensionHandlerEnum;

/**
 * 同名不同维度类型处理工厂
 *
 */
public class CommonDimensionHandlerServiceFactory {

    public static CommonDimensionHandlerService getCommonDimensionHandlerService(String commonDimensionType){
        CommonDimensionHandlerEnum commonDimensionHandlerEnum = CommonDimensionHandlerEnum.getEnumByCommonDimensionType(commonDimensionType);
        if(commonDimensionHandlerEnum==null){
            return null;
        }
        return commonDimensionHandlerEnum.getCommonDimensionHandlerService();
    }

}
