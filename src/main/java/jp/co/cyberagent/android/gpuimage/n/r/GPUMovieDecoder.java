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

    private static final String a = "GPUMovieDecoder";
    // dequeue timeout in microseconds
    private static final long b = 10000L;
    // decoder input buffers
    private ByteBuffer[] C;
    // track duration in microseconds
    private long F;
    // requested seek position in milliseconds
    private long L;
    private b_2 P;
    // restart from the beginning at end of stream
    private boolean i;
    // do not mark the stream as ended when it is not looping
    private boolean j;
    // index of the selected video track
    private volatile int k;
    private SpeedController n;
    public DecodeWorker o;
    // video width and height
    private int u;
    private int v;
    private int x;
    private int y;

    private final boolean c = false;
    private MediaCodec.BufferInfo d = new MediaCodec.BufferInfo();
    private MediaCodec e = null;
    private MediaExtractor f = null;
    // stop and pause requests for the decode loop
    public volatile boolean g = false;
    public volatile boolean h = false;
    // decode start time in nanoseconds, -1 before the first input, 0 once reported
    private volatile long l = -1;
    // end of stream reached in frame-by-frame decoding
    private boolean m;
    // lock the decode loop parks on while paused
    private final Object p = new Object();
    private final Object q = new Object();
    private final Object r = new Object();
    // decode loop is parked
    private boolean s = false;
    // first frame not yet reported
    private boolean t = true;
    private float w = 0.0f;
    private SurfaceTexture z = null;
    private Surface A = null;
    // texture id of the SurfaceTexture
    private int B = -1;
    // frames made available and frames latched into the texture
    private int D = 0;
    private int E = 0;
    private int G = 24;
    private boolean H = false;
    // a seek to L is pending
    private boolean I = false;
    private int J;
    private PlaybackCallback K = null;
    // presentation time of the last released output buffer in microseconds
    private long M = 0;
    private final int N = 5;
    private int O = 0;

    public void A(int width, int height) {
        x = width;
        y = height;
    }

    public void B(float speed) {
        if (n != null) {
            n.setSpeed(speed);
        }
    }

    public void C() {
        // B starts at -1 and u() sets it back to -1, so a texture is created only when none is
        // held.
        if (B <= 0) {
            B = GlTextureUtils.createExternalTexture();
        }
        if (z == null) {
            // Decoded frames reach this texture through Surface A, which n() passes to
            // configure(), so this must run before the decoder is created.
            z = new SurfaceTexture(B);
            z.setOnFrameAvailableListener(this);
            A = new Surface(z);
        }
    }

    public void D() {
        // If the loop is parked, wake it first so it can reach the stop check at the top of its
        // next pass.
        if (H && h) {
            v();
        }
        if (H) {
            synchronized (this) {
                if (o != null) {
                    g = true;
                    o.requestStop();
                }
            }
        }
    }

    @Override
    public void resume() {
        // Clear the pause flag before waking the loop so the pass that follows does not park
        // again.
        h = false;
        synchronized (p) {
            p.notifyAll();
        }
    }

    @Override
    public void pause() {
        h = true;
    }

    @Override
    public void runDecode() {
        try {
            f(f, k, this.e, n);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPlaying(boolean value) {
        this.H = value;
    }

    @TargetApi(16)
    private void f(MediaExtractor extractor, int videoTrack, MediaCodec codec, FrameCallback frameListener) {
        boolean doLoop = false;
        boolean outputDone = false;
        boolean inputDone = false;
        C = codec.getInputBuffers();
        this.o.onDecodeStart();
        while (!outputDone) {
            if (g) {
                o.onDecodeEnd();
                return;
            }
            if (h) {
                try {
                    synchronized (p) {
                        // s tells w() that the loop is parked, and notify() wakes a w() that is
                        // waiting on p.
                        s = true;
                        o.setPaused(true);
                        p.notify();
                        while (h) {
                            p.wait();
                        }
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Only true right after parking. Queued buffers belong to the old position, so the
            // extractor is moved and the codec flushed. L is in milliseconds: 1500 ms seeks to
            // 1,500,000 µs.
            if (s) {
                s = false;
                o.setPaused(false);
                if (I) {
                    extractor.seekTo(L * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } else {
                    extractor.seekTo(d.presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                I = false;
                codec.flush();
                if (frameListener != null) {
                    frameListener.loopReset();
                }
            }
            if (!inputDone) {
                int inputBufIndex = codec.dequeueInputBuffer(b);
                if (inputBufIndex >= 0) {
                    // The start time is taken once, at the first input. Once the first output sets
                    // it to 0, it is never measured again.
                    if (l == -1) {
                        l = System.nanoTime();
                    }
                    int chunkSize = extractor.readSampleData(C[inputBufIndex], /*offset*/0);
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
                int decoderStatus = codec.dequeueOutputBuffer(d, b);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output from the decoder yet
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // output buffers are released by index, nothing to refresh
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = codec.getOutputFormat();
                } else if (decoderStatus >= 0) {
                    if (l != 0) {
                        l = 0;
                    }
                    if ((d.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                        // A restart happens only when looping was requested; otherwise the loop
                        // ends after this buffer.
                        doLoop = i;
                    }
                    // Empty buffers, such as the end-of-stream one, are released without
                    // rendering.
                    boolean doRender = (d.size != 0);
                    if (doRender && frameListener != null) {
                        frameListener.preRender(d.presentationTimeUs);
                    }
                    codec.releaseOutputBuffer(decoderStatus, doRender);
                    if (doRender && frameListener != null) {
                        frameListener.postRender();
                    }
                    if (K != null) {
                        K.onFrame(d.presentationTimeUs);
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
                        if (K != null) {
                            K.onLoopRestart();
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
            H = false;
            o.onDecodeEnd();
        }
    }

    private int x(MediaExtractor extractor) {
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
    public boolean e() {
        boolean doLoop = false;
        int decoderStatus = e.dequeueOutputBuffer(d, b);

        if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = e.getOutputFormat();
            if ((d.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                m = true;
                return true;
            }

        } else if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return false;
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            return false;
        } else {
            if (l != 0) {
                l = 0;
            }
            boolean doRender = (d.size != 0);

            if ((d.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                doLoop = i;
                // Reaching the end only counts as done when neither looping nor holding at the
                // end.
                m = !doLoop && !j;

            }

            // Stored before release, so a seek can report where it actually landed.
            M = d.presentationTimeUs;
            e.releaseOutputBuffer(decoderStatus, doRender);

            if (doLoop) {
                f.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                e.flush();
            }
            return true;
        }
        return false;
    }

    public void g() {
        synchronized (this) {
            // Each frame made available is latched once, until E catches up with D. E also
            // advances when updateTexImage fails, so the loop always ends.
            if (z != null && E != D) {
                do {
                    try {
                        z.updateTexImage();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    E++;
                } while (E != D);
            }
        }
    }

    public long h() {
        // Microseconds to milliseconds: 12,345,678 µs becomes 12345 ms.
        return (F / 1000L);
    }

    public int i() {
        return G;
    }

    public int j() {
        return J;
    }

    public int k() {
        return B;
    }

    public int l() {
        return v;
    }

    public int m() {
        return u;
    }


    public boolean n(Context context, String path) throws IOException {
        if (path == null) {
            return false;
        }
        C();
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        f = new MediaExtractor();
        if (path.startsWith("assets/")) {
            // Drops the first seven characters, so "assets/clip.mp4" opens "clip.mp4". This
            // assumes the path starts with that prefix.
            path = path.substring(7);
            AssetFileDescriptor assetFD = context.getAssets().openFd(path);
            f.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            mediaMetadataRetriever.setDataSource(assetFD.getFileDescriptor(), assetFD.getStartOffset(), assetFD.getLength());
            assetFD.close();
        } else {
            File preloadedFile = new File(path);
            f.setDataSource(preloadedFile.toString());
            mediaMetadataRetriever.setDataSource(preloadedFile.toString());
        }
        String rotationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        mediaMetadataRetriever.release();
        // A missing rotation entry counts as 0; parseInt throws if it is not a number.
        J = rotationStr == null ? 0 : Integer.parseInt(rotationStr);
        k = x(f);
        if (k < 0) {
            return false;
        }
        f.selectTrack(k);
        MediaFormat format = f.getTrackFormat(k);
        u = format.getInteger(MediaFormat.KEY_WIDTH);
        v = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Reset so the first frame of this file is reported again through onFirstFrame().
        t = true;
        F = format.getLong(MediaFormat.KEY_DURATION);
        // Without a frame-rate entry, the default of 24 is kept.
        if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            G = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            e = MediaCodec.createDecoderByType(mime);
            e.configure(format, A, null, 0);
            e.start();
            C = e.getInputBuffers();
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean o(Context context, String path, boolean looping, boolean holdAtEnd) throws IOException {
        this.i = looping;
        this.j = holdAtEnd;
        return n(context, path);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (this) {
            // D is counted under the same lock that g() uses, so no frame is lost between count
            // and latch.
            D++;
            if (t) {
                if (K != null) {
                    K.onFirstFrame();
                }
                t = false;
            }
        }
    }

    public void p() {
        // Ignored while the loop is already parked.
        if (s) {
            return;
        }
        synchronized (this) {
            if (o != null) {
                o.pauseDecoding();
            }
        }
        if (K != null) {
            K.onPaused();
        }
    }

    public void q() {
        try {
            o = new DecodeWorker(this, null);
            n = new SpeedController(o);
            o.startDecoding();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // Feeds at most one sample. Returns true at end of input or when no input buffer frees up
    // within 10 ms. It relies on C, which n() and f() fill.
    public boolean r() {
        boolean outputDone = false;
        int inputBufIndex = e.dequeueInputBuffer(b);
        if (inputBufIndex >= 0) {
            if (l == -1) {
                l = System.nanoTime();
            }
            ByteBuffer inputBuf = C[inputBufIndex];
            int chunkSize = f.readSampleData(inputBuf, /*offset*/0);
            if (chunkSize < 0) {
                e.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                outputDone = true;

            } else {
                long presentationTimeUs = f.getSampleTime();
                e.queueInputBuffer(inputBufIndex, 0, chunkSize,
                        presentationTimeUs, 0 /*flags*/);
                f.advance();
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
                t();
            } catch (Exception ex) {
                // errors while releasing are ignored
            }
        }
    }

    public void s() {
        synchronized (this) {
            // Frame-by-frame decoding stops once e() has marked the end of stream.
            if (!m) {
                r();
                e();
            }
        }
    }

    public void t() {
        // The codec is stopped before it is released. Afterwards d is null, so e() and f() must
        // not run again.
        if (e != null) {
            e.stop();
            e.release();
            e = null;
        }

        if (f != null) {
            f.release();
            f = null;
        }
        u();
        d = null;
    }

    public void u() {
        if (A != null) {
            A.release();
            A = null;
        }
        if (z != null) {
            z.release();
            z.setOnFrameAvailableListener(null);
            z = null;
        }
        // Deleting the texture needs the GL context that created it to be current on this thread.
        if (B > 0) {
            int[] textures = new int[]{B};
            GLES20.glDeleteTextures(1, IntBuffer.wrap(textures));
            B = -1;
        }
    }

    public void v() {
        if (s) {
            synchronized (this) {
                if (o != null) {
                    o.resumeDecoding();
                }
            }
        }
    }

    public void w(long currentPosition, boolean pause, boolean playStateSeek) throws InterruptedException {
        // The seek target is set before pausing, so the loop seeks to L rather than to its last
        // position when it resumes.
        I = true;
        L = currentPosition;
        O = 0;
        if (!h) {
            p();
        }
        synchronized (p) {
            // wait until the decode loop has parked, if it is running
            if (!s && H) {
                p.wait();
            }
            boolean newImageDecoded = false;
            if (f != null) {
                // Up to six attempts 10 ms apart, with O going from 0 to 5, stopping at the first
                // decoded frame.
                do {
                    if (newImageDecoded) {
                        break;
                    }
                    Thread.sleep(10);
                    newImageDecoded = E();
                    O++;
                } while (O <= N);
            }
            // M is in microseconds, so 2,000,000 is reported as 2000 ms.
            if (K != null && playStateSeek) {
                K.onSeekDone(M / 1000);
            }
            // Resume playback unless the caller wants to stay paused on the new frame.
            if (!pause) {
                v();
            } else if (K != null) {
                K.onPaused();
            }
        }
    }

    private boolean E() {
        // Seek, flush, feed one sample, poll one output, then latch it into the texture.
        f.seekTo(L * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        e.flush();
        r();
        boolean newImageDecoded = e();
        g();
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

    public void y(PlaybackCallback callback) {
        this.K = callback;
    }

    public interface FrameCallback {
        // before a frame is rendered, presentation time in microseconds
        void preRender(long time);

        // after a frame has been rendered
        void postRender();

        // decoder flushed after a seek or loop
        void loopReset();
    }

    public void z() {
        if (n != null) {
            n.setMaxSpeed();
        }
    }

}
