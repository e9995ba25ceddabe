/*
 * Checks that PushRequestHandler refuses a bundle carrying a "materials3" string when no native
 * validator is present, and that it schedules no push job.
 */
package com.library.localpush;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;

import com.velritia.collage.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRequestHandlerTest {

    @Test
    public void withoutTheNativeValidatorAPushRequestStartsNothing() {
        Context ctx = App.getAppContext();
        Bundle bundle = new Bundle();
        bundle.putString("materials3", "{}");

        // The false result marks the request as refused, and the check below confirms that no job
        // was scheduled for it.
        assertFalse(new PushRequestHandler().handle(ctx, bundle));
        JobScheduler jobs = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNull(jobs.getPendingJob(JobSchedulerHelper.JOB_ID));
    }
}
