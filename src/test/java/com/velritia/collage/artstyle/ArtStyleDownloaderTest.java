/*
 * Drives ArtStyleDownloader against the StorageFolder rule, which points storage at a temporary
 * folder and clears ArtStyleConfig's singleton before each test, so the styles always start
 * undownloaded. Each callback result is appended to a list as "success id" or "failure id", and
 * the test runs the main looper until that list is non-empty before asserting.
 */
package com.velritia.collage.artstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velritia.collage.StorageFolder;
import com.velritia.collage.model.ArtStyleInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtStyleDownloaderTest {

    @Rule
    public StorageFolder storage = new StorageFolder(ArtStyleConfig.class);

    private final List<String> results = new ArrayList<>();

    private final ArtStyleDownloader.ArtStyleCallback callback = new ArtStyleDownloader.ArtStyleCallback() {
        @Override
        public void onSuccess2(ArtStyleInfo styleInfo) {
            results.add("success " + styleInfo.resId);
        }

        @Override
        public void onFailure2(ArtStyleInfo styleInfo) {
            results.add("failure " + styleInfo.resId);
        }
    };

    @Test
    public void aDownloadedStyleHasItsModelWhereTheConfigLooks() throws Exception {
        // The zip has a single entry named like the style's model file, style601.bin, holding
        // three bytes, and is served under artstyles/ with the config's zip name.
        storage.serveZip("artstyles/style601.zip", new byte[]{1, 2, 3}, "style601.bin");
        ArtStyleInfo style = ArtStyleConfig.getInstance().getStyleInfos().get(0);
        assertFalse(ArtStyleConfig.getInstance().isDownloaded(style));

        ArtStyleDownloader.getInstance().downloadArtStyle(style, callback);
        // await gives up without failing after about five seconds; an empty list then fails the
        // equals check below instead of hanging.
        storage.await(() -> !results.isEmpty());

        assertEquals("[success 601]", results.toString());
        assertTrue(ArtStyleConfig.getInstance().isDownloaded(style));
        assertTrue(new File(style.getRealModelPath()).isFile());
    }

    @Test
    public void aMissingArchiveFailsAndLeavesTheStyleUndownloaded() throws Exception {
        // Nothing is served for the second style, so its download can only fail.
        ArtStyleInfo style = ArtStyleConfig.getInstance().getStyleInfos().get(1);

        ArtStyleDownloader.getInstance().downloadArtStyle(style, callback);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failure 602]", results.toString());
        assertFalse(ArtStyleConfig.getInstance().isDownloaded(style));
    }
}
