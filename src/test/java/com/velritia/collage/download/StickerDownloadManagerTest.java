/*
 * Downloads sticker groups from the temporary storage with StickerDownloadManager's
 * CategoryDownloader and checks what StickerManager then holds. Groups come from
 * json_home_sticker_config.json; each sticker needs an icon and a src object under stickers/,
 * served as copies of one bundled PNG. onFinish records the success flag and group id, and
 * storage.await runs the main looper until that arrives.
 */
package com.velritia.collage.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.velritia.collage.App;
import com.velritia.collage.StorageFolder;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerDownloadManagerTest {

    @Rule
    public StorageFolder storage = new StorageFolder(StickerManager.class);

    private final List<String> results = new ArrayList<>();

    private final StickerDownloadManager.CategoryDownloader.ProgressListener listener =
            new StickerDownloadManager.CategoryDownloader.ProgressListener() {
                @Override
                public void onProgress(StickerInfo info, float percentage) {
                }

                @Override
                public void onStart(int groupId) {
                }

                @Override
                public void onFinish(boolean success, int groupId) {
                    // Only the final call is recorded, as "true 301" or "false 302", so one entry
                    // means one finished download.
                    results.add(success + " " + groupId);
                }
            };

    /**
     * Index 0 gives group 301 and index 1 gives group 302, as the recorded results show.
     */
    private static StickerCategoryInfo configGroup(int index) {
        return StickerParser.parseCategories(
                AssetUtils.readAssetText(App.getAppContext(), "json_home_sticker_config.json")).get(index);
    }

    /**
     * Writes the bundled PNG to objectPath under the storage root, creating parent folders, so
     * every served sticker decodes as a real image.
     */
    private void serve(String objectPath) throws Exception {
        File file = new File(storage.getRoot(), objectPath);
        file.getParentFile().mkdirs();
        try (InputStream in = App.getAppContext().getAssets().open("home_stickers/30101.png")) {
            Files.write(file.toPath(), AssetUtils.readStreamToBytes(in));
        }
    }

    @Test
    public void aDownloadedGroupsStickersAreKeptAndFoundLocally() throws Exception {
        // Both stickers of the first group get an icon and a src object, at the paths the parser
        // test shows in the config.
        for (String id : new String[]{"30101", "30102"}) {
            serve("stickers/" + id + "_icon.png");
            serve("stickers/" + id + "_src.png");
        }

        StickerDownloadManager.CategoryDownloader.getInstance().downloadCategory(configGroup(0), listener);
        storage.await(() -> !results.isEmpty());

        assertEquals("[true 301]", results.toString());
        StickerInfo sticker = StickerManager.getInstance().findStickerById(30102);
        assertEquals(EResType.NETWORK, sticker.getResType());
        assertNotNull(sticker.getIconBitmap());
        // After download src points at the local copy: the storage path, a sticker_res_ folder
        // named by the resId, then src.png, for example sticker_res_30102/src.png.
        assertEquals(new File(StickerManager.getInstance().getStorage().getPath(), "sticker_res_30102/src.png").getPath(), sticker.src);
    }

    @Test
    public void aGroupWithMissingImagesFailsAndKeepsNothing() throws Exception {
        // Only the first sticker's icon is served; its src and all of sticker 30202's files are
        // missing, so the group must fail.
        serve("stickers/30201_icon.png");

        StickerDownloadManager.CategoryDownloader.getInstance().downloadCategory(configGroup(1), listener);
        storage.await(() -> !results.isEmpty());

        assertEquals("[false 302]", results.toString());
        // Neither sticker is kept, including 30201 whose icon was served.
        assertFalse(StickerManager.getInstance().containsSticker(30201));
        assertFalse(StickerManager.getInstance().containsSticker(30202));
    }
}
