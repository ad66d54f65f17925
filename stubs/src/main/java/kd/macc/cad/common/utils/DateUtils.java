package kd.macc.cad.common.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Stand-in for the cost app's date utilities: formatting and shifting dates, default effect and expiry dates. */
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

    /** The effect date a record gets when none is given: 1900-01-01. */
    public static Date getDefaultEffectDate() {
        return new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
    }

    /** The expiry date a record gets when none is given: 2999-12-31. */
    public static Date getDeFaultExpDate() {
        return new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();
    }

    /** The last millisecond of the date's day. */
    public static Date getDayEndTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
