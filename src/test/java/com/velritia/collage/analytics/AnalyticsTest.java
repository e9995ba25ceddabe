/*
 * Checks that one Analytics.logEvent call with two name and value pairs reaches Firebase Analytics
 * as a single event, by reading what Robolectric's ShadowLog captured under the FirebaseAnalytics
 * tag.
 */
package com.velritia.collage.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void bothParamPairsReachFirebaseInOneEvent() {
        Analytics.logEvent("downloadTFLite", "isSuccess", "Failure", "failureTfliteSize", "12MB");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Exactly one log line means both pairs went into one event, not one event per pair.
        assertEquals(1, logs.size());
        String msg = logs.get(0).msg;
        assertTrue(msg, msg.startsWith("logEvent downloadTFLite "));
        assertTrue(msg, msg.contains("isSuccess=Failure"));
        assertTrue(msg, msg.contains("failureTfliteSize=12MB"));
    }
}
