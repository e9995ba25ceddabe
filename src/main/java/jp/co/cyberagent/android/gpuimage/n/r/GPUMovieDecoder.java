package jp.co.cyberagent.android.gpuimage.n.r;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import jp.co.cyberagent.android.gpuimage.n.GlTextureUtils;
import jp.co.cyberagent.android.gpuimage.n.s.b_2;
import jp.co.cyberagent.android.gpuimage.player.DecodeWorker;
import jp.co.cyberagent.android.gpuimage.player.SpeedController;

/**
 * Decodes the video track of a file onto a SurfaceTexture, either in a loop on a worker
 * thread or one frame at a time.
 */
@SuppressLint({"NewApi"})
public class GPUMovieDecoder implements SurfaceTexture.OnFrameAvailableListener, DecodeWorker.DecodeControl {

    private static final String TAG = "GPUMovieDecoder";
    // dequeue timeout in microseconds
    private static final long TIMEOUT_USEC = 10000L;
    // decoder input buffers
    private ByteBuffer[] inputBuffers;
    // track duration in microseconds
    private long durationUs;
    // requested seek position in milliseconds
    private long seekPositionMs;
    private b_2 P;
    // restart from the beginning at end of stream
    private boolean looping;
    // do not mark the stream as ended when it is not looping
    private boolean holdAtEnd;
    // index of the selected video track
    private volatile int trackIndex;
    private SpeedController speedController;
    public DecodeWorker worker;
    // video width and height
    private int videoWidth;
    private int videoHeight;
    private int x;
    private int y;

    private final boolean c = false;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec codec = null;
    private MediaExtractor extractor = null;
    // stop and pause requests for the decode loop
    public volatile boolean stopRequested = false;
    public volatile boolean pauseRequested = false;
    // decode start time in nanoseconds, -1 before the first input, 0 once reported
    private volatile long startTimeNs = -1;
    // end of stream reached in frame-by-frame decoding
    private boolean endOfStream;
    // lock the decode loop parks on while paused
    private final Object pauseLock = new Object();
    private final Object q = new Object();
    private final Object r = new Object();
    // decode loop is parked
    private boolean parked = false;
    // first frame not yet reported
    private boolean firstFrame = true;
    private float w = 0.0f;
    private SurfaceTexture surfaceTexture = null;
    private Surface surface = null;
    // texture id of the SurfaceTexture
    private int textureId = -1;
    // frames made available and frames latched into the texture
    private int framesAvailable = 0;
    private int framesLatched = 0;
    private int frameRate = 24;
    private boolean playing = false;
    // a seek to seekPositionMs is pending
    private boolean seekPending = false;
    private int rotation;
    private PlaybackCallback callback = null;
    // presentation time of the last released output buffer in microseconds
    private long lastPresentationTimeUs = 0;
    private final int maxSeekTries = 5;
    private int seekTries = 0;

    public void A(int width, int height) {
        x = width;
        y = height;
    }

    public void setSpeed(float speed) {
        if (speedController != null) {
            speedController.setSpeed(speed);
        }
    }

    public void createSurface() {
        // textureId starts at -1 and releaseSurface() sets it back to -1, so a texture is created
        // only when none is held.
        if (textureId <= 0) {
            textureId = GlTextureUtils.createExternalTexture();
        }
        if (surfaceTexture == null) {
            // Decoded frames reach this texture through surface, which open() passes to
            // configure(), so this must run before the decoder is created.
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
        }
    }

