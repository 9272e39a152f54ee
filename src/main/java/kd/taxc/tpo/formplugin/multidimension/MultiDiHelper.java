/*
 * Fetches row or column dimension members of one model by their numbers. Both public methods share
 * one query that differs only in the entity read.
 */
package kd.taxc.tpo.formplugin.multidimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 多维模型行列成员查询
 */
public class MultiDiHelper {

    /**
     * Only these four fields are read, so the returned rows are plain query results holding just
     * them.
     */
    private static final String MEMBER_FIELDS = "id,number,name,fullname";

    private MultiDiHelper() {
    }

    /**
     * 按编码查询模型下的行维度成员
     * @param numbers 成员编码
     * @param modelId 模型id
     */
    public static List<DynamicObject> queryRowDimensionByNumber(List<String> numbers, Long modelId) {
        return queryMemberByNumber("tpo_row_member", numbers, modelId);
    }

    /**
     * 按编码查询模型下的列维度成员
     * @param numbers 成员编码
     * @param modelId 模型id
     */
    public static List<DynamicObject> queryColDimensionByNumber(List<String> numbers, Long modelId) {
        return queryMemberByNumber("tpo_col_member", numbers, modelId);
    }

    private static DynamicObjectCollection queryMemberByNumber(String entity, List<String> numbers, Long modelId) {
        // No numbers means an empty collection without a database call, which also keeps an empty
        // in list out of the filter.
        if (numbers == null || numbers.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("number", "in", numbers).and("model", "=", modelId);
        return QueryServiceHelper.query(entity, MEMBER_FIELDS, filter.toArray());
    }
}
