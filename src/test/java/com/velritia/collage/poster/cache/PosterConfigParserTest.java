/*
 * Tests poster templates from two sources. PosterConfigParser.parseComposeInfo turns config JSON
 * and a resId into a TPhotoComposeInfo. PosterInfoLoader downloads a zipped poster, and the result
 * is then checked in PosterInfoManager. setUp nulls the manager's singleton by reflection and
 * points the firebase.storage.dir system property at a temporary folder; tearDown clears the
 * property. The download test writes a zip into that folder at the path given by zipUrl and polls
 * the main looper while the callbacks fill the results list.
 */
package com.velritia.collage.poster.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velritia.collage.App;
import com.velritia.collage.model.EResType;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.util.common.AssetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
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
public class PosterConfigParserTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Field instance = PosterInfoManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The 40101 download succeeds with its archive written under this directory at its zipUrl
        // path, posters/zips/40101.zip.
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
    }

    @After
    public void tearDown() {
        // The property is JVM-wide, so it is removed to keep later tests from seeing this test's
        // temporary folder.
        System.clearProperty("firebase.storage.dir");
    }

    @Test
    public void aBundledPosterConfigGivesItsMasksAndIcon() {
        // For id 2001 the bundled posters/2-1 config is parsed; the folder name posters/2-1 and
        // the ASSET type are expected to come from the id, just as 3002 gives posters/3-2 in the
        // next test.
        TPhotoComposeInfo poster = PosterConfigParser.parseComposeInfo(
                AssetUtils.readAssetText(App.getAppContext(), "posters/2-1/config.json"), 2001);

        assertEquals(2001, poster.resId);
        assertEquals(EResType.ASSET, poster.getResType());
        assertEquals("posters/2-1", poster.folderName);
        assertEquals(2, poster.imageCount);
        assertEquals(2, poster.photoMaskInfoArray.size());
        assertNotNull(poster.getIconBitmap());
    }

    @Test
    public void aConfigGivesItsPhotoMasksAndDecorations() {
        // Two photo masks, the second without a mask image or an inner frame, and two decorations:
        // an editable text with type 1 rotated by -5, and an image with no type.
        TPhotoComposeInfo poster = PosterConfigParser.parseComposeInfo("{\"width\":600,\"height\":800,"
                + "\"photoMaskInfoArray\":[{\"maskImagePath\":\"m1.png\","
                + "\"backgroundFrame\":{\"left\":0,\"top\":0,\"right\":600,\"bottom\":400},"
                + "\"innerFrame\":{\"left\":20,\"top\":20,\"right\":580,\"bottom\":380}},"
                + "{\"backgroundFrame\":{\"left\":0,\"top\":400,\"right\":600,\"bottom\":800}}],"
                + "\"decorateInfoArray\":[{\"type\":1,\"text\":\"Summer\",\"editable\":true,\"rotation\":-5,"
                + "\"frame\":{\"left\":50,\"top\":700,\"right\":550,\"bottom\":780}},"
                + "{\"imagePath\":\"sun.png\",\"frame\":{\"left\":500,\"top\":10,\"right\":590,\"bottom\":100}}]}", 3002);

        // imageCount is 2, one for each entry in photoMaskInfoArray.
        assertEquals(2, poster.imageCount);
        assertEquals(20f, poster.photoMaskInfoArray.get(0).innerFrame.left, 0f);
        assertEquals(400f, poster.photoMaskInfoArray.get(1).backgroundFrame.top, 0f);
        // Each mask carries the poster's folder, posters/3-2 for id 3002.
        assertEquals("posters/3-2", poster.photoMaskInfoArray.get(0).folderName);
        assertEquals(2, poster.decorateInfoArray.size());
        assertEquals(true, poster.decorateInfoArray.get(0).isText());
        assertEquals("Summer", poster.decorateInfoArray.get(0).text);
        assertEquals(-5f, poster.decorateInfoArray.get(0).rotation, 0f);
        assertFalse(poster.decorateInfoArray.get(1).isText());
        // The image decoration's frame runs from left 500 to right 590, so width() is 590 - 500 =
        // 90.
        assertEquals(90f, poster.decorateInfoArray.get(1).frame.width(), 0f);
    }

    @Test
    public void aDownloadedPosterIsStoredAndAMissingOneIsNot() throws Exception {
        byte[] png;
        try (InputStream in = App.getAppContext().getAssets().open("home_posters/40101.png")) {
            png = AssetUtils.readStreamToBytes(in);
        }
        File zip = new File(storage.getRoot(), "posters/zips/40101.zip");
        zip.getParentFile().mkdirs();
        // The zip holds the bundled posters/1-1 config plus an icon copied from a home_posters
        // asset, which lets the stored poster decode an icon bitmap.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("config.json"));
            out.write(AssetUtils.readAssetText(App.getAppContext(), "posters/1-1/config.json").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("icon.png"));
            out.write(png);
        }
        PosterInfoLoader.DownloadCallback callback = new PosterInfoLoader.DownloadCallback() {
            @Override
            public void onDownloadFailed(TPhotoComposeInfo downloadInfo) {
                results.add("failed " + downloadInfo.resId);
            }

            @Override
            public void onDownloadSucceeded(TPhotoComposeInfo downloadInfo) {
                results.add("succeeded " + downloadInfo.resId);
            }
        };
        TPhotoComposeInfo present = new TPhotoComposeInfo();
        present.resId = 40101;
        present.zipUrl = "posters/zips/40101.zip";
        TPhotoComposeInfo missing = new TPhotoComposeInfo();
        missing.resId = 40102;
        // No archive exists at this path, so the 40102 download must fail.
        missing.zipUrl = "posters/zips/40102.zip";

        // Both downloads start back to back, and the loop waits up to about five seconds until
        // both callbacks have fired.
        PosterInfoLoader.getInstance().download(present, callback);
        PosterInfoLoader.getInstance().download(missing, callback);
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // Only the count is asserted, so the order in which the two callbacks arrive does not
        // matter.
        assertEquals(2, results.size());
        TPhotoComposeInfo stored = PosterInfoManager.getInstance().findPosterById(40101);
        // A downloaded poster is marked NETWORK, unlike the ASSET type of the bundled one.
        assertEquals(EResType.NETWORK, stored.getResType());
        assertNotNull(stored.getIconBitmap());
        assertFalse(PosterInfoManager.getInstance().containsPoster(40102));
    }
}
