/*
 * Drives one VideoDecoder for a single media path and relays its playback callbacks to the
 * receivers held by ReceiverRegistry, tagging each with the name given to prepare(). prepare()
 * must run first: it creates the decoder, registers this object as its listener, starts it and
 * calls requestPause(), and only a playable file sets ready. Decoder frame timestamps arrive in
 * microseconds and pass through toPlaybackTime before reaching receivers, while startOffset and
 * duration are kept in milliseconds. Reaching the end, whether the decoder reports it or a frame's
 * timestamp shows it, sends onEnd to receivers and releases the decoder, which resets ready,
 * firstFrame and lastTime.
 */
package jp.co.cyberagent.android.gpuimage.player;

import android.content.Context;

import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.media.recorder.GlRecorder;
import jp.co.cyberagent.android.gpuimage.n.r.FrameReceiver;
import jp.co.cyberagent.android.gpuimage.n.r.VideoDecoder;
import jp.co.cyberagent.android.gpuimage.n.r.ReceiverRegistry;

/**
 * Bridges VideoDecoder's callbacks to the registered receivers, mapping decoder timestamps to
 * playback time.
 */
public class DecoderWrapper extends ReceiverRegistry implements VideoDecoder.PlaybackListener {
    private static final String TAG = "g";
    private float volume;
    private VideoDecoder player;
    private String path;
    private Context context;
    private boolean ready = false;
    /**
     * Highest frame timestamp delivered so far, in microseconds; onFrame drops any older frame,
     * and releasePlayer zeroes it so that a decoder prepared again and starting from zero is not
     * dropped.
     */
    private long lastTime = 0;
    private long timeOffset;

    private long startOffset;
    private long duration;
    private boolean firstFrame = true;
    private float playbackRate = 1;
    private String name;

    private void notifyReceiversStart() {
        if (receivers != null) {
            for (int i = 0; i < receivers.size(); i++) {
                receivers.get(i).onStart(name);
            }
        }
    }

    /**
     * Maps a decoder timestamp in microseconds to playback time: subtract the start offset
     * (milliseconds, so times 1000), divide by the rate, then add timeOffset. For example, time
     * 3000000, startOffset 1000, rate 2 and timeOffset 0 give (3000000 - 1000000) / 2 = 1000000.
     */
    private long toPlaybackTime(long time) {
        return (long) ((time - startOffset * 1000) / playbackRate) + timeOffset;
    }

    public void awaitSeek(long trackStart, long trackDuration, boolean active) throws InterruptedException {

    }

    @Override
    public void onEnd() {
        if (null != receivers) {
            for (int i = 0; i < receivers.size(); i++) {
                receivers.get(i).onEnd(name);
            }
        }
        releasePlayer();
    }

    @Override
    public void onFrame(long pts) {
        if (!ready) {
            return;
        }
        if (receivers == null) {
            return;
        }

        if (pts < lastTime) {
            /*
             * 粗暴地忽略掉向过去的渲染
             */
            return;
        }
        lastTime = pts;
        long start = pts;
        if (firstFrame) {
            notifyReceiversStart();
            firstFrame = false;
        }
        // End check in microseconds: with startOffset 0 and duration 5000 ms, a frame at 5000000
        // or later sends onEnd to every receiver and releases the decoder instead of being drawn.
        if (pts >= (startOffset + duration) * 1000) {
            if (player != null) {


                if (null != receivers) {
                    for (int i = 0; i < receivers.size(); i++) {
                        receivers.get(i).onEnd(name);
                    }
                }

                releasePlayer();
            }
            return;
        } else {
            pts = toPlaybackTime(pts);
            // Frames that map before playback time zero are dropped, for example a pts below
            // startOffset * 1000 when timeOffset is 0.
            if (pts < 0) {
                return;
            }
            for (int i = 0; i < receivers.size(); i++) {
                FrameReceiver renderer = receivers.get(i);
                // A receiver gets the decoder surface's texture only when that texture id is
                // positive and the unmapped pts saved in start is non-negative.
                if (null != player && null != player.getSurface() && player.getSurface().getTextureId() > 0 && start >= 0) {
                    renderer.onFrame(pts, player.getSurface().getTextureId(), true,
                            player.getRotation());
                }
            }
        }

    }

    @Override
    public void onStart() {
        notifyReceiversStart();
    }

    public void prepare(Context context, String path, String name) throws IOException {
        // With no path or no context the wrapper stays unready and no decoder is created, so play
        // and pause return at once.
        if (null == path || null == context) {
            ready = false;
            return;
        }

        this.context = context;
        this.path = path;
        this.name = name;
        player = new VideoDecoder();
        player.setPlaybackListener(this);

        firstFrame = true;
        volume = 1.0f;
        // The worker is started and immediately paused. ready stays false when the file is not
        // playable.
        boolean playable = player.prepare(context, path, true, false);
        if (playable) {
            player.start();
            player.requestPause();

            // startOffset is reset to zero and duration comes from the decoder in milliseconds, so
            // the end check in onFrame spans the whole file.
            startOffset = 0;
            duration = player.getDurationMs();
        }
        ready = playable;
    }

    public void play() {
        if (!ready) {
            return;
        }

        player.requestPause();
    }

    public void releasePlayer() {

        if (player != null) {
            player.requestStop();
            player.release();
            player = null;
        }
        ready = false;
        firstFrame = true;
        lastTime = 0;
    }

    public void pause() {
        if (!ready) {
            return;
        }
        player.requestResume();
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setSpeed(volume);
        }
    }

    public void setPlaybackRate(float rate) {
        playbackRate = rate;
    }

    public void setOutputSink(GlRecorder outputSink) {
        this.outputSink = outputSink;
    }

    public void rewind() {
        if (player != null) {
            player.setMaxSpeed();
        }
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    private GlRecorder outputSink;
}
