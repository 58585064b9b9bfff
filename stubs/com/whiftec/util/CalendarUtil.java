// Stand-in for the camera SDK's com.whiftec.util.CalendarUtil (date formatting and day start).
package com.whiftec.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {
    public static String convertDateTimeToString(Date date) {
        return convertDateTimeToString(date, "yyyy-MM-dd HH:mm:ss");
    }

    public static String convertDateTimeToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Hours and minutes, e.g. "07:30". */
    public static String convertTimeToString(Date date) {
        return new SimpleDateFormat("HH:mm").format(date);
    }

    /** Today at 00:00:00.000 local time. */
    public Date getToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getNowTime() {
        return new Date();
    }
}
