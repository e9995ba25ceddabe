/*
 * Checks that a MediaAudioDecoder built on a path with no file stays unprepared. start then leaves
 * its renderer field null, and release still runs afterwards.
 */
package jp.co.cyberagent.android.gpuimage.player;

import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MediaAudioDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aMissingFileLeavesTheDecoderUnpreparedSoStartRunsNoWorker() throws Exception {
        // TemporaryFolder gives a fresh empty directory, so this path names no file.
        MediaAudioDecoder decoder = new MediaAudioDecoder(new File(folder.getRoot(), "missing.m4a").getPath());

        decoder.start();

        assertNull(decoder.renderer);
        decoder.release();
    }
}
