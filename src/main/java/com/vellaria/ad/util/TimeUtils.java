/*
 * Date and time helpers built on Calendar and SimpleDateFormat in the default time zone and
 * locale. Several methods set and then read one static Calendar, sCalendar, so its last instant
 * and zone carry into later calls; getDayOfWeek also changes its zone, which the offset
 * conversions then use. diffDays, getMidNight and getFormatDate build their own Calendar instead,
 * and the string getters wrap getFormatDate and return an empty string on any exception.
 */
package com.vellaria.ad.util;

import android.util.Pair;

import com.velritia.collagemaker.Labels;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("all")
public class TimeUtils {

    public static final String FORMAT_DM_yyyy = Labels.decode("", "");
    public static final String FORMAT_yyyy_dm = Labels.decode("", "");
    public static final String FORMAT_Y = Labels.decode("", "");
    public static final String FORMAT_HHMM = Labels.decode("", "");
    public static final String FORMAT_DM = Labels.decode("", "");
    public static final String FORMAT_DMMM = Labels.decode("", "");
    public static final String FORMAT_YYYYMMDDHHMMSS = Labels.decode("", "");

    private static SimpleDateFormat sDateFormat = new SimpleDateFormat("", Locale.getDefault());
    private static Calendar sCalendar = Calendar.getInstance();

    public static long default2utc(long origin) {
        // Adds the zone and DST offsets of sCalendar's current zone and instant; in a zone at
        // UTC+8 without DST this adds 28,800,000 ms. utc2default subtracts the same amount.
        return origin + sCalendar.get(Calendar.ZONE_OFFSET) + sCalendar.get(Calendar.DST_OFFSET);
    }

    public static int diffDays(long timeLeft, long timeRight) {
        Calendar calendarLeft = Calendar.getInstance();
        calendarLeft.setTimeInMillis(timeLeft);

        Calendar calendarRight = Calendar.getInstance();
        calendarRight.setTimeInMillis(timeRight);

        // Truncating both to local midnight makes the result count calendar days rather than
        // 24-hour spans; it is negative when timeRight is earlier.
        setToMidnight(calendarLeft);
        setToMidnight(calendarRight);

        long deltaMillis = calendarRight.getTimeInMillis() - calendarLeft.getTimeInMillis();

        return (int)TimeUnit.MILLISECONDS.toDays(deltaMillis);
    }


    public static String getDMyyyy(long millis) {
        try {
            // Any formatter failure is printed and turned into an empty string.
            return getFormatDate(millis, FORMAT_DM_yyyy);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Date getDate(int yearOffset, int month, int date, int hour, int minute, int second) {
        // Month is 0-based, and Calendar.set does not clear the millisecond field, which keeps
        // whatever sCalendar last held.
        sCalendar.set(yearOffset, month, date, hour, minute, second);
        return sCalendar.getTime();
    }

    public static Date getDate(int year, int month, int date, int hourOfDay, int minute, int second,
            boolean wholeTime) {
        sCalendar.set(year, month, date, hourOfDay, minute, second);
        // Shifts the result by the zone and DST offsets, the same amount default2utc adds.
        if (wholeTime) {
            sCalendar.add(Calendar.MILLISECOND, sCalendar.get(Calendar.ZONE_OFFSET));
            sCalendar.add(Calendar.MILLISECOND, sCalendar.get(Calendar.DST_OFFSET));
        }
        return sCalendar.getTime();
    }

    public static int[] getDateTime(long millis) {
        sCalendar.setTimeInMillis(millis);
        // Order is year, 0-based month, day of month, hour of day, minute.
        return new int[] {
                sCalendar.get(Calendar.YEAR),
                sCalendar.get(Calendar.MONTH),
                sCalendar.get(Calendar.DAY_OF_MONTH),
                sCalendar.get(Calendar.HOUR_OF_DAY),
                sCalendar.get(Calendar.MINUTE)
        };
    }

    public static int getDayCountByMonth(int year, int month) {
        // Uses the 1st of the month at 01:01 and asks for its actual maximum, so a leap year's
        // February gives 29.
        sCalendar.setTimeInMillis(getTimeMillis(year, month, 1, 1, 1));
        return sCalendar.getActualMaximum(Calendar.DATE);
    }

    public static int getDayOfWeek(long time, TimeZone timeZone) {
        try {
            sCalendar.setTimeInMillis(time);
            if (timeZone != null) {
                // Changing the zone after setting the instant keeps the instant and recomputes the
                // fields, so the weekday is that of the given zone.
                sCalendar.setTimeZone(timeZone);
            }
            else {
                sCalendar.setTimeZone(TimeZone.getDefault());
            }
            return sCalendar.get(Calendar.DAY_OF_WEEK);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // 0 only after an exception; normal results run from Calendar.SUNDAY (1) to
        // Calendar.SATURDAY (7).
        return 0;
    }

    public static String getFormatDate(long millis, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return sdf.format(cal.getTime());
    }

    public static Pair<Integer, Integer> getHourMin(long time) {
        int hour = 0;
        int min = 0;
        // Under one minute gives (0, 0); exactly 60000 ms falls to the last branch and still gives
        // (0, 1).
        if (time < 60*1000) {
            return new Pair<>(0, 0);
        }
        else if (time > 60*1000 && time < 60*60*1000 ) {
            min = (int)(time / (60*1000));
            return new Pair<>(0, min);
        }
        else {
            // Example: 5,400,000 ms gives 1 hour and a remainder of 1,800,000 ms, i.e. (1, 30).
            hour = (int)(time / (60*60*1000));
            min = (int)((time % (60*60*1000)) / (60*1000));
            return new Pair<>(hour, min);
        }
    }

    /** 获得当天的0点的时间戳 */
    public static long getMidNight(long ts) {
        // A fresh Calendar leaves sCalendar untouched; the result is local midnight of the day
        // containing ts.
        Calendar tillMidnight = Calendar.getInstance();
        tillMidnight.setTimeInMillis(ts);
        tillMidnight.set(Calendar.HOUR_OF_DAY, 0);
        tillMidnight.set(Calendar.MINUTE, 0);
        tillMidnight.set(Calendar.SECOND, 0);
        tillMidnight.set(Calendar.MILLISECOND, 0);
        return tillMidnight.getTimeInMillis();
    }

    public static long getTimeMillis(int year, int month, int day, int hour, int minute) {
        sCalendar.set(year, month, day, hour, minute, 0);
        // Seconds and milliseconds are zeroed so equal inputs always give equal millis.
        sCalendar.set(Calendar.MILLISECOND, 0);
        return sCalendar.getTimeInMillis();
    }

    public static String getYYYYDM(long millis) {
        try {
            return getFormatDate(millis, FORMAT_yyyy_dm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getYear(long millis) {
        try {
            return getFormatDate(millis, FORMAT_Y);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static void setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static long utc2default(long origin) {
        return origin - sCalendar.get(Calendar.ZONE_OFFSET) - sCalendar.get(Calendar.DST_OFFSET);
    }
}
