/*
 * A started service polls the pending push record in a loop on its own thread. When the record's
 * minutes reach zero or below, the loop shows it and clears it. Between passes it sleeps 10
 * minutes or 1 minute depending on how near the push is, so polling speeds up as the push
 * approaches. The loop runs while the running flag set in onCreate stays true. onDestroy clears
 * that flag after calling startBGService, which uses JobSchedulerHelper from API 26 instead of
 * starting this service again.
 */
package com.library.localpush;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

public class BGService extends Service {
    /**
     * volatile so the loop thread sees the false written by onDestroy on the main thread.
     */
    volatile boolean running = false;

    private void pushOnce() {
        String pushFile = getPushFilePath();
        final PushRecord record = PushStore.getRecord(getApplicationContext(), pushFile);
        if (record != null) {
            long minutes = record.minutes;
            // Sleep example: minutes 30 sleeps 10, minutes 10 or 5 sleeps 1, and minutes 0 or
            // below shows the notification at once and then sleeps 10.
            if (minutes > 10) {
                sleepMinutes(10);
            } else if (minutes >= 1) {
                sleepMinutes(1);
            } else {
                new NotificationMaker(getApplicationContext()).showNotification(record.icon, record.title, record.message, record.sound);
                PushStore.clearRecord(getApplicationContext());
                sleepMinutes(10);
            }
        } else {
            sleepMinutes(10);
        }
    }

    /**
     * Returns null when the external files directory is unavailable or does not exist, so callers
     * must handle a null path.
     */
    private String getStrategyFilePath() {
        File cachePath = getExternalFilesDir(null);
        String url = null;
        if (cachePath != null && cachePath.exists()) {
            url = cachePath.getAbsolutePath() + "/online_strategy.json";
        }
        return url;
    }

    private void sleepMinutes(int min) {
        try {
            // The argument is in minutes and the product is an int, so 10 minutes becomes 600000
            // ms.
            Thread.sleep(min * 60 * 1000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service asks to be restarted after being killed, with its last intent redelivered.
        // The command itself does no work because the polling loop is started in onCreate.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A Throwable from one pass is printed and the loop carries on. Only running
                // becoming false ends it.
                while (running) {
                    try {
                        pushOnce();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        BGService.startBGService(this);
        super.onDestroy();
        running = false;
    }

    /**
     * Every caller shown passes this relative path to PushStore.getRecord, so the service, the job
     * and the scheduler all read the same record.
     */
    public static String getPushFilePath() {
        return "localpush/localPush.json";
    }

    public static void startBGService(Context context) {
        try {
            Intent intent = new Intent(context, BGService.class);
            // From API 26 the job scheduler is used. The intent goes to startService only on older
            // versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                JobSchedulerHelper.scheduleJob(context);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            // Any Throwable from starting is printed and swallowed, so callers such as onDestroy
            // never see a failure.
            e.printStackTrace();
        }
    }
}
