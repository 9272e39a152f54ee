// Stand-in for the base module's DateUtils: only what the project calls, written from its callers.
// Date parsing, formatting and day/month arithmetic (default time zone). Null dates stay null. In
// the range helpers a null start or end is an open bound, and bounds are inclusive.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    public static final String YYYYMMDD_CHINESE = "yyyy年MM月dd日";

    private static final String DATE = "yyyy-MM-dd";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_MINUTE = "yyyy-MM-dd HH:mm";

    private DateUtils() {
    }

    /**
     * text read as "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss" (by its length); blank
     * text gives null. Text in none of those forms throws IllegalArgumentException.
     */
    public static Date stringToDate(String text) {
        if (isBlank(text)) {
            return null;
        }
        String t = text.trim();
        String pattern = t.length() <= 10 ? DATE : (t.length() <= 16 ? DATE_MINUTE : DATE_TIME);
        return stringToDate(t, pattern);
    }

    /** text read with pattern; blank text gives null, text not in the pattern throws IllegalArgumentException. */
    public static Date stringToDate(String text, String pattern) {
        if (isBlank(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("\"" + text + "\" is not a date of the form " + pattern, e);
        }
    }

    /** The same reading as stringToDate(String). */
    public static Date stringToDate2(String text) {
        return stringToDate(text);
    }

    /** The same reading as stringToDate(String, String). */
    public static Date stringToDate2(String text, String pattern) {
        return stringToDate(text, pattern);
    }

    /** date as "yyyy-MM-dd". */
    public static String format(Date date) {
        return format(date, DATE);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The start (00:00:00.000) of date's day. */
    public static Date trunc(Date date) {
        return getDayFirst(date);
    }

    /** date cut to what pattern shows (e.g. "yyyy-MM-dd" drops the time of day). */
    public static Date trunc(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return stringToDate(format(date, pattern), pattern);
    }

    /** The start (00:00:00.000) of date's day. */
    public static Date getDayFirst(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The last second (23:59:59) of date's day, as "yyyy-MM-dd 23:59:59" reads. */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** The first day (00:00:00) of date's month. */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** The last day (00:00:00) of date's month. */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(getDayFirst(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    /** date moved by days (negative goes back). */
    public static Date addDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /**
     * The common part {start, end} of the ranges [start1, end1] and [start2, end2] (a null bound is
     * open, in the arguments and in the answer); null when the ranges do not meet.
     */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        Date start = later(start1, start2);
        Date end = earlier(end1, end2);
        if (start != null && end != null && start.after(end)) {
            return null;
        }
        return new Date[]{start, end};
    }

    /**
     * The check that the range [begin, end] does not repeat (overlap) the range [start, finish]:
     * true when they have no moment in common, false when they overlap. A null bound is open.
     * (MultiDataService keeps the version entries for which this is false, i.e. those that apply
     * to the period.)
     */
    public static boolean checkTimeRepeat(Date begin, Date end, Date start, Date finish) {
        return getIntersectionDate(begin, end, start, finish) == null;
    }

    /** Whether date lies in [start, end]; a null start or end is open, a null date is not in any range. */
    public static boolean isEffectiveDate(Date date, Date start, Date end) {
        if (date == null) {
            return false;
        }
        return (start == null || !date.before(start)) && (end == null || !date.after(end));
    }

    private static Date later(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.after(b) ? a : b;
    }

    private static Date earlier(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.before(b) ? a : b;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
