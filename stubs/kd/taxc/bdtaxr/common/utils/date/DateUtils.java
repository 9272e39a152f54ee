// Stand-in for the base module's DateUtils (utils package): only what the project calls, written from its callers.
// The same rules as kd.taxc.bdtaxr.common.util.date.DateUtils.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    /** text read as "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss"; blank gives null. */
    public static Date stringToDate(String text) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(text);
    }

    public static Date getDayFirst(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getDayFirst(date);
    }

    public static Date getDayLast(Date date) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getDayLast(date);
    }

    /** The common part {start, end} of two ranges (null bound = open); null when they do not meet. */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.getIntersectionDate(start1, end1, start2, end2);
    }
}
