/*
 * Times SpeedController.preRender against a DecodeWorker clock whose DecodeControl does nothing.
 * It checks that a frame is held back by its media gap divided by the speed, with gaps above ten
 * seconds counted as five.
 */
package jp.co.cyberagent.android.gpuimage.player;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeedControllerTest {

    private static final DecodeWorker.DecodeControl IDLE = new DecodeWorker.DecodeControl() {
        @Override
        public void resume() {
        }

        @Override
        public void pause() {
        }

        @Override
        public void runDecode() {
        }

        @Override
        public void setPlaying(boolean playing) {
        }

        @Override
        public void release() {
        }
    };

    /**
     * Milliseconds the controller held back the frame at ptsUs, after a first frame at 0.
     */
    private static long heldBackMs(float speed, long ptsUs) throws Exception {
        DecodeWorker clock = new DecodeWorker(IDLE, null);
        clock.onDecodeStart();
        Thread.sleep(5);
        SpeedController controller = new SpeedController(clock);
        controller.setSpeed(speed);
        // This first frame at pts 0 is the reference that the next frame's gap is measured from.
        controller.preRender(0);
        long start = System.nanoTime();
        controller.preRender(ptsUs);
        return (System.nanoTime() - start) / 1000000L;
    }

    @Test
    public void aFrameWaitsForTheMediaGapDividedByTheSpeed() throws Exception {
        // 200000 µs is 200 ms of media, which at speed 2 gives about 100 ms. The 95–180 ms range
        // leaves room for sleep and scheduling slack.
        long ms = heldBackMs(2.0f, 200000);
        assertTrue("held back " + ms + " ms", ms >= 95 && ms < 180);
    }

    @Test
    public void gapsOverTenSecondsCountAsFive() throws Exception {
        // 20 s of media at speed 100: capped to 5 s, 50 ms; uncapped it would be 200 ms
        long ms = heldBackMs(100.0f, 20000000);
        assertTrue("held back " + ms + " ms", ms >= 45 && ms < 150);
    }
}
