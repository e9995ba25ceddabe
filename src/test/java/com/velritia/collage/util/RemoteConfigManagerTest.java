/*
 * Drives the remote-config path from a local values file. serveValues writes JSON to a temporary
 * file and points the remoteconfig.file system property at it, which the fetches below are
 * expected to read. Results are delivered on the main looper, so the tests idle it before
 * asserting. The after-hook clears the property and resets the shared helper's two flags.
 */
package com.velritia.collage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velritia.collage.config.PromoteConfigHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearValuesFile() {
        System.clearProperty("remoteconfig.file");
        // the config singleton outlives a test: later tests expect its start values
        PromoteConfigHelper.getInstance().rewardAdOpen = true;
        PromoteConfigHelper.getInstance().promoteEnabled = true;
    }

    /**
     * Each call writes a new temporary file and repoints the property to it, and the folder rule
     * deletes the files after the test.
     */
    private void serveValues(String json) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remoteconfig.file", file.getPath());
    }

    @Test
    public void theCodesDefaultHoldsUntilAFetchedValueReplacesIt() throws Exception {
        PromoteConfigHelper promote = PromoteConfigHelper.getInstance();
        promote.refreshRewardAdFlag();
        assertTrue(promote.rewardAdOpen);

        serveValues("{\"open_rewardAd\": false, \"rate_alert_config_collage\": \"0\"}");
        promote.fetchRateAlertConfig();
        // The fetch results are handled on the main looper, so the flags are only checked after
        // idling it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(promote.promoteEnabled);
        promote.refreshRewardAdFlag();
        assertFalse(promote.rewardAdOpen);
    }

    @Test
    public void aFailedFetchOrAMissingKeyIsReportedAsNoSuccess() throws Exception {
        List<RemoteConfigManager.RemoteConfigResult> results = new ArrayList<>();
        // This first fetch runs before any values file is set and is expected to fail. The second
        // asks for a key the served JSON lacks. The third finds the array, which comes back as
        // compact JSON text without the spaces of the source.
        RemoteConfigManager.getInstance().fetchConfig("json_banner_new", r -> results.add(r));
        serveValues("{\"json_font_config\": [{\"name\": \"a\"}]}");
        RemoteConfigManager.getInstance().fetchConfig("json_banner_new", r -> results.add(r));
        RemoteConfigManager.getInstance().fetchConfig("json_font_config", r -> results.add(r));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, results.size());
        assertFalse(results.get(0).success);
        assertFalse(results.get(1).success);
        assertTrue(results.get(2).success);
        assertEquals("[{\"name\":\"a\"}]", results.get(2).value);
    }
}
