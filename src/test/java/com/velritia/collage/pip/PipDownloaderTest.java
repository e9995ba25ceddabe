/*
 * Tests PipDownloader end to end against a local folder of archives. Each test passes an entry
 * from the bundled pip_res.json to downloadPipResource and waits until the callback has recorded a
 * result. The StorageFolder rule, built for PipResourceManager, gives the root under which the
 * test places pip/zips archives, and also provides the await helper. Results collect as "success
 * id" or "failed id" strings, so one assertion checks both their count and their outcome.
 * Afterwards PipResourceManager's catalogue shows whether the frame was added.
 */
package com.velritia.collage.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.velritia.collage.App;
import com.velritia.collage.StorageFolder;
import com.velritia.collage.model.EResType;
import com.velritia.collage.model.GsonImplHelp;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PipDownloaderTest {

    @Rule
    public StorageFolder storage = new StorageFolder(PipResourceManager.class);

    /**
     * Filled by the callback; tests read it only after await has seen it become non-empty.
     */
    private final List<String> results = new ArrayList<>();

    private final PipDownloader.DownloadCallback callback = new PipDownloader.DownloadCallback() {
        @Override
        public void onDownloadSuccess(PIPResInfo info) {
            results.add("success " + info.resId);
        }

        @Override
        public void onDownloadFailed(PIPResInfo info) {
            results.add("failed " + info.resId);
        }
    };

    /**
     * Parses the whole bundled pip_res.json on each call and returns the entry at index; the
     * assertions show that index 1 is frame 7002 and index 2 is frame 7003.
     */
    private static PIPResInfo configFrame(int index) {
        return GsonImplHelp.get().toList(AssetUtils.readAssetText(App.getAppContext(), "pip_res.json"), PIPResInfo.class).get(index);
    }

    @Test
    public void aDownloadedFrameIsListedFirstWithItsImagesAndWindow() throws Exception {
        byte[] png;
        try (InputStream in = App.getAppContext().getAssets().open("pip_online/7001.png")) {
            png = AssetUtils.readStreamToBytes(in);
        }
        // The archive for frame 7002 is written to pip/zips/7002.zip under the storage root, and
        // the download then succeeds.
        File zip = new File(storage.getRoot(), "pip/zips/7002.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("config.json"));
            // The config names the icon, mask and foreground files and a window with left 10, top
            // 20, width 100 and height 50; each of the three image entries reuses the PNG bytes of
            // the bundled 7001 asset.
            out.write(("{\"icon\":\"icon.png\",\"mask\":\"mask.png\","
                    + "\"frame\":{\"left\":10,\"top\":20,\"width\":100,\"height\":50,\"url\":\"fg.png\"}}").getBytes(StandardCharsets.UTF_8));
            for (String name : new String[]{"icon.png", "mask.png", "fg.png"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(png);
            }
        }

        PipDownloader.getInstance().downloadPipResource(configFrame(1), callback);
        // Blocks until a callback has fired; without it, the assertions would run before the
        // background download ends.
        storage.await(() -> !results.isEmpty());

        assertEquals("[success 7002]", results.toString());
        // The fresh download is expected at position 0 of the catalogue.
        PIPResInfo frame = PipResourceManager.getInstance().getInfoAt(0);
        assertEquals(7002, frame.resId);
        assertEquals(EResType.NETWORK, frame.getResType());
        assertTrue(frame.isVip);
        // The window becomes a Rect from left/top/width/height: right = 10 + 100 = 110 and bottom
        // = 20 + 50 = 70.
        assertEquals(new Rect(10, 20, 110, 70), frame.getMaskFrame());
        assertNotNull(frame.getIconBitmap());
        assertNotNull(frame.getFgBitmap());
        // Extracted files land in a pip_7002 folder under the manager's storage path.
        assertEquals(new File(PipResourceManager.getInstance().getStorage().getPath(), "pip_7002/icon.png").getPath(), frame.getIconPath());
    }

    @Test
    public void aMissingArchiveFailsAndListsNothing() throws Exception {
        // No archive is written for 7003, so the download must fail and leave nothing findable
        // under that id.
        PipDownloader.getInstance().downloadPipResource(configFrame(2), callback);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failed 7003]", results.toString());
        assertNull(PipResourceManager.getInstance().findByResId(7003));
    }
}
