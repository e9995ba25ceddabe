/*
 * Posts a local reminder notification from a periodic background job. schedule cancels tagged work
 * and enqueues a unique periodic request that runs about every five hours after a five-minute
 * delay, only while a network is connected. Each run, doWork checks that local time lies between
 * 09:00 and 21:00 and, if so, reads the text from PushStore and posts it under a fixed id, so a
 * new reminder replaces the last; tapping it opens MainActivity with extras marking a local push.
 * cancelWork and cancelNotification remove the schedule and the visible notification.
 */
package com.velritia.collage.work;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.library.localpush.PushStore;
import com.vellaria.ad.util.DebugLog;
import com.velritia.collage.ui.main.MainActivity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class LocalPushWorker extends Worker {


    /**
     * Serves as both the notification channel id and the unique work name in schedule.
     */
    private static final String channelId = "Local_Push_Remind";
    private static final String workTag = "LocalPushWorker";
    /**
     * Shared by showNotification and cancelNotification, so each post replaces the previous one
     * and cancel removes it.
     */
    private static final int notificationId = 8;

    public LocalPushWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }


    public static void cancelNotification(Context context) {
        if (context == null) {
            return;
        }
        // The literal is the value of Context.NOTIFICATION_SERVICE.
        NotificationManager notificationManager = (NotificationManager)context.getSystemService("notification");
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
        }
    }

    public static void cancelWork(Context context) {

        // schedule adds this tag to its request, so this stops the periodic work.
        WorkManager.getInstance(context).cancelAllWorkByTag(workTag);
    }

    /**
     * Channels exist only from API 26; creating one again with the same id makes no duplicate, so
     * this runs before every post.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;

        NotificationChannel channel = new NotificationChannel(channelId, "Push", NotificationManager.IMPORTANCE_DEFAULT);

        channel.enableLights(false);
        channel.setLightColor(Color.GREEN);
        channel.setShowBadge(true);
        channel.enableVibration(true);
        channel.enableLights(false);
        // Hides this channel's notifications on the lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);


        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notiManager.createNotificationChannel(channel);
    }

    /**
     * Any exception is printed and sent to Crashlytics instead of failing the work.
     */
    private void showNotification(String desc) {
        try {
            Context context = getApplicationContext();

            //Create Channel
            createChannel(context);

            //Start Action
            Intent startIntent = new Intent(context, MainActivity.class);
            startIntent.putExtra("isFromNoti",true);
            startIntent.putExtra("LocalPush", true);
            // Brings an existing MainActivity to the top, clearing activities above it, and hands
            // it this intent instead of starting another instance.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // From API 31 a PendingIntent must declare mutability, so IMMUTABLE is added there;
            // UPDATE_CURRENT refreshes the extras of a matching intent with request code 0.
            PendingIntent okPendingIntent = PendingIntent.getActivity(context, 0, startIntent, Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

            builder.setSmallIcon(com.velritia.collagemaker.R.mipmap.ic_launcher)
                    .setContentTitle(context.getString(com.wang.avi.R.string.app_name))
                    .setContentText(desc)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(okPendingIntent); //设置点击intent

            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
            managerCompat.notify(notificationId, builder.build());

            DebugLog.logD("zzz generateNotification desc = " + desc);


        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }


    /**
     * Returns today's timestamp at the given hour, minute, second and millisecond zero in the
     * default time zone, e.g. 9 gives today at 09:00:00.000.
     */
    private long hourToMillis(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Both ends are inclusive: 21:00:00.000 counts, 21:00:00.001 does not.
     */
    private boolean isInPushHours() {

        long now = System.currentTimeMillis();

        long start = hourToMillis(9);

        long end = hourToMillis(21);

        return now >= start && now <= end;

    }

    public static void schedule(Context context) {
        try {
            //remove
            WorkManager.getInstance(context).cancelAllWorkByTag(workTag);

            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            // create new work
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(LocalPushWorker.class, 18000000L, TimeUnit.MILLISECONDS, 300000, TimeUnit.MILLISECONDS)
                    .setInitialDelay(300000, TimeUnit.MILLISECONDS)
                    .setConstraints(constraints)
                    .addTag(workTag)
                    .build();

            // KEEP leaves unfinished work under this unique name unchanged; scheduling failures
            // are only printed.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(channelId, ExistingPeriodicWorkPolicy.KEEP, request);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns success even outside the time window or when posting fails, so a run is never
     * retried and the period simply continues.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        if (isInPushHours()) {

            try {
                String pushText = PushStore.getPushText(getApplicationContext());

                showNotification(pushText);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }


        return ListenableWorker.Result.success();
    }
}
