package com.velritia.collage.segment.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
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
public class SegmentDownloadersTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (Class<?> manager : new Class<?>[]{SpriteInfoManager.class, DripManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.storage.dir");
    }

    private void serveZip(String objectPath, String... names) throws Exception {
        byte[] png;
        try (InputStream in = App.getAppContext().getAssets().open("neo/100401.png")) {
            png = AssetUtils.readStreamToBytes(in);
        }
        File zip = new File(storage.getRoot(), objectPath);
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(png);
            }
        }
    }

    private void awaitResult() throws InterruptedException {
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private final SpriteDownloader.DownloadCallback spriteCallback = new SpriteDownloader.DownloadCallback() {
        @Override
        public void onLoaded(SpriteInfo si) {
            results.add("loaded " + si.resId);
        }

        @Override
        public void onFailed(SpriteInfo si) {
            results.add("failed " + si.resId);
        }
    };

    private static SpriteInfo configSprite(int list, int index) {
        return SpriteFiles.parseSpriteListInfos(AssetUtils.readAssetText(App.getAppContext(), "json_neo_config.json"))
                .get(list).getListArray().get(index);
    }

    @Test
    public void aDownloadedSpriteIsKeptWithItsTwoImages() throws Exception {
        serveZip("neos/sprites/100401.zip", "1_a.png", "1_b.png");

        SpriteDownloader.getInstance().download(configSprite(0, 0), spriteCallback);
        awaitResult();

        assertEquals("[loaded 100401]", results.toString());
        SpriteInfo sprite = SpriteInfoManager.getInstance().findSprite(100401);
        assertEquals(EResType.NETWORK, sprite.getResType());
        assertNotNull(sprite.getFrontBitmap());
        assertNotNull(sprite.getBackBitmap());
    }

    @Test
    public void aMissingSpriteFailsAndIsNotKept() throws Exception {
        SpriteDownloader.getInstance().download(configSprite(1, 0), spriteCallback);
        awaitResult();

        assertEquals("[failed 100501]", results.toString());
        assertFalse(SpriteInfoManager.getInstance().containsSprite(100501));
    }

    @Test
    public void aDownloadedDripIsKeptAndAMissingOneIsNot() throws Exception {
        List<DripListInfo> lists = DripFiles.parseListInfos(AssetUtils.readAssetText(App.getAppContext(), "json_drip_config.json"));
        serveZip("neos/drips/100201.zip", "drip.webp");
        DripDownloader.DripCallback callback = new DripDownloader.DripCallback() {
            @Override
            public void onSuccess5(DripInfo dripInfo) {
                results.add("success " + dripInfo.resId);
            }

            @Override
            public void onFailure5(DripInfo dripInfo) {
                results.add("failure " + dripInfo.resId);
            }
        };

        DripDownloader.getInstance().loadDrip(lists.get(0).getListArray().get(0), callback);
        awaitResult();
        DripDownloader.getInstance().loadDrip(lists.get(1).getListArray().get(0), callback);
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("[success 100201, failure 100301]", results.toString());
        DripInfo drip = DripManager.getInstance().getDrip(100201);
        assertEquals(EResType.NETWORK, drip.getResType());
        assertNotNull(drip.getDripBitmap());
        assertFalse(DripManager.getInstance().hasDrip(100301));
    }
}
