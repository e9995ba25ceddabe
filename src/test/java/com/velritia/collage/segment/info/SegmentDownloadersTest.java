/*
 * Drives the sprite and drip downloaders against zips served by a StorageFolder rule, and checks
 * what their managers keep afterwards. Each download reports through a callback that appends
 * "loaded", "failed", "success" or "failure" with the resource id to a shared list. The test waits
 * on that list through storage.await before it asserts. A successful download must leave the item
 * in its manager with the NETWORK type and decoded bitmaps. A missing object, or a file that is
 * not a zip, must report a failure and leave nothing stored.
 */
package com.velritia.collage.segment.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.velritia.collage.App;
import com.velritia.collage.StorageFolder;
import com.velritia.collage.model.EResType;
import com.velritia.collage.util.common.AssetUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SegmentDownloadersTest {

    /**
     * Serves objects from a temporary root at the paths the configs name, and offers await for the
     * callbacks, which arrive asynchronously.
     */
    @Rule
    public StorageFolder storage = new StorageFolder(SpriteInfoManager.class, DripManager.class);

    /**
     * Log shared by every callback in a test; the assertions compare its toString, so the order of
     * entries matters.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Hands the storage rule the bytes of one PNG asset and the entry names, to be served as a zip
     * at objectPath.
     */
    private void serveZip(String objectPath, String... names) throws Exception {
        try (InputStream in = App.getAppContext().getAssets().open("neo/100401.png")) {
            storage.serveZip(objectPath, AssetUtils.readStreamToBytes(in), names);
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

    /**
     * Parses the neo config afresh and returns item index of list list; the assertions show that
     * (0, 0) is sprite 100401 and (1, 0) is 100501.
     */
    private static SpriteInfo configSprite(int list, int index) {
        return SpriteFiles.parseSpriteListInfos(AssetUtils.readAssetText(App.getAppContext(), "json_neo_config.json"))
                .get(list).getListArray().get(index);
    }

    @Test
    public void aDownloadedSpriteIsKeptWithItsTwoImages() throws Exception {
        serveZip("neos/sprites/100401.zip", "1_a.png", "1_b.png");

        SpriteDownloader.getInstance().download(configSprite(0, 0), spriteCallback);
        // The download completes asynchronously, so the test waits for the first log entry before
        // asserting.
        storage.await(() -> !results.isEmpty());

        assertEquals("[loaded 100401]", results.toString());
        SpriteInfo sprite = SpriteInfoManager.getInstance().findSprite(100401);
        assertEquals(EResType.NETWORK, sprite.getResType());
        assertNotNull(sprite.getFrontBitmap());
        assertNotNull(sprite.getBackBitmap());
    }

    @Test
    public void aMissingSpriteFailsAndIsNotKept() throws Exception {
        SpriteDownloader.getInstance().download(configSprite(1, 0), spriteCallback);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failed 100501]", results.toString());
        assertFalse(SpriteInfoManager.getInstance().containsSprite(100501));
    }

    @Test
    public void aDownloadedSpriteThatDoesNotUnpackFailsAndIsNotKept() throws Exception {
        // Writes plain text where the first sprite's zip is served from, so the download finds an
        // object but cannot unpack it.
        File notAZip = new File(storage.getRoot(), "neos/sprites/100401.zip");
        notAZip.getParentFile().mkdirs();
        Files.write(notAZip.toPath(), "not a zip".getBytes(StandardCharsets.US_ASCII));

        SpriteDownloader.getInstance().download(configSprite(0, 0), spriteCallback);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failed 100401]", results.toString());
        assertFalse(SpriteInfoManager.getInstance().containsSprite(100401));
    }

    @Test
    public void aDownloadedDripIsKeptAndAMissingOneIsNot() throws Exception {
        List<DripListInfo> lists = DripFiles.parseListInfos(AssetUtils.readAssetText(App.getAppContext(), "json_drip_config.json"));
        // Only the first drip's zip is served; the first item of the second list, 100301, has no
        // object.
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
        storage.await(() -> !results.isEmpty());
        // Started only after the first download has reported, which fixes the log order as the
        // success followed by the failure.
        DripDownloader.getInstance().loadDrip(lists.get(1).getListArray().get(0), callback);
        storage.await(() -> results.size() >= 2);

        assertEquals("[success 100201, failure 100301]", results.toString());
        DripInfo drip = DripManager.getInstance().getDrip(100201);
        assertEquals(EResType.NETWORK, drip.getResType());
        assertNotNull(drip.getDripBitmap());
        assertFalse(DripManager.getInstance().hasDrip(100301));
    }
}
