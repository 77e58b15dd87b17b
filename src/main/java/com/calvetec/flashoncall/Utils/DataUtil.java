/*
 * Decides whether flashing is allowed right now by checking today's weekday flag and a same-day
 * start/end time window, both read from the preference keys that CustomTimePicker writes.
 */
package com.calvetec.flashoncall.Utils;

import java.util.Calendar;

/**
 * 工作及闪光时间处理工具类
 */
public class DataUtil {

    /**
     * 检查是否需要闪光(方法一)
     */
    public static boolean checkWorkTime() {
        int h1 = 0;
        int h2 = 23;
        int m1 = 0;
        int m2 = 59;

        Calendar c = Calendar.getInstance();

        int day = c.get(Calendar.DAY_OF_WEEK);
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);

        // An unset weekday key defaults to enabled, so days never saved count as allowed.
        boolean dayEnabled = PreferenceUtil.getBool(String.valueOf(day), true);

        h1 = PreferenceUtil.getInt("START_HOUR", 0);
        h2 = PreferenceUtil.getInt("END_HOUR", 23);

        m1 = PreferenceUtil.getInt("START_MINUTE", 0);
        m2 = PreferenceUtil.getInt("END_MINUTE", 59);
        // With start 08:30 and end 17:15, 08:29 fails the start-minute test and 17:16 fails the
        // end-minute test; an end before the start matches nothing.
        return dayEnabled && nowHour <= h2 && nowHour >= h1
                && !(nowHour == h1 && nowMinute < m1) && !(nowHour == h2 && nowMinute > m2);
    }

    /**
     * 检查是否需要闪光(方法二)
     */
    public static boolean checkWorkTime2() {
        return false;
    }
}
