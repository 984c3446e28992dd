/*
 * Date helpers of the quit module.
 */
package kd.hr.htm.common.utils;

import java.util.Calendar;
import java.util.Date;

public class QuitDateUtils {

    /**
     * 时分秒毫秒置零（当天零点），null 原样返回
     */
    public static Date setDateZero(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
