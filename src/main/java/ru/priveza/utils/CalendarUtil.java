/*
 * Static helpers: a regex-based ISO 8601 parser that produces a Date, and checks of the current
 * local hour and weekday against fixed windows.
 */
package ru.priveza.utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server dates (ISO 8601) and the parts of the local day that the screens care about.
 */
public class CalendarUtil {

    /**
     * yyyy-MM-dd['T'HH:mm[:ss[.fff]]][Z|±HH[:]mm]
     */
    private static final Pattern ISO_PATTERN = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Parses an ISO 8601 date such as "2014-05-12T18:30:00Z", "2014-05-12T22:30:00.250+04:00" or
     * "2014-05-12". Without a zone the time is UTC.
     */
    public static Date parseFromISO(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null date", 0);
        }
        Matcher m = ISO_PATTERN.matcher(text.trim());
        if (!m.matches()) {
            throw new ParseException("Not an ISO 8601 date: " + text, 0);
        }
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // The calendar starts at the current time; without clear, its milliseconds would leak into
        // a date that gives none.
        cal.clear();
        // Calendar months are 0-based, so "05" becomes 4.
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) != null ? Integer.parseInt(m.group(4)) : 0,
                m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
                m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
        if (m.group(7) != null) {
            // The fraction is padded, then cut to three digits: "5" gives 500 ms, "250" gives 250
            // and "123456" gives 123.
            String ms = (m.group(7) + "00").substring(0, 3);
            cal.set(Calendar.MILLISECOND, Integer.parseInt(ms));
        }
        long time = cal.getTimeInMillis();
        String zone = m.group(8);
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.substring(1).replace(":", "");
            int offset = Integer.parseInt(digits.substring(0, 2)) * 60
                    + (digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0);
            // Shifts local time back to UTC: "+04:00" gives digits "0400" and an offset of 240
            // minutes, so 22:30 becomes 18:30. "-0530" adds 330 minutes, and "+04" alone is 240.
            time -= (zone.charAt(0) == '-' ? -offset : offset) * 60000L;
        }
        return new Date(time);
    }

    private static int hour() {
        // Uses the device's default time zone, unlike the parser, which uses UTC.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 23:00 to 06:00 local time.
     */
    public static boolean isNightTime() {
        int h = hour();
        return h >= 23 || h < 6;
    }

    /**
     * 06:00 to 08:00 local time.
     */
    public static boolean isMorningTime() {
        int h = hour();
        return h >= 6 && h < 8;
    }

    /**
     * Monday to Friday, 09:00 to 18:00 local time.
     */
    public static boolean isWorkTime() {
        Calendar now = Calendar.getInstance();
        int day = now.get(Calendar.DAY_OF_WEEK);
        int h = now.get(Calendar.HOUR_OF_DAY);
        // Saturday and Sunday are the only excluded days; 18:00 exactly is already outside.
        return day != Calendar.SATURDAY && day != Calendar.SUNDAY && h >= 9 && h < 18;
    }
}
