/*
 * Date helpers built on Calendar in the JVM's default time zone: adding days or years, comparing,
 * formatting, and truncating to midnight, which isTimeZero reuses.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private static Date add(Date date, int field, int amount) {
        // A new Calendar per call, in the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date addDay(Date date, int days) {
        // Calendar carries over month and year ends, e.g. one day after the last day of a month is
        // the 1st of the next.
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * 比较两个时间，不截取到天
     */
    public static int compare(Date a, Date b) {
        // Plain instant comparison giving negative, 0 or positive; a null argument throws.
        return a.compareTo(b);
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat per call because it is not thread-safe; a null date gives null.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 时分秒是否都为0
     */
    public static boolean isTimeZero(Date date) {
        // True only at exactly midnight, e.g. 00:00:00.000 gives true and 00:00:00.001 gives
        // false.
        return trunc(date).getTime() == date.getTime();
    }

    /**
     * 截取到天
     */
    public static Date trunc(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
