package com.velritia.collage.artstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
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
public class PatternDownloaderTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final List<String> results = new ArrayList<>();

    private final PatternDownloader.PatternDownloadListener listener = new PatternDownloader.PatternDownloadListener() {
        @Override
        public void onSuccess3(PatternGroupInfo info) {
            results.add("success " + info.resId);
        }

        @Override
        public void onFailure3(PatternGroupInfo info) {
            results.add("failure " + info.resId);
        }

        @Override
        public void onProgress(float i) {
        }
    };

    @Before
    public void setUp() throws Exception {
        Field instance = BackgroundGridsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.storage.dir");
    }

    private static PatternGroupInfo configGroup(int index) {
        return PatternGroupParser.parseGroups(
                AssetUtils.readAssetText(App.getAppContext(), "json_home_pattern_config.json")).get(index);
    }

    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aDownloadedGroupIsRegisteredAndItsImagesLoad() throws Exception {
        byte[] png;
        try (InputStream in = App.getAppContext().getAssets().open("home_patterns/501.png")) {
            png = AssetUtils.readStreamToBytes(in);
        }
        File zip = new File(storage.getRoot(), "pattern/zips/501.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : new String[]{"501_icon.jpg", "50101_icon.png", "50101.png", "50102_icon.png", "50102.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(png);
            }
        }

        PatternDownloader.getInstance().downloadGroup(configGroup(0), listener);
        awaitResult();

        assertEquals("[success 501]", results.toString());
        PatternGroupInfo group = BackgroundGridsManager.getInstance().findGroupById(501);
        assertEquals(EResType.NETWORK, group.getResType());
        assertNotNull(group.getIconBitmap());
        PatternInfo pattern = BackgroundGridsManager.getInstance().findBgInfoByName("dots_2");
        assertSame(group, BackgroundGridsManager.getInstance().findGroupByItemName("dots_2"));
        assertNotNull(pattern.getIconBitmap());
        assertNotNull(pattern.getImageBitmap());
    }

    @Test
    public void aMissingArchiveFailsAndRegistersNothing() throws Exception {
        PatternDownloader.getInstance().downloadGroup(configGroup(1), listener);
        awaitResult();

        assertEquals("[failure 502]", results.toString());
        assertNull(BackgroundGridsManager.getInstance().findGroupById(502));
        assertNull(BackgroundGridsManager.getInstance().findBgInfoByName("stripes_1"));
    }
}
