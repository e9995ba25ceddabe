package jp.co.cyberagent.android.gpuimage.n.r;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.n.s.b_2;
import jp.co.cyberagent.android.gpuimage.player.DecodeWorker;
import jp.co.cyberagent.android.gpuimage.player.SpeedController;

/**
 * Decodes the selected video track with MediaCodec, rendering to decoderSurface. Frames are
 * produced either by the worker loop doExtract(), run through runDecode(), or one step at a time
 * through step(); the two paths share the extractor, decoder and bufferInfo.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder implements DecodeWorker.DecodeControl {
    // log tag
    private static final String TAG = "i";

    // enables debug logging
    private final boolean DEBUG = false;
    private Handler N;


    private b_2 O;

    // worker thread that runs the decode loop
    public DecodeWorker worker;

    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    // decoder
    private MediaCodec decoder = null;
    private MediaExtractor extractor = null;
    // index of the selected video track
    private volatile int trackIndex;
    // provides the surface the decoder renders to
    private DecoderSurface decoderSurface;
    // stop requested
    public volatile boolean stopRequested = false;
    // pause requested
    public volatile boolean pauseRequested = false;
    // time of the first queued input, used for the startup lag
    private volatile long startTimeNs = -1;
    private ByteBuffer[] inputBuffers;
    // duration in microseconds
    private long durationUs;
    // end of stream reached
    private boolean endOfStream = false;
    // the decode thread waits on this lock while paused
    private final Object pauseLock = new Object();
    private final Object p = new Object();
    private final Object q = new Object();


    // when set, the next resume seeks to seekPositionMs instead of the last presented frame
    private boolean seekPending = false;
    // seek target in milliseconds
    private long seekPositionMs;

    // set while the decode thread is waiting on pauseLock
    private boolean parked = false;

    private SpeedController speedController;
    private int videoWidth;
    private int videoHeight;
    private boolean s = true;
    private float w = 0;

    private int B = 0;
    private int C = 0;
    private long D = 0;
    private boolean E = false;

    private boolean F = false;

    public boolean G = false;

    private boolean playing = false;
    // rewind to the start at the end of stream
    private boolean repeat;
    // keep the end-of-stream state cleared at the end of stream
    private boolean holdAtEnd;

    private int rotation = 0;

    private String t;
    private int x;
    private int y;

    public VideoDecoder() {

    }

    @TargetApi(16)
    private void doExtract(MediaExtractor extractor, int trackIndex, MediaCodec decoder, GPUMovieDecoder.FrameCallback listener) {
        // Indices from dequeueInputBuffer refer to this array.
        inputBuffers = decoder.getInputBuffers();
        worker.onDecodeStart();
        // 10000 µs = 10 ms, so a waiting dequeue returns in time for the stop and pause flags to
        // be rechecked.
        final int TIMEOUT_USEC = 10000;
        boolean outputDone = false;
        boolean inputDone = false;


        while (!outputDone) {
            if (stopRequested) {
                worker.onDecodeEnd();
                return;
            }
            // Pause handshake: parked is set and pauseLock notified before waiting, which
            // releases a seekTo() blocked on pauseLock.
            if (pauseRequested) {
                synchronized (pauseLock) {
                    try {
                        parked = true;
                        worker.setPaused(true);
                        pauseLock.notify();
                        while (pauseRequested) {
                            pauseLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // parked still set means the loop just left a pause, so the decoder is repositioned
            // before new input is queued.
            if (parked) {
                parked = false;
                worker.setPaused(false);
                if (seekPending) {
                    // seekPositionMs is in milliseconds and seekTo takes microseconds, e.g. 2500
                    // gives 2,500,000. A sync-frame seek may land away from the exact target.
                    extractor.seekTo(1000 * seekPositionMs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } else {
                    extractor.seekTo(bufferInfo.presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                seekPending = false;
                // Flushing drops input and output queued before the seek, so no frame from the old
                // position is rendered.
                decoder.flush();
                if (listener != null) {
                    listener.loopReset();
                }
            }
            if (!inputDone) {
                int i = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (i >= 0) {
                    // -1 means nothing has been queued yet. It is set to 0 after the first output,
                    // so the lag is measured once.
                    if (startTimeNs == -1) {
                        startTimeNs = System.nanoTime();
                    }
                    ByteBuffer inputBuf = inputBuffers[i];
                    // fill inputBuf with valid data
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A negative size means the extractor has no more samples.
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        // Only the video track is selected, but a sample from another track is
                        // still queued.
                        if (extractor.getSampleTrackIndex() != trackIndex) {
                            if (DEBUG) Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() +
                                    ", expected " + trackIndex);
                        }
                        decoder.queueInputBuffer(i, 0, chunkSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            if (!outputDone) {
                int result = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not important for us, since we're using Surface
                } else if (result == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    decoder.getOutputFormat();
                } else if (result < 0) {
                    // Every other negative status ends the loop with an exception.
                    throw new RuntimeException("unexpected result from decoder.dequeueOutputBuffer: " + result);
                } else {
                    if (startTimeNs != 0) {
                        if (DEBUG) Log.i(TAG, "startup lag thread" + ((System.nanoTime() - startTimeNs) / 1000000.0) + " ms");
                        startTimeNs = 0;
                    }
                    // A buffer of size zero carries no frame to render.
                    boolean doRender = (bufferInfo.size != 0);

                    // Releasing with doRender set hands the frame to the decoder's output surface.
                    boolean rewind = false;
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        rewind = repeat;
                        outputDone = true;
                    }
                    // preRender(time) is called before the frame is released to the surface, and
                    // postRender() after.
                    if (doRender && listener != null) {
                        listener.preRender(bufferInfo.presentationTimeUs);
                    }
                    decoder.releaseOutputBuffer(result, doRender);
                    if (doRender && listener != null) {
                        listener.postRender();
                    }

                    // playbackListener is told about every output buffer, including empty and
                    // end-of-stream ones.
                    if (playbackListener != null) {
                        playbackListener.onFrame(bufferInfo.presentationTimeUs);
                    }

                    if (outputDone) {
                        if (playbackListener != null) {
                            playbackListener.onEnd();
                        }
                    }
                    // On end of stream with repeat set, the extractor and decoder go back to the
                    // start. outputDone stays true.
                    if (rewind) {
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        decoder.flush();
                        if (listener != null) {
                            listener.loopReset();
                        }
                        inputDone = false;
                    }
                }
            }
        }
        // Clears playing, so a later requestStop() does not act on this finished run.
        if (outputDone) {
            playing = false;
            worker.onDecodeEnd();
            return;
        }
    }


    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if there is
     * none.
     */
    private int selectVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void resume() {
        // pauseRequested is cleared before the wake-up, so the loop does not go straight back
        // into the wait.
        pauseRequested = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }


    @Override
    public void pause() {
        // Takes effect at the loop's next iteration, not immediately.
        pauseRequested = true;
    }

    @Override
    public void runDecode() {
        // Runs the loop on the calling thread. Any failure is rethrown unchecked.
        try {
            doExtract(extractor, trackIndex, decoder, speedController);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPlaying(boolean playing) {
        this.playing = playing;
        // The loop can end without parking: a seekTo() waiting for it to park is woken then.
        if (!playing) {
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * One output step for step(). Returns true if a buffer was released or the stream has ended.
     * At end of stream, repeat rewinds to 0, holdAtEnd keeps endOfStream cleared so step() keeps
     * stepping, and otherwise endOfStream is set and stepping stops.
     */
    public boolean drainOutput() {
        int index = decoder.dequeueOutputBuffer(bufferInfo, 10000);
        boolean release = false;
        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                break;
            }
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                MediaFormat format = decoder.getOutputFormat();
                if (DEBUG) Log.i(TAG, "New format " + format);
                break;
            }
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                break;
            }
            default: {
                if (startTimeNs != 0) {
                    if (DEBUG) Log.i(TAG, "startup lag normal" + ((System.nanoTime() - startTimeNs) / 1000000.0) + " ms");
                    startTimeNs = 0;
                }
                boolean render = bufferInfo.size != 0;
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (repeat) {
                        endOfStream = false;
                        release = true;
                    }
                    else if (holdAtEnd) {
                        endOfStream = false;
                    }
                    else {
                        endOfStream = true;
                    }

                }
                decoder.releaseOutputBuffer(index, render);
                if (release) {
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    decoder.flush();
                }
                return true;
            }
        }
        // bufferInfo still holds the flags of the last released buffer, so a status code after end
        // of stream reports the end again unless repeat or holdAtEnd is set.
        if (!repeat && !holdAtEnd && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endOfStream = true;
            return true;
        }
        return false;
    }


    public DecoderSurface getSurface() {
        return decoderSurface;
    }

    /**
     * Microseconds to milliseconds, e.g. 12,345,678 gives 12,345.
     */
    public long getDurationMs() {
        return durationUs / 1000;
    }

    public int getRotation() {
        return rotation;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public boolean open(Context context, String uri) throws IOException {
        if (uri == null) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        extractor = new MediaExtractor();
        // An asset path must start with the 7 characters "assets/", e.g. "assets/clip.mp4" opens
        // "clip.mp4".
        if (uri.startsWith("assets/")) {
            String assetUri = uri.substring(7);
            AssetFileDescriptor afd1 = context.getAssets().openFd(assetUri);
            extractor.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(),
                    afd1.getLength());
            retriever.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(),
                    afd1.getLength());
            afd1.close();
        }
        else {
            File file = new File(uri);
            extractor.setDataSource(file.toString());
            retriever.setDataSource(file.toString());
        }

        String orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        retriever.release();
        // Missing rotation metadata is taken as 0.
        rotation = orientation != null ? Integer.parseInt(orientation) : 0;
        if (DEBUG) Log.i(TAG, "rotation = " + rotation);
        trackIndex = selectVideoTrack(extractor);
        if (trackIndex < 0) {
            return false;
        }

        // Selecting only this track limits readSampleData to video samples.
        extractor.selectTrack(trackIndex);
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        s = true;
        durationUs = format.getLong(MediaFormat.KEY_DURATION);
        decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // decoderSurface must already exist, as prepare() ensures, because its surface receives
        // the decoded frames.
        decoder.configure(format, decoderSurface.getSurface(), null, 0);
        decoder.start();
        return true;
    }

    /**
     * repeat and holdAtEnd set the fields of the same names, which decide what end of stream does.
     */
    public boolean prepare(Context context, String uri, boolean repeat, boolean holdAtEnd) throws IOException {
        this.repeat = repeat;
        this.holdAtEnd = holdAtEnd;

        decoderSurface = new DecoderSurface();
        return open(context, uri);
    }


    public void requestPause() {
        // Skipped while the loop is already parked in a pause.
        if (!parked) {
            synchronized (this) {
                if (worker != null) {
                    worker.pauseDecoding();
                }
            }
        }
    }

    public void start() {
        try {
            worker = new DecodeWorker(this, null);
            speedController = new SpeedController(worker);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        worker.startDecoding();
    }

    /**
     * Queues one sample. Returns false if a sample was queued, and true at end of input or when no
     * buffer freed up within 10 ms.
     */
    public boolean feedInput() {
        inputBuffers = decoder.getInputBuffers();
        int i = decoder.dequeueInputBuffer(10000);
        if (i >= 0) {
            if (startTimeNs == -1) {
                startTimeNs = System.nanoTime();
            }
            ByteBuffer inputBuf = inputBuffers[i];
            // fill inputBuf with valid data
            int chunkSize = extractor.readSampleData(inputBuf, 0);
            if (chunkSize < 0) {
                // End of stream -- send empty frame with EOS flag set.
                decoder.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            } else {
                if (extractor.getSampleTrackIndex() != trackIndex) {
                    if (DEBUG) Log.w(TAG, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() +
                            ", expected " + trackIndex);
                }
                long presentationTimeUs = extractor.getSampleTime();
                decoder.queueInputBuffer(i, 0, chunkSize, presentationTimeUs, 0);
                extractor.advance();
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one input and one output step under this object's lock until endOfStream marks the end.
     */
    public void step() {
        synchronized (this) {
            if (!endOfStream) {
                feedInput();
                drainOutput();
            }

            if (endOfStream) {
                if (DEBUG) Log.i(TAG, "end to read sample ++ " + t);
            }
        }

    }

    public void releaseDecoder() {

        // Each field is nulled after release, so a second call skips it.
        if (decoder != null) {
            try {
                decoder.stop();
            } catch (IllegalStateException ex) {
                if (DEBUG) Log.w(TAG, "decoder stop failed", ex);
            }
            decoder.release();
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (decoderSurface != null) {
            decoderSurface.release();
            decoderSurface = null;
        }
        bufferInfo = null;
    }

    @Override
    public void release() {
        synchronized (this) {
            try {
                releaseDecoder();
            } catch (Exception e) {

            }
        }
    }

    public void requestResume() {
        // Only acts while the loop is parked in a pause.
        if (parked) {
            synchronized (this) {
                if (worker != null) {
                    worker.resumeDecoding();
                }
            }
        }
    }

    /**
     * seekPending and seekPositionMs are set first, so when the loop resumes it seeks to
     * seekPositionMs again rather than to the last frame.
     */
    public void seekTo(long position, boolean needPause) throws InterruptedException {
        seekPending = true;
        seekPositionMs = position;

        if (!pauseRequested) {
            requestPause();
        }
        synchronized (pauseLock) {
            // Waits until the loop parks and notifies pauseLock, or ends, if it is running. After
            // that the extractor and decoder can be moved from this thread.
            if (!parked && playing) {
                pauseLock.wait();
            }
            if (DEBUG) Log.i(TAG, "seek to time:::" + seekPositionMs);
            if (extractor != null) {
                extractor.seekTo(1000 * seekPositionMs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                decoder.flush();
                // Decodes one frame at the new position while the loop stays paused.
                feedInput();
                drainOutput();
            }

            if (!needPause) {
                requestResume();
            }
        }
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    private PlaybackListener playbackListener;

    /**
     * onFrame(position) is called for each output buffer and onEnd() at end of stream.
     */
    public interface PlaybackListener {

        void onEnd();

        void onFrame(long position);

        void onStart();
    }

    public void setMaxSpeed() {
        if (speedController != null) {
            speedController.setMaxSpeed();
        }
    }

    public void x(int width, int height) {
        x = width;
        y = height;
    }

    public void setSpeed(float spd) {
        if (speedController != null) {
            speedController.setSpeed(spd);
        }
    }



    public void requestStop() {
        // A paused loop is resumed first, so it can see the stop flag.
        if (playing && pauseRequested) {
            requestResume();
        }
        if (playing) {
            synchronized (this) {
                if (worker != null) {
                    stopRequested = true;
                    worker.requestStop();
                }
            }
        }
    }

    /**
     * loopReset() is called after every seek or rewind flush, and preRender(time) and postRender()
     * around each rendered frame.
     */
    public interface FrameCallback {
        void loopReset();

        void postRender();

        void preRender(long time);
    }
}
