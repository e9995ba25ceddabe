/*
 * Tests TextFontDownloadManager with the StorageFolder rule, under whose root the test can place
 * the object that an online font's URL names. A present object ends in onDownloadSuccess and a
 * font file in FontManager's font folder; a missing one ends in onDownloadFailed and no file. The
 * listener records each outcome as a string and ignores progress, and each test waits through
 * storage.await until a result arrives.
 */
package com.velritia.collage.ui.custom.text.helpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velritia.collage.StorageFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextFontDownloadManagerTest {

    @Rule
    public StorageFolder storage = new StorageFolder(FontManager.class);

    private final List<String> results = new ArrayList<>();

    /**
     * Records "success " or "failed " plus the file name, so one download leaves exactly one
     * entry.
     */
    private final TextFontDownloadManager.DownloadListener listener = new TextFontDownloadManager.DownloadListener() {
        @Override
        public void onDownloadSuccess(TextFontInfo fontInfo) {
            results.add("success " + fontInfo.fontFileName);
        }

        @Override
        public void onProgress(TextFontInfo fontInfo, float progress) {
        }

        @Override
        public void onDownloadFailed(TextFontInfo fontInfo) {
            results.add("failed " + fontInfo.fontFileName);
        }
    };

    private static TextFontInfo onlineFont(String fileName) {
        TextFontInfo font = new TextFontInfo();
        font.isOnlineFont = true;
        font.fontFileName = fileName;
        // The relative URL matches the path the first test writes under the storage root,
        // "fonts/zips/Comic.ttf" for Comic.ttf.
        font.fontUrl = "fonts/zips/" + fileName;
        font.displayName = fileName;
        return font;
    }

    @Test
    public void aDownloadedFontLandsInTheFontFolder() throws Exception {
        File object = new File(storage.getRoot(), "fonts/zips/Comic.ttf");
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), new byte[]{0, 1, 0, 0});
        TextFontInfo font = onlineFont("Comic.ttf");
        // Not yet downloaded here, so the later true result comes from this download.
        assertFalse(FontManager.getInstance().isFontDownloaded(font));

        TextFontDownloadManager.getInstance().downloadFont(font, listener);
        storage.await(() -> !results.isEmpty());

        assertEquals("[success Comic.ttf]", results.toString());
        assertTrue(FontManager.getInstance().isFontDownloaded(font));
        assertTrue(new File(FontManager.getInstance().getFontDir(), "Comic.ttf").isFile());
    }

    @Test
    public void aMissingFontFailsAndLeavesNoFile() throws Exception {
        TextFontInfo font = onlineFont("Missing.ttf");

        TextFontDownloadManager.getInstance().downloadFont(font, listener);
        storage.await(() -> !results.isEmpty());

        assertEquals("[failed Missing.ttf]", results.toString());
        assertFalse(FontManager.getInstance().isFontDownloaded(font));
        // A failed download leaves no partial file behind in the font folder.
        assertFalse(new File(FontManager.getInstance().getFontDir(), "Missing.ttf").exists());
    }
}
