/*
 * Holds process-wide push settings in static fields: init stores the context, activity class,
 * title and two icon resources, while version and maxPushCount keep their built-in values unless
 * something assigns them.
 */
package com.library.localpush;

import android.content.Context;

public class PushConfig {
    public static Context context;
    public static Class<?> mainClass;
    public static String title;
    public static int appIconRes;
    public static int pushIconRes;
    public static String version = "4.5";
    public static int maxPushCount = 3;

    public static void init(Context context, Class<?>mainClass, String title, int appIconRes, int pushIconRes) {
        PushConfig.context = context;
        PushConfig.mainClass = mainClass;
        PushConfig.title = title;
        PushConfig.appIconRes = appIconRes;
        PushConfig.pushIconRes = pushIconRes;
    }
}
