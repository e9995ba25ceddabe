package jp.co.cyberagent.android.gpuimage.n.r;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoderTest {

    @Test
    public void aSeekWaitingForTheLoopReturnsWhenTheLoopEndsInstead() throws Exception {
        VideoDecoder decoder = new VideoDecoder();
        // The worker marks the loop as playing when it starts it.
        decoder.setPlaying(true);
        Thread seek = new Thread(() -> {
            try {
                decoder.seekTo(1000, true);
            } catch (InterruptedException ignored) {
            }
        });
        seek.start();
        while (seek.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }

        // The loop reaches the end of the clip without parking, and the worker marks it stopped.
        decoder.setPlaying(false);
        seek.join(5000);
        boolean stillWaiting = seek.isAlive();
        seek.interrupt();
        assertFalse(stillWaiting);
    }
}
