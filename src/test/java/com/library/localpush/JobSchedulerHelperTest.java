/*
 * Tests local-push scheduling. Initialising the push store, or a screen-on broadcast, makes the
 * helper schedule a periodic job for BGJobService on any network. A stored push whose time has
 * passed is shown once and then dropped from the store. A push that brings its own title is posted
 * with that title on a channel that exists. Scheduling happens off the test thread, so the tests
 * poll the JobScheduler before asserting.
 */
package com.library.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velritia.collage.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class JobSchedulerHelperTest {

    /**
     * The application context, so these fields use the same job scheduler and notification manager
     * that the code under test reaches.
     */
    private final Context ctx = App.getAppContext();
    private final JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    private final NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The helper schedules from its own thread: wait for the job to appear. */
    private JobInfo awaitJob() throws InterruptedException {
        // Polls every 20 ms for up to five seconds and returns null if no job appeared, so
        // assertNotNull fails rather than the test hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (jobs.getPendingJob(JobSchedulerHelper.JOB_ID) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return jobs.getPendingJob(JobSchedulerHelper.JOB_ID);
    }

    private void screenOn() {
        // In these tests the screen-on broadcast sets the helper going, and idling the main looper
        // delivers it to the registered receivers.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedPushSchedulesTheJobService() throws Exception {
        // Initialising the store alone, with its bundled push, is enough to get the job scheduled.
        PushStore.init(ctx);

        JobInfo job = awaitJob();
        assertNotNull(job);
        assertEquals(BGJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // the bundled push is a day away: nothing shown yet
        assertEquals(0, shadowOf(notifications).size());
        // The stored record's minutes must exceed 1000, about 16.7 hours, which fits the bundled
        // push being a day off.
        assertTrue(PushStore.getRecord(ctx, BGService.getPushFilePath()).minutes > 1000);
    }

    @Test
    public void duePushIsShownOnceAndMarked() throws Exception {
        // Writes the push file by hand with a datetime already past and shown set to false, so the
        // next trigger finds it due.
        File file = new File(ctx.getFilesDir(), BGService.getPushFilePath());
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write("{\"message\":\"Come back\",\"datetime\":\"2020-01-01 08:00:00\",\"shown\":false}".getBytes("UTF-8"));
        }

        screenOn();
        assertNotNull(awaitJob());
        Notification shown = shadowOf(notifications).getNotification(12306);
        assertEquals("Come back", shown.extras.getString(Notification.EXTRA_TEXT));
        // The JSON has no title, so the notification carries the default title from PushConfig.
        assertEquals(PushConfig.title, shown.extras.getString(Notification.EXTRA_TITLE));
        // Once the push is shown the store returns no record for the file, so it cannot be shown
        // again.
        assertNull(PushStore.getRecord(ctx, BGService.getPushFilePath()));

        // Clearing the posted notifications and triggering again checks that the used push
        // produces no second notification.
        notifications.cancelAll();
        screenOn();
        // A fixed wait for the helper's thread, since no job is expected here that could be polled
        // for.
        Thread.sleep(300);
        assertEquals(0, shadowOf(notifications).size());
        // With nothing left to push, no job remains pending either.
        assertNull(jobs.getPendingJob(JobSchedulerHelper.JOB_ID));
    }

    @Test
    public void aPushWithItsOwnTitleIsPostedToTheChannelMadeForIt() throws Exception {
        File file = new File(ctx.getFilesDir(), BGService.getPushFilePath());
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write("{\"title\":\"New frames\",\"message\":\"Come back\",\"datetime\":\"2020-01-01 08:00:00\",\"shown\":false}".getBytes("UTF-8"));
        }

        screenOn();
        assertNotNull(awaitJob());
        Notification shown = shadowOf(notifications).getNotification(12306);
        assertEquals("New frames", shown.extras.getString(Notification.EXTRA_TITLE));
        // The channel the notification names must exist, because Android does not show a
        // notification posted to a missing channel.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
    }
}
