/*
 * Keeps a count of interstitial no-fill events in SharedPreferences, mirrored in a static field so
 * that reads after the first skip storage. Every method returns early, doing nothing or returning
 * false, unless VellaRiaAd.isEnableExtraLowInters() is true. Callers raise the count on a no-fill,
 * lower or reset it otherwise, and use the two threshold checks to decide on preloading (count 3
 * or more) or showing (4 or more) a guarantee ad.
 */
package com.vellaria.ad.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellaria.ad.manager.VellaRiaAd;
import com.velritia.collagemaker.Labels;

public class IntersAdHelper {
    private static final String PREF_NAME = Labels.decode("", "");
    private static final String KEY_NO_FILL_CNT = Labels.decode("", "");

    private static final int threshold = 4;
    /**
     * -1 marks "not yet loaded", which makes getNoFillCnt read the stored value once.
     */
    private static int currentCnt = -1;

    public static void addNoFillCnt(Context context) {
        if (!VellaRiaAd.isEnableExtraLowInters()) {
            return;
        }
        int cnt = getNoFillCnt(context);
        // There is no upper bound, so the count keeps growing past the threshold.
        cnt ++;
        currentCnt = cnt;
        // The memory value is updated before the asynchronous apply, so reads see the new count at
        // once.
        getEditor(context).putInt(KEY_NO_FILL_CNT, cnt).apply();
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static int getNoFillCnt(Context context) {
        if (currentCnt < 0) {
            currentCnt = getSharedPreferences(context).getInt(KEY_NO_FILL_CNT, 0);
        }
        return currentCnt;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean needPreloadGuaranteeAd(Context context) {
        if (!VellaRiaAd.isEnableExtraLowInters()) {
            return false;
        }
        int cnt = getNoFillCnt(context);
        return cnt >= threshold - 1; // 3
    }

    public static boolean needShowGuaranteeAd(Context context) {
        if (!VellaRiaAd.isEnableExtraLowInters()) {
            return false;
        }
        int cnt = getNoFillCnt(context);
        return cnt >= threshold; //4
    }

    public static void reduceNoFillCnt(Context context) {
        if (!VellaRiaAd.isEnableExtraLowInters()) {
            return;
        }
        int cnt = getNoFillCnt(context);
        cnt--;
        // Clamping keeps the count at 0 or above, so lowering from 0 leaves 0.
        currentCnt = Math.max(cnt, 0);
        getEditor(context).putInt(KEY_NO_FILL_CNT, currentCnt).apply();
    }

    public static void resetNoFillCnt(Context context) {
        if (!VellaRiaAd.isEnableExtraLowInters()) {
            return;
        }
        currentCnt = 0;
        getEditor(context).putInt(KEY_NO_FILL_CNT, 0).apply();
    }
}
