/*
 * Fires day-one retention events measured from the install or first-open time. Both logDayOneEvent
 * overloads first set the static firstOpenTime and then run two independent checks, so one call
 * can log both events. The check methods read that shared field and ignore their Context, so
 * calling them before any logDayOneEvent compares against 0.
 */
package com.vellaria.ad.util;

import android.content.Context;

import com.vellaria.ad.manager.AdLogger;
import com.velritia.collagemaker.Labels;

import java.util.concurrent.TimeUnit;

public class RetentionHelper {

    private static final String TAG = Labels.decode("", "");
    private static final String PREF_NAME = Labels.decode("", "");
    private static final String KEY_FIRST_OPEN_TIME = Labels.decode("", "");

    private static long firstOpenTime = 0L;

    public static class Event{
        public static final String RETENTION_DAY_ONE_ORGANIC = Labels.decode("", "");
        public static final String RETENTION_DAY_ONE_24 = Labels.decode("", "");
    }

    public static boolean checkDayOne24(Context context){
        long now = System.currentTimeMillis();
        // Hours are truncated: 30 h gives true, 47 h 59 min truncates to 47 and gives true, 48 h
        // gives false.
        long calculateTime = now - firstOpenTime;
        int ihours = (int)TimeUnit.MILLISECONDS.toHours(calculateTime);
        boolean satisfied = ihours >= 24 && ihours < 48;
        return satisfied;
    }

    public static boolean checkDayOneOrganic(Context context){
        long now = System.currentTimeMillis();
        // Counts calendar midnights crossed, so a first open at 23:50 and a check at 00:10 the
        // next day already give 1.
        int diff = TimeUtils.diffDays(firstOpenTime, now);
        return diff == 1;
    }

    /**
     * 记录 首日相关事件
     */
    public static void logDayOneEvent(Context context){
        // Re-read on every call, replacing any value a previous overload stored.
        firstOpenTime = AdLogger.getInstallTime(context);
        // 安装后的下一个自然日
        if (checkDayOneOrganic(context)){
            AdLogger.logEvent(Event.RETENTION_DAY_ONE_ORGANIC);
        }

        // 安装后 24 到 48 小时之间
        if(checkDayOne24(context)) {
            AdLogger.logEvent(Event.RETENTION_DAY_ONE_24);
        }

    }

    public static void logDayOneEvent(Context context, long firstOpenTime){
        RetentionHelper.firstOpenTime = firstOpenTime;
        if (checkDayOneOrganic(context)){
            AdLogger.logEvent(Event.RETENTION_DAY_ONE_ORGANIC);
        }

        if(checkDayOne24(context)) {
            AdLogger.logEvent(Event.RETENTION_DAY_ONE_24);
        }

    }
}
