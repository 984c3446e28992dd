/*
 * Date helpers of the quit module.
 */
package kd.hr.htm.common.utils;

import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public class QuitDateUtils {

    /**
     * 时分秒毫秒置零（当天零点），null 原样返回
     */
    public static Date setDateZero(Date date) {
        return HRDateTimeUtils.dateFormatDate(date);
    }
}
