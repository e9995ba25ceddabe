/*
 * Holds back each decoded buffer until the worker's clock reaches the time its timestamp calls
 * for, scaled by speed. The first preRender call only records the clock reading and the timestamp
 * as a pair. Each later call advances that pair by the gap since the previous frame and sleeps
 * until the clock catches up. loopReset makes the next call rebase on the new timestamp.
 */
package jp.co.cyberagent.android.gpuimage.player;

import jp.co.cyberagent.android.gpuimage.n.r.GPUMovieDecoder;

/**
 * Paces decoded frames against the worker's clock by sleeping inside preRender(pts). All times
 * here are in microseconds.
 */
public class SpeedController implements GPUMovieDecoder.FrameCallback {
    private static final String TAG = "Speed Controller TAG";
    private static final boolean DEBUG = true;
    public boolean enabled = true;
    private long targetTimeUs;
    private long baseTimeUs;
    private long frameIntervalUs;
    private static final long MICROS_PER_SECOND = 1000000L;
    private DecodeWorker timeSource;
    private boolean resetRequested;
    private TimeListener listener;
    private enum SpeedType {
        speed_type_max,
        speed_type_control;
    }
    private SpeedType speedType = SpeedType.speed_type_control;
    private float speed = 1;
    public interface TimeListener {
        public void onTick(long tick);
    }
    public SpeedController(DecodeWorker source) {
        timeSource = source;
    }

    @Override
    public void loopReset() {
        resetRequested = true;
    }

    @Override
    public void preRender(long ptsUs) {
        if (targetTimeUs != 0) {
            long desiredUs;
            if (resetRequested) {
                // After a seek or loop, the base is set one 1/25 s frame before the new timestamp,
                // so that frame waits 40000 us past the previous target rather than a gap measured
                // across the jump.
                baseTimeUs = ptsUs - (MICROS_PER_SECOND / 25);
                resetRequested = false;
            }
            long offsetUs = 0;
            // With a frame rate set, every frame advances by the fixed interval and its timestamp
            // is ignored; 25 fps gives 40000 us.
            if (frameIntervalUs != 0) {
                offsetUs = frameIntervalUs;
            } else {
                offsetUs = ptsUs - baseTimeUs;
            }
            // A backward gap counts as zero and a jump over 10 s counts as 5 s, which caps the
            // pause one timestamp jump can cause.
            if (offsetUs < 0) {
                offsetUs = 0;
            } else if (offsetUs > 10000000) {
                if (DEBUG) {
                    String msg = "Inter-frame pause was " + (offsetUs / MICROS_PER_SECOND)
                            + "sec, capping at 5 sec";
                }
                offsetUs = 5000000;
            }
            // Example: target 1000000, gap 40000 and speed 2 give a desired time of 1020000 us.
            desiredUs = targetTimeUs + (long) (offsetUs / speed);

            // Wait until the clock is within 100us of the frame's target time.
            long nowUs = timeSource.getCurrentTimeMs() * 1000;
            long sleepTimeUs = desiredUs - nowUs;

            while (sleepTimeUs > 100) {
                // Sleeps in slices of at most 0.5 s and reads the clock again each time; in max
                // mode no sleep happens, and the loop keeps reading the clock until it is within
                // 100 us.
                if (sleepTimeUs > 500000) { // 0.5s
                    sleepTimeUs = 500000;
                }
                if ((speedType == SpeedType.speed_type_control)) {
                    try {
                        // Splits microseconds into milliseconds and nanoseconds: 1500 us sleeps 1
                        // ms plus 500000 ns.
                        Thread.sleep(sleepTimeUs / 1000, (int) (sleepTimeUs % 1000) * 1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                nowUs = timeSource.getCurrentTimeMs() * 1000;
                sleepTimeUs = desiredUs - nowUs;
            }
            // Both values advance from their previous values, not from the actual wake time, so
            // oversleeping on one frame shortens the next wait.
            targetTimeUs += (long) (offsetUs / speed);
            baseTimeUs += offsetUs;
        } else {
            targetTimeUs = timeSource.getCurrentTimeMs() * 1000;
            baseTimeUs = ptsUs;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setFrameRate(final int frameRate) {
        frameIntervalUs = frameRate == 0 ? 0 : MICROS_PER_SECOND / frameRate;
    }

    public void setMaxSpeed() {
        speedType = SpeedType.speed_type_max;
        speed = 1.0f;
    }

    public void setSpeed(float speed) {
        speedType = SpeedType.speed_type_control;
        this.speed = speed;
    }

    @Override
    public void postRender() {
    }
}
