/*
 * Exercises ZipUtils the way a downloaded resource package is handled: writeBytes saves raw bytes
 * to a .zip path, then unzip extracts it into a sibling folder. zipOf builds archives in memory,
 * and the second test feeds HTML instead of a zip to show that unzip throws IOException and leaves
 * the downloaded file in place.
 */
package com.velritia.collage.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes arguments in name, text pairs and needs an even count. For example ("a", "x", "b/c",
     * "y") makes two entries, the second inside a subfolder.
     */
    private static byte[] zipOf(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zos.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadedPackageIsWrittenAndExtractedIntoItsFolder() throws Exception {
        // the way the resource parsers do it: <root>/pattern_12.zip unpacked into <root>/pattern_12
        String root = tmp.getRoot().getAbsolutePath();
        File zip = new File(root, "pattern_12.zip");
        // The entry img/icon.txt checks that unzip creates nested folders under the target as well
        // as top-level files.
        assertTrue(ZipUtils.writeBytes(zipOf("config.json", "{\"id\":12}", "img/icon.txt", "icon"),
                zip.getAbsolutePath()));

        ZipUtils.unzip(zip, root + "/pattern_12");

        assertEquals("{\"id\":12}", new String(Files.readAllBytes(new File(root, "pattern_12/config.json").toPath()),
                StandardCharsets.UTF_8));
        assertEquals("icon", new String(Files.readAllBytes(new File(root, "pattern_12/img/icon.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void brokenPackageThrowsSoTheCallerKeepsTheZipAndReportsFailure() throws Exception {
        File zip = new File(tmp.getRoot(), "sticker_3.zip");
        assertTrue(ZipUtils.writeBytes("<html>not found</html>".getBytes(StandardCharsets.UTF_8),
                zip.getAbsolutePath()));

        try {
            ZipUtils.unzip(zip, new File(tmp.getRoot(), "sticker_3").getAbsolutePath());
            fail("a broken zip must throw");
        } catch (IOException expected) {
        }
        // The zip must survive the failed extraction so that the caller still holds the file when
        // it reports the failure.
        assertTrue(zip.exists());
    }
}
