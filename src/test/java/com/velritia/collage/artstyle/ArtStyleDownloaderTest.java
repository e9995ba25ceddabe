package com.velritia.collage.artstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velritia.collage.model.ArtStyleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtStyleDownloaderTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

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

    @Before
    public void setUp() throws Exception {
        Field instance = ArtStyleConfig.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.storage.dir");
    }

    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aDownloadedStyleHasItsModelWhereTheConfigLooks() throws Exception {
        File zip = new File(storage.getRoot(), "artstyles/style601.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("style601.bin"));
            out.write(new byte[]{1, 2, 3});
        }
        ArtStyleInfo style = ArtStyleConfig.getInstance().getStyleInfos().get(0);
        assertFalse(ArtStyleConfig.getInstance().isDownloaded(style));

        ArtStyleDownloader.getInstance().downloadArtStyle(style, callback);
        awaitResult();

        assertEquals("[success 601]", results.toString());
        assertTrue(ArtStyleConfig.getInstance().isDownloaded(style));
        assertTrue(new File(style.getRealModelPath()).isFile());
    }

    @Test
    public void aMissingArchiveFailsAndLeavesTheStyleUndownloaded() throws Exception {
        ArtStyleInfo style = ArtStyleConfig.getInstance().getStyleInfos().get(1);

        ArtStyleDownloader.getInstance().downloadArtStyle(style, callback);
        awaitResult();

        assertEquals("[failure 602]", results.toString());
        assertFalse(ArtStyleConfig.getInstance().isDownloaded(style));
    }
}
