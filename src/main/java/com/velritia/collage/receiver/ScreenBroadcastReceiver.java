/*
 * Logs each screen broadcast it receives. When the screen turns on and the device runs API 21 or
 * later, it also asks JobSchedulerHelper to schedule a job. Screen-off and user-present broadcasts
 * are only logged.
 */
package com.velritia.collage.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.library.localpush.JobSchedulerHelper;
import com.velritia.collage.util.DebugLog2;

public class ScreenBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog2.logMessage("广播Action = " + action);

        if(action.equals(Intent.ACTION_SCREEN_OFF)) {
            DebugLog2.logMessage("锁屏");
        } else if(action.equals(Intent.ACTION_SCREEN_ON)) {
            DebugLog2.logMessage("解锁");

            // JobScheduler exists only from API 21, so older devices skip the scheduling step and
            // only log the event.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobSchedulerHelper.scheduleJob(context);
            }

        } else if(action.equals(Intent.ACTION_USER_PRESENT)) {
            DebugLog2.logMessage("开屏");
        }
    }
}
