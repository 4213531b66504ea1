package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Default dates of effective-dated records: today as the effective date, 2999-12-31 as the
 * expiry and maximum date.
 */
public class DateUtils {

    private DateUtils() {
    }

    /** 系统最大日期 2999-12-31 */
    public static Date getMaxDate() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2999, Calendar.DECEMBER, 31);
        return cal.getTime();
    }

    /** 默认失效日期，同最大日期 */
    public static Date getDeFaultExpDate() {
        return getMaxDate();
    }

    /** 默认生效日期：当天 00:00 */
    public static Date getDefaultEffectDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(TimeServiceHelper.now());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
