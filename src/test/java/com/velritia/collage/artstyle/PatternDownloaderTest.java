/*
 * Downloads a pattern group from the temporary storage with PatternDownloader and checks that
 * BackgroundGridsManager registers it with loadable bitmaps, or registers nothing when the archive
 * is missing. Groups come from json_home_pattern_config.json, results collect in a list as
 * "success id" or "failure id", and storage.await runs the main looper until a result arrives.
 */
package com.velritia.collage.artstyle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.velritia.collage.App;
import com.velritia.collage.StorageFolder;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatternDownloaderTest {

    @Rule
    public StorageFolder storage = new StorageFolder(BackgroundGridsManager.class);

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

    /**
     * Index 0 gives group 501 and index 1 gives group 502, as the result strings below show.
     */
    private static PatternGroupInfo configGroup(int index) {
        return PatternGroupParser.parseGroups(
                AssetUtils.readAssetText(App.getAppContext(), "json_home_pattern_config.json")).get(index);
    }

    @Test
    public void aDownloadedGroupIsRegisteredAndItsImagesLoad() throws Exception {
        byte[] png;
        // A real PNG from the assets is used so the icon and image bitmaps can actually decode;
        // every zip entry holds these same bytes.
        try (InputStream in = App.getAppContext().getAssets().open("home_patterns/501.png")) {
            png = AssetUtils.readStreamToBytes(in);
        }
        // Entry names follow the item ids: one group icon, then an icon and a full image for each
        // of items 50101 and 50102.
        storage.serveZip("pattern/zips/501.zip", png, "501_icon.jpg", "50101_icon.png", "50101.png", "50102_icon.png", "50102.png");

        PatternDownloader.getInstance().downloadGroup(configGroup(0), listener);
        storage.await(() -> !results.isEmpty());

        assertEquals("[success 501]", results.toString());
        PatternGroupInfo group = BackgroundGridsManager.getInstance().findGroupById(501);
        assertEquals(EResType.NETWORK, group.getResType());
        assertNotNull(group.getIconBitmap());
        PatternInfo pattern = BackgroundGridsManager.getInstance().findBgInfoByName("dots_2");
        // assertSame checks the lookup by item name returns the very group object that was
        // registered.
        assertSame(group, BackgroundGridsManager.getInstance().findGroupByItemName("dots_2"));
        assertNotNull(pattern.getIconBitmap());
        assertNotNull(pattern.getImageBitmap());
    }

    @Test
    public void aMissingArchiveFailsAndRegistersNothing() throws Exception {
        PatternDownloader.getInstance().downloadGroup(configGroup(1), listener);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failure 502]", results.toString());
        // After the failure neither the group nor the item name stripes_1 may be registered.
        assertNull(BackgroundGridsManager.getInstance().findGroupById(502));
        assertNull(BackgroundGridsManager.getInstance().findBgInfoByName("stripes_1"));
    }
}
