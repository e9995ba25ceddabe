/*
 * Replaces any earlier job that has the fixed id with a new periodic job that runs BGJobService.
 * First, on a background thread, it checks the pending push record. When there is no record,
 * nothing is scheduled, so the cancelled job stays gone. A record due within one minute is shown
 * and cleared at once, before the new job is scheduled.
 */
package com.library.localpush;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.concurrent.TimeUnit;

import com.velritia.collage.analytics.Analytics;

public class JobSchedulerHelper {
    private static final String TAG = "JobSchedulerTool";
    public static final int JOB_ID = 13146;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(final Context context) {
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // The cancel runs on the calling thread before the record is read. It matters most
            // when no record exists, since then no replacement job is scheduled.
            jobScheduler.cancel(JOB_ID);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PushRecord record = PushStore.getRecord(context, BGService.getPushFilePath());
                        if(record == null) {
                            return;
                        }
                        long minutes = record.minutes;
                        long period = 10 * 60 * 1000;
                        new String("generateNotificationIfNeeded minutes = " + minutes);
                        // Period example: minutes 30 keeps the ten-minute period, and minutes 10
                        // or 5 set one minute. Minutes 1 or below show the notification now and
                        // keep ten minutes.
                        if(minutes <= 10) {
                            if(minutes > 1) {
                                period = 60 * 1000;
                            } else {
                                new NotificationMaker(context).showNotification(record.icon, record.title, record.message, record.sound);
                                PushStore.clearRecord(context);
                                Analytics.logEvent("ShowLocalPush");
                            }
                        }

                        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID,
                                new ComponentName(context, BGJobService.class));
                        // From API 24 the 16-minute period with 5-minute flex is used whatever the
                        // record says, because the platform enforces a 15-minute minimum period
                        // there. The computed period applies only below API 24.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            builder.setPeriodic(TimeUnit.MINUTES.toMillis(16), TimeUnit.MINUTES.toMillis(5));
                        } else {
                            builder.setPeriodic(period);
                        }
                        // The job waits until some network connection of any type is available.
                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                        int result = jobScheduler.schedule(builder.build());
                        new String(" result = " + result);
                    } catch (Exception e) {
                        // Failures, including those from building or scheduling the job, are only
                        // printed.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
