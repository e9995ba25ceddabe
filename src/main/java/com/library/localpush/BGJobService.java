/*
 * Runs each scheduled job on a background thread that reads the pending push record from
 * PushStore. If the record's minutes count is below a threshold, the thread shows the record
 * through NotificationMaker and clears it, so it is shown only once. onStartJob returns true
 * because the work continues on that thread. The thread then reports completion with jobFinished
 * and never asks for a reschedule.
 */
package com.library.localpush;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BGJobService extends JobService {
    private static final String TAG = "BGJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // showNotificationIfNeeded returns false when it shows the notification and true
                // otherwise, including after an error. The result is not passed on, since
                // jobFinished always gets false.
                boolean retry = showNotificationIfNeeded();
                new String("generateNotificationIfNeeded: " + retry);
                BGJobService.this.jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    private boolean showNotificationIfNeeded() {
        try {
            PushRecord record = PushStore.getRecord(getApplicationContext(), BGService.getPushFilePath());
            if (record != null) {
                long minutes = record.minutes;
                // Threshold example: a record with 12 minutes shows nothing on API 23 but shows on
                // API 24 and up. A record with 3 minutes shows on every version, because 3 is
                // below both 5 and 20.
                int min_minute = 5;
                // From API 24 the threshold widens to 20 minutes, in line with the 16-minute
                // period and 5-minute flex that JobSchedulerHelper uses on those versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    min_minute = 20;
                }
                new String("generateNotificationIfNeeded minutes = " + minutes);
                if (minutes < min_minute) {
                    com.velritia.collage.analytics.Analytics.logEvent("ShowLocalPush");
                    new NotificationMaker(getApplicationContext()).showNotification(record.icon, record.title, record.message, record.sound);
                    // Clearing after showing keeps the next job run from showing the same record
                    // again.
                    PushStore.clearRecord(getApplicationContext());
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is sent to Crashlytics and then falls through to the final return
            // true.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return true;
    }
}
