/*
 * Checks the local reminder work. The app's start leaves a unique work named Local_Push_Remind
 * enqueued. Running LocalPushWorker.doWork directly posts the reminder at noon local time and
 * nothing at 3 a.m., and it returns success in both cases. localHourNow shifts the default time
 * zone to give the hour a test needs, and the after-hook restores the zone.
 */
package com.velritia.collage.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.velritia.collage.App;
import com.velritia.collage.ui.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LocalPushWorkerTest {

    private final Context ctx = App.getAppContext();
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    /** Moves the device clock's zone so that the local time now is at the given hour. */
    private static void localHourNow(int hour) {
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Brings hour − utcHour into 0..23. At 20:00 UTC with hour 12, (12 − 20) % 24 is −8,
        // adding 24 gives 16 and % 24 keeps 16, so the zone is GMT+16:00 and the local time is
        // 12:00.
        int offset = ((hour - utcHour) % 24 + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", offset)));
    }

    private ListenableWorker.Result runWorker() {
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        return new LocalPushWorker(ctx, params).doWork();
    }

    private Notification reminder() {
        // getNotification returns null when nothing was posted under id 8, which the outside-hours
        // test relies on.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8);
    }

    @Test
    public void theAppsStartEnqueuesTheReminderWork() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("Local_Push_Remind").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void postsTheReminderInsidePushHours() {
        localHourNow(12);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        Notification n = reminder();
        assertEquals("Your photos are waiting: make a collage today!", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Local_Push_Remind", n.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void postsNothingOutsidePushHours() {
        localHourNow(3);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertNull(reminder());
    }
}