    public void requestStop() {
        // If the loop is parked, wake it first so it can reach the stop check at the top of its
        // next pass.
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

    @Override
    public void resume() {
        // Clear the pause flag before waking the loop so the pass that follows does not park
        // again.
        pauseRequested = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    @Override
    public void pause() {
        pauseRequested = true;
    }

    @Override
    public void runDecode() {
        try {
            doExtract(extractor, trackIndex, this.codec, speedController);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPlaying(boolean value) {
        this.playing = value;
        // The loop can end without parking: a seekTo() waiting for it to park is woken then.
        if (!value) {
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }
    }

    @TargetApi(16)
    private void doExtract(MediaExtractor extractor, int videoTrack, MediaCodec codec, FrameCallback frameListener) {
        boolean doLoop = false;
        boolean outputDone = false;
        boolean inputDone = false;
        inputBuffers = codec.getInputBuffers();
        this.worker.onDecodeStart();
        while (!outputDone) {
            if (stopRequested) {
                worker.onDecodeEnd();
                return;
            }
            if (pauseRequested) {
                try {
                    synchronized (pauseLock) {
                        // parked tells seekTo() that the loop is parked, and notify() wakes a
                        // seekTo() that is waiting on pauseLock.
                        parked = true;
                        worker.setPaused(true);
                        pauseLock.notify();
                        while (pauseRequested) {
                            pauseLock.wait();
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Only true right after parking. Queued buffers belong to the old position, so the
            // extractor is moved and the codec flushed. seekPositionMs is in milliseconds: 1500 ms
            // seeks to 1,500,000 µs.
            if (parked) {
                parked = false;
                worker.setPaused(false);
                if (seekPending) {
                    extractor.seekTo(seekPositionMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } else {
                    extractor.seekTo(bufferInfo.presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                seekPending = false;
                codec.flush();
                if (frameListener != null) {
                    frameListener.loopReset();
                }
            }
            if (!inputDone) {
                int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    // The start time is taken once, at the first input. Once the first output sets
                    // it to 0, it is never measured again.
                    if (startTimeNs == -1) {
                        startTimeNs = System.nanoTime();
                    }
                    int chunkSize = extractor.readSampleData(inputBuffers[inputBufIndex], /*offset*/0);
                    // A negative size means no samples are left, so an empty end-of-stream buffer
                    // is queued instead.
                    if (chunkSize < 0) {
                        codec.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                extractor.getSampleTime(), 0/*flags*/);
                        extractor.advance();
                    }
                }
            }
            if (!outputDone) {
                int decoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output from the decoder yet
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // output buffers are released by index, nothing to refresh
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                } else if (decoderStatus >= 0) {
                    if (startTimeNs != 0) {
                        startTimeNs = 0;
                    }
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                        // A restart happens only when looping was requested; otherwise the loop
                        // ends after this buffer.
                        doLoop = looping;
                    }
                    // Empty buffers, such as the end-of-stream one, are released without
                    // rendering.
                    boolean doRender = (bufferInfo.size != 0);
                    if (doRender && frameListener != null) {
                        frameListener.preRender(bufferInfo.presentationTimeUs);
                    }
                    codec.releaseOutputBuffer(decoderStatus, doRender);
                    if (doRender && frameListener != null) {
                        frameListener.postRender();
                    }
                    if (callback != null) {
                        callback.onFrame(bufferInfo.presentationTimeUs);
                    }
                    // Rewind and flush, then reset both done flags so the while loop keeps
                    // running.
                    if (doLoop) {
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        codec.flush();
                        outputDone = false;
                        inputDone = false;
                        doLoop = false;
                        if (frameListener != null) {
                            frameListener.loopReset();
                        }
                        if (callback != null) {
                            callback.onLoopRestart();
                        }
                    }
                } else {
                    throw new RuntimeException(
                            "unexpected result from decoder.dequeueOutputBuffer: " + decoderStatus);
                }
            }
        }

        // The loop exits only through this end of stream, since a stop request returns earlier.
        if (outputDone) {
            playing = false;
            worker.onDecodeEnd();
        }
    }

    private int selectVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Picks the first track whose MIME type starts with "video/", or -1 if there is none.
            if (mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    // Polls for one output buffer. Returns true when a buffer was released, false on timeout or a
    // buffer change.
    public boolean drainOutput() {
        boolean doLoop = false;
        int decoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);

        if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = codec.getOutputFormat();
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
                return true;
            }

        } else if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return false;
        } else {
            if (startTimeNs != 0) {
                startTimeNs = 0;
            }
            boolean doRender = (bufferInfo.size != 0);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                doLoop = looping;
                // Reaching the end only counts as done when neither looping nor holding at the
                // end.
                endOfStream = !doLoop && !holdAtEnd;

            }

            // Stored before release, so a seek can report where it actually landed.
            lastPresentationTimeUs = bufferInfo.presentationTimeUs;
            codec.releaseOutputBuffer(decoderStatus, doRender);

            if (doLoop) {
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                codec.flush();
            }
            return true;
        }
        return false;
    }

    public void updateTexImage() {
        synchronized (this) {
            // Each frame made available is latched once, until framesLatched catches up with
            // framesAvailable. framesLatched also advances when updateTexImage fails, so the loop
            // always ends.
            if (surfaceTexture != null && framesLatched != framesAvailable) {
                do {
                    try {
                        surfaceTexture.updateTexImage();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    framesLatched++;
                } while (framesLatched != framesAvailable);
            }
        }
    }

    public long getDurationMs() {
        // Microseconds to milliseconds: 12,345,678 µs becomes 12345 ms.
        return (durationUs / 1000L);
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getRotation() {
        return rotation;
    }

    public int getTextureId() {
        return textureId;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }


    public boolean open(Context context, String path) throws IOException {
        if (path == null) {
            return false;
        }
        createSurface();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        extractor = new MediaExtractor();
        if (path.startsWith("assets/")) {
            // Drops the first seven characters, so "assets/clip.mp4" opens "clip.mp4". This
            // assumes the path starts with that prefix.
            path = path.substring(7);
            AssetFileDescriptor assetFD = context.getAssets().openFd(path);
            extractor.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            mediaMetadataRetriever.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            assetFD.close();
        } else {
            File preloadedFile = new File(path);
            extractor.setDataSource(preloadedFile.toString());
            mediaMetadataRetriever.setDataSource(preloadedFile.toString());
        }
        String rotationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        mediaMetadataRetriever.release();
        // A missing rotation entry counts as 0; parseInt throws if it is not a number.
        rotation = rotationStr == null ? 0 : Integer.parseInt(rotationStr);
        trackIndex = selectVideoTrack(extractor);
        if (trackIndex < 0) {
            return false;
        }
        extractor.selectTrack(trackIndex);
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Reset so the first frame of this file is reported again through onFirstFrame().
        firstFrame = true;
        durationUs = format.getLong(MediaFormat.KEY_DURATION);
        // Without a frame-rate entry, the default of 24 is kept.
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, surface, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean prepare(Context context, String path, boolean looping, boolean holdAtEnd) throws IOException {
        this.looping = looping;
        this.holdAtEnd = holdAtEnd;
        return open(context, path);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (this) {
            // framesAvailable is counted under the same lock that updateTexImage() uses, so no
            // frame is lost between count and latch.
            framesAvailable++;
            if (firstFrame) {
                if (callback != null) {
                    callback.onFirstFrame();
                }
                firstFrame = false;
            }
        }
    }

    public void requestPause() {
        // Ignored while the loop is already parked.
        if (parked) {
            return;
        }
        synchronized (this) {
            if (worker != null) {
                worker.pauseDecoding();
            }
        }
        if (callback != null) {
            callback.onPaused();
        }
    }

    public void start() {
        try {
            worker = new DecodeWorker(this, null);
            speedController = new SpeedController(worker);
            worker.startDecoding();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Feeds at most one sample. Returns true at end of input or when no input buffer frees up
    // within 10 ms. It relies on inputBuffers, which open() and doExtract() fill.
    public boolean feedInput() {
        boolean outputDone = false;
        int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
        if (inputBufIndex >= 0) {
            if (startTimeNs == -1) {
                startTimeNs = System.nanoTime();
            }
            ByteBuffer inputBuf = inputBuffers[inputBufIndex];
            int chunkSize = extractor.readSampleData(inputBuf, /*offset*/0);
            if (chunkSize < 0) {
                codec.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                outputDone = true;

            } else {
                long presentationTimeUs = extractor.getSampleTime();
                codec.queueInputBuffer(inputBufIndex, 0, chunkSize,
                        presentationTimeUs, 0 /*flags*/);
                extractor.advance();
            }
        } else {
            outputDone = true;
        }
        return outputDone;
    }

    @Override
    public void release() {
        synchronized (this) {
            try {
                releaseDecoder();
            } catch (Exception ex) {
                // errors while releasing are ignored
            }
        }
    }

    public void step() {
        synchronized (this) {
            // Frame-by-frame decoding stops once drainOutput() has marked the end of stream.
            if (!endOfStream) {
                feedInput();
                drainOutput();
            }
        }
    }

    public void releaseDecoder() {
        // The codec is stopped before it is released. Afterwards bufferInfo is null, so
        // drainOutput() and doExtract() must not run again.
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        releaseSurface();
        bufferInfo = null;
    }

    public void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture = null;
        }
        // Deleting the texture needs the GL context that created it to be current on this thread.
        if (textureId > 0) {
            int[] textures = new int[]{textureId};
            GLES20.glDeleteTextures(1, IntBuffer.wrap(textures));
            textureId = -1;
        }
    }

    public void requestResume() {
        if (parked) {
            synchronized (this) {
                if (worker != null) {
                    worker.resumeDecoding();
                }
            }
        }
    }

    public void seekTo(long currentPosition, boolean pause, boolean playStateSeek) throws InterruptedException {
        // The seek target is set before pausing, so the loop seeks to seekPositionMs rather than
        // to its last position when it resumes.
        seekPending = true;
        seekPositionMs = currentPosition;
        seekTries = 0;
        if (!pauseRequested) {
            requestPause();
        }
        synchronized (pauseLock) {
            // wait until the decode loop has parked or ended, if it is running
            if (!parked && playing) {
                pauseLock.wait();
            }
            boolean newImageDecoded = false;
            if (extractor != null) {
                // Up to six attempts 10 ms apart, with seekTries going from 0 to 5, stopping at the
                // first decoded frame.
                do {
                    if (newImageDecoded) {
                        break;
                    }
                    Thread.sleep(10);
                    newImageDecoded = seekAndDecodeFrame();
                    seekTries++;
                } while (seekTries <= maxSeekTries);
            }
            // lastPresentationTimeUs is in microseconds, so 2,000,000 is reported as 2000 ms.
            if (callback != null && playStateSeek) {
                callback.onSeekDone(lastPresentationTimeUs / 1000);
            }
            // Resume playback unless the caller wants to stay paused on the new frame.
            if (!pause) {
                requestResume();
            } else if (callback != null) {
                callback.onPaused();
            }
        }
    }

    private boolean seekAndDecodeFrame() {
        // Seek, flush, feed one sample, poll one output, then latch it into the texture.
        extractor.seekTo(seekPositionMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        codec.flush();
        feedInput();
        boolean newImageDecoded = drainOutput();
        updateTexImage();
        return newImageDecoded;
    }


    public interface PlaybackCallback {
        // playback restarted from the beginning
        void onLoopRestart();

        // decode loop paused
        void onPaused();

        // output buffer released, presentation time in microseconds
        void onFrame(long time);

        // seek finished, position in milliseconds
        void onSeekDone(long time);

        // first frame available
        void onFirstFrame();
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    public interface FrameCallback {
        // before a frame is rendered, presentation time in microseconds
        void preRender(long time);

        // after a frame has been rendered
        void postRender();

        // decoder flushed after a seek or loop
        void loopReset();
    }

    public void setMaxSpeed() {
        if (speedController != null) {
            speedController.setMaxSpeed();
        }
    }

}
