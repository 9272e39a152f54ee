/*
 * Replaces an empty end date with the fixed far-future date that marks no end, either on one row
 * or on each row of a collection.
 */
package kd.taxc.tpo.common.utils;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 保存前处理结束日期空值：结束日期为空表示长期有效，保存为长期有效的结束日期 2999-12-31
 */
public class EndDateUpdateUtil {

    /**
     * 长期有效的结束日期
     */
    public static final String OPEN_END_DATE = "2999-12-31";

    private EndDateUpdateUtil() {
    }

    /**
     * 结束日期为空的行填入长期有效的结束日期
     * @param rows 数据行
     * @param endDateField 结束日期字段
     */
    public static void doUpdateEndDate(Collection<DynamicObject> rows, String endDateField) {
        if (rows == null) {
            // A null collection is ignored, but a null row inside it reaches row.get and throws.
            return;
        }
        for (DynamicObject row : rows) {
            doUpdateEndDate(row, endDateField);
        }
    }

    /**
     * 结束日期为空时填入长期有效的结束日期
     * @param row 数据
     * @param endDateField 结束日期字段
     */
    public static void doUpdateEndDate(DynamicObject row, String endDateField) {
        if (row.get(endDateField) == null) {
            // Only a null value is replaced and an existing date is kept. The constant is parsed
            // again on each replacement.
            Date openEnd = DateUtils.stringToDate(OPEN_END_DATE);
            row.set(endDateField, openEnd);
        }
    }
}
