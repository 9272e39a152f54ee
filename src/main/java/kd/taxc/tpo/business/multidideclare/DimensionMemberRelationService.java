/*
 * Hands the comparison of two dimension collections to the comparison enum's own compare method,
 * so the enum constant alone decides the outcome.
 */
package kd.taxc.tpo.business.multidideclare;

import kd.taxc.bdtaxr.common.vo.DimensionCollectionVo;
import kd.taxc.tpo.common.enums.DimensionComparisonTypeEnum;

public class DimensionMemberRelationService {

    /**
     * 按比较类型比较两组维度，null 视为空维度集合
     */
    public static Boolean compareDimension(DimensionCollectionVo dimensionA, DimensionCollectionVo dimensionB, DimensionComparisonTypeEnum typeEnum) {
        dimensionA = dimensionA == null ? new DimensionCollectionVo() : dimensionA;
        dimensionB = dimensionB == null ? new DimensionCollectionVo() : dimensionB;
        return typeEnum.compare(dimensionA,dimensionB);
    }
}
