/* Stand-in for the platform's HRDateTimeUtils: day arithmetic, formatting and calendar-day comparison. */
package kd.hr.hbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {

    public static Date addDay(Date date, long days) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Midnight of the day of date. */
    public static Date dateFormatDate(Date date) {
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

    /** a falls on a later calendar day than b. */
    public static boolean dayAfter(Date a, Date b) {
        return a != null && b != null && dateFormatDate(a).after(dateFormatDate(b));
    }

    /** a falls on an earlier calendar day than b. */
    public static boolean dayBefore(Date a, Date b) {
        return a != null && b != null && dateFormatDate(a).before(dateFormatDate(b));
    }
}
