// Stand-in for the shared library's date helpers (not the library's code).
package kd.mpscmm.msbd.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
