package jp.co.cyberagent.android.gpuimage.player;

import java.io.IOException;

/**
 * Runs a decoder's loop (DecodeControl.runDecode()) on a thread of its own and keeps the playback
 * clock the SpeedController paces frames against: milliseconds since the loop started, not
 * counting the time it spent paused.
 * <p>
 * The loop reports to the worker: onDecodeStart() when it starts, setPaused() around a pause and
 * onDecodeEnd() when it stops or reaches the end. The worker's own calls go the other way:
 * pauseDecoding(), resumeDecoding() and requestStop() ask the control to pause, resume or stop.
 * After the loop returns onStopped is run. Releasing the decoder (DecodeControl.release()) is left
 * to its owner, since it may free GL objects that only the GL thread can delete.
 */
public class DecodeWorker {

    /**
     * The decoder side: its loop and the requests the worker passes on.
     */
    public interface DecodeControl {
        void resume();

        void pause();

        void runDecode();

        void setPlaying(boolean playing);

        void release();
    }

    private final DecodeControl control;
    private final Runnable onStopped;
    private Thread thread;

    private final Object clockLock = new Object();
    private long startNanos = -1;
    private long pausedNanos;
    private long pauseStartNanos = -1;

    /**
     * @param control   the decoder to run
     * @param onStopped run on the worker thread once the loop has ended, or null
     * @throws IOException declared for decoders that open their source when the worker is made
     */
    public DecodeWorker(DecodeControl control, Runnable onStopped) throws IOException {
        this.control = control;
        this.onStopped = onStopped;
    }

    /**
     * Starts the loop on a new thread; a second call while it runs does nothing.
     */
    public synchronized void startDecoding() {
        if (thread != null && thread.isAlive()) {
            return;
        }
        thread = new Thread(() -> {
            try {
                control.setPlaying(true);
                control.runDecode();
            } finally {
                control.setPlaying(false);
                if (onStopped != null) {
                    onStopped.run();
                }
            }
        }, "DecodeWorker");
        thread.start();
    }

    public void pauseDecoding() {
        control.pause();
    }

    public void resumeDecoding() {
        control.resume();
    }

    /**
     * Asks the loop to end: the control has set its stop flag, the worker wakes the thread from
     * any frame-pacing sleep so it gets to see it.
     */
    public synchronized void requestStop() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * The loop paused (true) or went on (false); paused time is left out of the clock.
     */
    public void setPaused(boolean paused) {
        synchronized (clockLock) {
            long now = System.nanoTime();
            if (paused && pauseStartNanos == -1) {
                pauseStartNanos = now;
            } else if (!paused && pauseStartNanos != -1) {
                pausedNanos += now - pauseStartNanos;
                pauseStartNanos = -1;
            }
        }
    }

    /**
     * The loop started: the clock starts at 0.
     */
    public void onDecodeStart() {
        synchronized (clockLock) {
            startNanos = System.nanoTime();
            pausedNanos = 0;
            pauseStartNanos = -1;
        }
    }

    /**
     * The loop ended, by a stop request or at the end of the stream.
     */
    public void onDecodeEnd() {
        control.setPlaying(false);
    }

    /**
     * Milliseconds of playback since onDecodeStart(), paused time left out; 0 before it.
     */
    public long getCurrentTimeMs() {
        synchronized (clockLock) {
            if (startNanos == -1) {
                return 0;
            }
            long now = pauseStartNanos != -1 ? pauseStartNanos : System.nanoTime();
            return (now - startNanos - pausedNanos) / 1000000L;
        }
    }
}
