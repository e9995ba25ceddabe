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
 * Decodes the selected video track with MediaCodec, rendering to the surface from z. Frames are
 * produced either by the worker loop f(), run through c(), or one step at a time through q(); the
 * two paths share the extractor, decoder and BufferInfo c.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class VideoDecoder implements DecodeWorker.DecodeControl {
    // log tag
    private static final String a = "i";

    // enables debug logging
    private final boolean b = false;
    private Handler N;


    private b_2 O;

    // worker thread that runs the decode loop
    public DecodeWorker n;

    private MediaCodec.BufferInfo c = new MediaCodec.BufferInfo();

    // decoder
    private MediaCodec d = null;
    private MediaExtractor e = null;
    // index of the selected video track
    private volatile int j;
    // provides the surface the decoder renders to
    private DecoderSurface z;
    // stop requested
    public volatile boolean f = false;
    // pause requested
    public volatile boolean g = false;
    // time of the first queued input, used for the startup lag
    private volatile long k = -1;
    private ByteBuffer[] A;
    // duration in microseconds
    private long H;
    // end of stream reached
    private boolean l = false;
    // the decode thread waits on this lock while paused
    private final Object o = new Object();
    private final Object p = new Object();
    private final Object q = new Object();


    // when set, the next resume seeks to M instead of the last presented frame
    private boolean J = false;
    // seek target in milliseconds
    private long M;

    // set while the decode thread is waiting on o
    private boolean r = false;

    private SpeedController m;
    private int u;
    private int v;
    private boolean s = true;
    private float w = 0;

    private int B = 0;
    private int C = 0;
    private long D = 0;
    private boolean E = false;

    private boolean F = false;

    public boolean G = false;

    private boolean I = false;
    // rewind to the start at the end of stream
    private boolean h;
    // keep the end-of-stream state cleared at the end of stream
    private boolean i;

    private int K = 0;

    private String t;
    private int x;
    private int y;

    public VideoDecoder() {

    }

    @TargetApi(16)
    private void f(MediaExtractor extractor, int trackIndex, MediaCodec decoder, GPUMovieDecoder.FrameCallback listener) {
        // Indices from dequeueInputBuffer refer to this array.
        A = decoder.getInputBuffers();
        n.onDecodeStart();
        // 10000 µs = 10 ms, so a waiting dequeue returns in time for the stop and pause flags to
        // be rechecked.
        final int TIMEOUT_USEC = 10000;
        boolean outputDone = false;
        boolean inputDone = false;


        while (!outputDone) {
            if (f) {
                n.onDecodeEnd();
                return;
            }
            // Pause handshake: r is set and o notified before waiting, which releases a t()
            // blocked on o.
            if (g) {
                synchronized (o) {
                    try {
                        r = true;
                        n.setPaused(true);
                        o.notify();
                        while (g) {
                            o.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // r still set means the loop just left a pause, so the decoder is repositioned before
            // new input is queued.
            if (r) {
                r = false;
                n.setPaused(false);
                if (J) {
                    // M is in milliseconds and seekTo takes microseconds, e.g. M = 2500 gives
                    // 2,500,000. A sync-frame seek may land away from the exact target.
                    extractor.seekTo(1000 * M, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                } else {
                    extractor.seekTo(c.presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                J = false;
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
                    if (k == -1) {
                        k = System.nanoTime();
                    }
                    ByteBuffer inputBuf = A[i];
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
                            if (b) Log.w(a, "WEIRD: got sample from track " + extractor.getSampleTrackIndex() +
                                    ", expected " + trackIndex);
                        }
                        decoder.queueInputBuffer(i, 0, chunkSize, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            if (!outputDone) {
                int result = decoder.dequeueOutputBuffer(c, TIMEOUT_USEC);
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
                    if (k != 0) {
                        if (b) Log.i(a, "startup lag thread" + ((System.nanoTime() - k) / 1000000.0) + " ms");
                        k = 0;
                    }
                    // A buffer of size zero carries no frame to render.
                    boolean doRender = (c.size != 0);

                    // Releasing with doRender set hands the frame to the decoder's output surface.
                    boolean rewind = false;
                    if ((c.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        rewind = h;
                        outputDone = true;
                    }
                    // preRender(time) is called before the frame is released to the surface, and
                    // postRender() after.
                    if (doRender && listener != null) {
                        listener.preRender(c.presentationTimeUs);
                    }
                    decoder.releaseOutputBuffer(result, doRender);
                    if (doRender && listener != null) {
                        listener.postRender();
                    }

                    // L is told about every output buffer, including empty and end-of-stream ones.
                    if (L != null) {
                        L.onFrame(c.presentationTimeUs);
                    }

                    if (outputDone) {
                        if (L != null) {
                            L.onEnd();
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
        // Clears I, so a later z() does not act on this finished run.
        if (outputDone) {
            I = false;
            n.onDecodeEnd();
            return;
        }
    }


    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if there is
     * none.
     */
    private int u(MediaExtractor extractor) {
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
        // g is cleared before the wake-up, so the loop does not go straight back into the wait.
        g = false;
        synchronized (o) {
            o.notifyAll();
        }
    }


    @Override
    public void pause() {
        // Takes effect at the loop's next iteration, not immediately.
        g = true;
    }

    @Override
    public void runDecode() {
        // Runs the loop on the calling thread. Any failure is rethrown unchecked.
        try {
            f(e, j, d, m);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPlaying(boolean needRepeat) {
        I = needRepeat;
    }

    /**
     * One output step for q(). Returns true if a buffer was released or the stream has ended. At
     * end of stream, h rewinds to 0, i keeps l cleared so q() keeps stepping, and otherwise l is
     * set and stepping stops.
     */
    public boolean e() {
        int index = d.dequeueOutputBuffer(c, 10000);
        boolean release = false;
        switch (index) {
            case MediaCodec.INFO_TRY_AGAIN_LATER: {
                break;
            }
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                MediaFormat format = d.getOutputFormat();
                if (b) Log.i(a, "New format " + format);
                break;
            }
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                break;
            }
            default: {
                if (k != 0) {
                    if (b) Log.i(a, "startup lag normal" + ((System.nanoTime() - k) / 1000000.0) + " ms");
                    k = 0;
                }
                boolean render = c.size != 0;
                if ((c.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (h) {
                        l = false;
                        release = true;
                    }
                    else if (i) {
                        l = false;
                    }
                    else {
                        l = true;
                    }

                }
                d.releaseOutputBuffer(index, render);
                if (release) {
                    e.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    d.flush();
                }
                return true;
            }
        }
        // c still holds the flags of the last released buffer, so a status code after end of
        // stream reports the end again unless h or i is set.
        if (!h && !i && (c.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            l = true;
            return true;
        }
        return false;
    }


    public DecoderSurface g() {
        return z;
    }

    /**
     * Microseconds to milliseconds, e.g. 12,345,678 gives 12,345.
     */
    public long h() {
        return H / 1000;
    }

    public int i() {
        return K;
    }

    public int j() {
        return v;
    }

    public int k() {
        return u;
    }

    public boolean l(Context context, String uri) throws IOException {
        if (uri == null) {
            return false;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        e = new MediaExtractor();
        // An asset path must start with the 7 characters "assets/", e.g. "assets/clip.mp4" opens
        // "clip.mp4".
        if (uri.startsWith("assets/")) {
            String assetUri = uri.substring(7);
            AssetFileDescriptor afd1 = context.getAssets().openFd(assetUri);
            e.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(),
                    afd1.getLength());
            retriever.setDataSource(afd1.getFileDescriptor(), afd1.getStartOffset(),
                    afd1.getLength());
            afd1.close();
        }
        else {
            File file = new File(uri);
            e.setDataSource(file.toString());
            retriever.setDataSource(file.toString());
        }

        String orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        retriever.release();
        // Missing rotation metadata is taken as 0.
        K = orientation != null ? Integer.parseInt(orientation) : 0;
        if (b) Log.i(a, "rotation = " + K);
        j = u(e);
        if (j < 0) {
            return false;
        }

        // Selecting only this track limits readSampleData to video samples.
        e.selectTrack(j);
        MediaFormat format = e.getTrackFormat(j);
        u = format.getInteger(MediaFormat.KEY_WIDTH);
        v = format.getInteger(MediaFormat.KEY_HEIGHT);
        s = true;
        H = format.getLong(MediaFormat.KEY_DURATION);
        d = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // z must already exist, as m() ensures, because its surface receives the decoded frames.
        d.configure(format, z.getSurface(), null, 0);
        d.start();
        return true;
    }

    /**
     * repeat and holdAtEnd set h and i, which decide what end of stream does.
     */
    public boolean m(Context context, String uri, boolean repeat, boolean holdAtEnd) throws IOException {
        h = repeat;
        i = holdAtEnd;

        z = new DecoderSurface();
        return l(context, uri);
    }


    public void n() {
        // Skipped while the loop is already parked in a pause.
        if (!r) {
            synchronized (this) {
                if (n != null) {
                    n.pauseDecoding();
                }
            }
        }
    }

    public void o() {
        try {
            n = new DecodeWorker(this, null);
            m = new SpeedController(n);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        n.startDecoding();
    }

    /**
     * Queues one sample. Returns false if a sample was queued, and true at end of input or when no
     * buffer freed up within 10 ms.
     */
    public boolean p() {
        A = d.getInputBuffers();
        int i = d.dequeueInputBuffer(10000);
        if (i >= 0) {
            if (k == -1) {
                k = System.nanoTime();
            }
            ByteBuffer inputBuf = A[i];
            // fill inputBuf with valid data
            int chunkSize = e.readSampleData(inputBuf, 0);
            if (chunkSize < 0) {
                // End of stream -- send empty frame with EOS flag set.
                d.queueInputBuffer(i, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                return true;
            } else {
                if (e.getSampleTrackIndex() != j) {
                    if (b) Log.w(a, "WEIRD: got sample from track " + e.getSampleTrackIndex() +
                            ", expected " + j);
                }
                long presentationTimeUs = e.getSampleTime();
                d.queueInputBuffer(i, 0, chunkSize, presentationTimeUs, 0);
                e.advance();
                return false;
            }
        }
        return true;
    }

    /**
     * Runs one input and one output step under this object's lock until l marks the end.
     */
    public void q() {
        synchronized (this) {
            if (!l) {
                p();
                e();
            }

            if (l) {
                if (b) Log.i(a, "end to read sample ++ " + t);
            }
        }

    }

    public void r() {

        // Each field is nulled after release, so a second call skips it.
        if (d != null) {
            try {
                d.stop();
            } catch (IllegalStateException ex) {
                if (b) Log.w(a, "decoder stop failed", ex);
            }
            d.release();
            d = null;
        }
        if (e != null) {
            e.release();
            e = null;
        }
        if (z != null) {
            z.release();
            z = null;
        }
        c = null;
    }

    @Override
    public void release() {
        synchronized (this) {
            try {
                r();
            } catch (Exception e) {

            }
        }
    }

    public void s() {
        // Only acts while the loop is parked in a pause.
        if (r) {
            synchronized (this) {
                if (n != null) {
                    n.resumeDecoding();
                }
            }
        }
    }

    /**
     * J and M are set first, so when the loop resumes it seeks to M again rather than to the last
     * frame.
     */
    public void t(long position, boolean needPause) throws InterruptedException {
        J = true;
        M = position;

        if (!g) {
            n();
        }
        synchronized (o) {
            // Waits until the loop parks and notifies o, if it is running. After that the extractor
            // and decoder can be moved from this thread.
            if (!r && I) {
                o.wait();
            }
            if (b) Log.i(a, "seek to time:::" + M);
            if (e != null) {
                e.seekTo(1000 * M, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                d.flush();
                // Decodes one frame at the new position while the loop stays paused.
                p();
                e();
            }

            if (!needPause) {
                s();
            }
        }
    }

    public void v(PlaybackListener listener) {
        L = listener;
    }

    private PlaybackListener L;

    /**
     * onFrame(position) is called for each output buffer and onEnd() at end of stream.
     */
    public interface PlaybackListener {

        void onEnd();

        void onFrame(long position);

        void onStart();
    }

    public void w() {
        if (m != null) {
            m.setMaxSpeed();
        }
    }

    public void x(int width, int height) {
        x = width;
        y = height;
    }

    public void y(float spd) {
        if (m != null) {
            m.setSpeed(spd);
        }
    }



    public void z() {
        // A paused loop is resumed first, so it can see the stop flag.
        if (I && g) {
            s();
        }
        if (I) {
            synchronized (this) {
                if (n != null) {
                    f = true;
                    n.requestStop();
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
