/*
 * Turns a timestamp into a short label relative to the current moment, choosing coarser wording
 * the further back it lies. format picks between the year, day-and-month, weekday and "yesterday"
 * forms and hands same-day times to formatToday, which counts seconds or minutes; both read their
 * labels through getRes.
 */
package ru.priveza.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.priveza.R;

public class IntervalDateFormat {

    /**
     * Patterns run from most to least detailed; each takes the default locale in force when the
     * instance is built.
     */
    public SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    public SimpleDateFormat FULL_FORMAT = new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault());
    public SimpleDateFormat WEEK_FORMAT = new SimpleDateFormat("EE HH:mm", Locale.getDefault());
    public SimpleDateFormat TODAY_FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private Context context;

    public static final long MILLIS_PER_SECOND = 1000L;
    public static final long MILLIS_PER_MINUTE = 1000L * 60L;
    public static final long MILLIS_PER_HOUR = 1000L * 60L * 60L;
    public static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;

    /**
     * A null context is allowed: getRes then returns the built-in English defaults.
     */
    public IntervalDateFormat(Context context) {
        this.context = context;
    }

    public String format(Date date) {
        Calendar now = new GregorianCalendar();
        Calendar checkin = new GregorianCalendar();
        checkin.setTime(date);
        SimpleDateFormat dateFormat;
        // Calendar days are compared only within one year; a date in any other year shows the full
        // date with year.
        if (checkin.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            dateFormat = YEAR_FORMAT;
        } else {
            if (checkin.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                return formatToday(date);
            }
            if (checkin.get(Calendar.DAY_OF_YEAR) + 1 == now.get(Calendar.DAY_OF_YEAR)) {
                return (getRes(R.string.time_yesterday, "Yesterday") + " " + TODAY_FORMAT.format(date));
            }
            // Up to five days back, e.g. three days ago, the weekday is shown; older dates show
            // day and month. A future date later in the same year gives a negative difference and
            // also lands on the weekday form.
            if (System.currentTimeMillis() - date.getTime() < 5 * MILLIS_PER_DAY) {
                dateFormat = WEEK_FORMAT;
            } else {
                dateFormat = FULL_FORMAT;
            }
        }
        return dateFormat.format(date);
    }

    public String formatToday(Date date) {
        String res;
        long now = System.currentTimeMillis();
        // Under 80 seconds the label is fine-grained: under 10 s "just"; 10 to 49 s rounded down
        // to a multiple of five, e.g. 37 s gives 37/5 = 7 and "35 sec. ago"; 50 to 79 s gives 0 or
        // 1 whole minutes, raised to 1.
        if (now - date.getTime() < MILLIS_PER_MINUTE + 20 * MILLIS_PER_SECOND) {
            if (now - date.getTime() < 10 * MILLIS_PER_SECOND) {
                res = getRes(R.string.time_just_now, "just");
            } else if (now - date.getTime() < 50 * MILLIS_PER_SECOND) {
                int sec = (int) ((now - date.getTime()) / MILLIS_PER_SECOND / 5);
                res = sec * 5 + " " + getRes(R.string.time_sec_ago, "sec. ago");
            } else {
                long mins = (now - date.getTime()) / MILLIS_PER_MINUTE;
                res = (mins > 0 ? mins : 1) + " " + getRes(R.string.time_min_ago, "min. ago");
            }
        } else {
            // From 80 seconds up to 50 minutes whole minutes are shown, e.g. 130 s gives 2;
            // anything older the same day shows only the clock time.
            if (now - date.getTime() < 50 * MILLIS_PER_MINUTE) {
                res = (now - date.getTime()) / MILLIS_PER_MINUTE + " " + getRes(R.string.time_min_ago, "min. ago");
            } else {
                res = TODAY_FORMAT.format(date);
            }

        }
        return res;
    }

    private String getRes(int id, String def) {
        return context != null ? context.getResources().getString(id) : def;
    }
}
