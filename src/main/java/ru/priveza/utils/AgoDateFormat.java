/*
 * Turns a timestamp into a short label for display. Recent times read as seconds or minutes ago,
 * and the rest of today as a clock time. Yesterday gets the word "yesterday" plus the time, dates
 * up to five days back a weekday, the rest of this year a day and month, and other years the full
 * date. Labels come from string resources, with English fallbacks when no Context is given.
 */
package ru.priveza.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.priveza.R;

public class AgoDateFormat {

    private Context context;

    public SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public SimpleDateFormat FULL_FORMAT = new SimpleDateFormat("dd MMM HH:mm");
    public SimpleDateFormat WEEK_FORMAT = new SimpleDateFormat("EE HH:mm");
    public SimpleDateFormat TODAY_FORMAT = new SimpleDateFormat("HH:mm");

    public AgoDateFormat(Context context) {
        this.context = context;
    }

    public static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
    public static final long MILLIS_PER_HOUR = 60 * 60 * 1000L;
    public static final long MILLIS_PER_MINUTE = 60 * 1000L;
    public static final long MILLIS_PER_SECOND = 1000L;

    public String format(Date date) {

        Calendar now = new GregorianCalendar();
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);

        // The year is checked first, so the day-of-year comparisons below only ever compare days
        // of the same year.
        if (cal.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {

            return YEAR_FORMAT.format(date);

        } else if (cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {

            return formatToday(date);

        } else if (cal.get(Calendar.DAY_OF_YEAR) + 1 == now.get(Calendar.DAY_OF_YEAR)) {

            return getRes(R.string.time_yesterday, "Yesterday") + " " + TODAY_FORMAT.format(date);

        } else if (System.currentTimeMillis() - date.getTime() < 5 * MILLIS_PER_DAY) {

            // Reached for dates that are neither today nor yesterday. The five-day limit counts
            // milliseconds from now, not calendar days.
            return WEEK_FORMAT.format(date);

        } else {

            return FULL_FORMAT.format(date);
        }
    }

    public String formatToday(Date date) {

        long now = System.currentTimeMillis();
        String res = "";


        // Covers differences under 80 seconds. A future date gives a negative difference and reads
        // as just now.
        if (now - date.getTime() < MILLIS_PER_MINUTE + 20 * MILLIS_PER_SECOND) {

            if (now - date.getTime() < 10 * MILLIS_PER_SECOND) {

                res = getRes(R.string.time_just_now, "just");

            } else if (now - date.getTime() < MILLIS_PER_MINUTE - 10 * MILLIS_PER_SECOND) {

                // Rounded down to a multiple of five: 37 s gives (int)(37 / 5d) = 7, shown as "35
                // sec. ago". This branch covers 10 to 49 s.
                res = ((int) (((now - date.getTime()) / MILLIS_PER_SECOND) / 5d)) * 5 + " " + getRes(R.string.time_sec_ago, "sec. ago");

            } else {
                long min = ((now - date.getTime()) / MILLIS_PER_MINUTE);
                // From 50 to 79 s the whole minutes are 0 or 1, and both show as "1 min. ago".
                res = (min > 0 ? min : 1) + " " + getRes(R.string.time_min_ago, "min. ago");
            }

        } else {

            // From 80 s up to 50 min the label is whole minutes, e.g. 125 s gives 2. After that
            // only the clock time is shown.
            if (now - date.getTime() < 50 * MILLIS_PER_MINUTE) {

                res = ((now - date.getTime()) / MILLIS_PER_MINUTE) + " " + getRes(R.string.time_min_ago, "min. ago");

            } else {
                res = TODAY_FORMAT.format(date);
            }

        }
        return res;
    }

    private String getRes(int id, String defaultScreen) {
        return context != null ? context.getResources().getString(id) : defaultScreen;
    }
}
