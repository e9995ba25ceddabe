/*
 * Offers static helpers over a multi-process SharedPreferences file named "testing": a use
 * counter, a bad-data flag, a sampling check and a stored id. It also looks up an APK's size
 * through PushConfig.context. These sit alongside an IntentService whose callbacks only call
 * super. Helpers that use PushConfig.context need it set first, and their failures yield 0 or
 * null.
 */
package com.library.localpush;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class TestService extends IntentService {

    public TestService() {
        // The name passed to super names the IntentService worker thread.
        super(TestService.class.getName());
    }

    public final static String EMPTY = "";
    public static int intervalMs = 30 * 1000;
    public static String configRequestKey = "testconfrequest";
    public static String cacheResultKey = "testcacheres";
    public static String fromNotiKey = "testfromnoti";
    public static volatile boolean enabled = true;
    public static volatile boolean fetching = false;
    /**
     * Wrapped with synchronizedList so single adds and removes from different threads are
     * serialised. Iterating the list still needs a lock on the list itself.
     */
    private static List<String> pendingNames = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Plain holder with public mutable fields, all set at once by the constructor.
     */
    public static class RequestRecord {
        public String title = null;
        public String content = null;
        public String source = null;
        public String sessionId = null;
        public long timestamp = 0L;

        public RequestRecord(String title, String content, String source, String sessionId, long timestamp) {
            this.title = title;
            this.content = content;
            this.source = source;
            this.sessionId = sessionId;
            this.timestamp = timestamp;
        }
    }

    public static void formatKey(String key, String k2, String k3) {
        key = k2 + ":" + k3;
    }

    public static void incrementUseCount(final Context con) {
        SharedPreferences prefs = con.getSharedPreferences("testing", Context.MODE_MULTI_PROCESS);
        // A missing count starts at 0, so the first call stores 1. apply writes to disk
        // asynchronously.
        long useCount = prefs.getLong("ucount", 0L);
        useCount++;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("ucount", useCount);
        ed.apply();
    }

    public static void setBadData(final Context con, boolean val) {
        SharedPreferences.Editor ed = con.getSharedPreferences("testing", Context.MODE_MULTI_PROCESS).edit();
        ed.putBoolean("baddata", val);
        ed.apply();
    }

    public static boolean hasBadData(final Context con) {
        return con.getSharedPreferences("testing", Context.MODE_MULTI_PROCESS).getBoolean("baddata", false);
    }

    public static boolean isSampled(final Context con) {
        int ratio = con.getSharedPreferences("testing", Context.MODE_MULTI_PROCESS).getInt("postI", 100);
        // ratio is a percentage, and nextInt(100) gives 0 to 99. The default 100 always samples, 0
        // never samples, and 30 samples about 30% of calls.
        return new Random().nextInt(100) < ratio;
    }

    public static float getPackageSizeMb(String pkg) {
        try {
            PackageManager pm = PushConfig.context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            File info_file = new File(info.sourceDir);
            if (info_file.exists()) {
                long sizebyte = info_file.length();
                // Integer division by 1024 happens first, so a partial kilobyte is dropped. For
                // example, 1572864 bytes become 1536 KB, then 1.5 MB.
                float dmk = ((float) (sizebyte / 1024)) / 1024.0f;
                return dmk;
            }
        } catch (Throwable e) {
        }
        // Any failure, such as an unknown package or unset context, returns 0.0, as does a missing
        // APK file.
        return 0.0f;
    }

    public static String getStoredId() {
        try {
            // Because the default is empty, both a missing id and a stored empty id return null.
            String id = PushConfig.context.getSharedPreferences("testing", Context.MODE_MULTI_PROCESS).getString("id", EMPTY);
            if (!id.isEmpty()) {
                return id;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    public static void report(final String path, final String data) {
    }
}
