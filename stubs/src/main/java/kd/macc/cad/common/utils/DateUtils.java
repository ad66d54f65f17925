package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Stand-in for the cost app's date utilities: formatting and shifting dates. */
public class DateUtils {

    public static String formatDate(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date moved by the given number of days (negative for earlier). */
    public static Date getLastSeveralDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /** The moment the given number of minutes before the date. */
    public static Date getLastMinute(Date date, int minutes) {
        return add(date, Calendar.MINUTE, -minutes);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
