/*
 * Decodes the first audio track of a file with MediaExtractor and MediaCodec and hands each
 * decoded PCM buffer, with its presentation time, to a PcmListener. The constructor opens the file
 * and starts the codec; start() then creates a DecodeWorker and a SpeedController that reads that
 * worker's clock. runDecode(), the DecodeControl entry point, runs the decode loop on the calling
 * thread. Other threads steer the loop through the volatile paused and stopRequested flags and a
 * wait/notify handshake on lock: a paused loop parks with seekRequested set, which lets seekTo()
 * reposition the extractor and flush the codec before the loop goes on.
 */
package jp.co.cyberagent.android.gpuimage.player;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.n.r.GPUMovieDecoder;
import jp.co.cyberagent.android.gpuimage.n.r.PcmListener;

/**
 * 音频解码器。
 */
@SuppressLint(value = "NewApi")
public class MediaAudioDecoder implements DecodeWorker.DecodeControl {

    private static final String TAG = "MediaAudioDecoder";
    private static boolean DEBUG = true;

    /**
     * Reused by every dequeueOutputBuffer call; after a pause its presentationTimeUs, the last
     * output time, is where the loop seeks back to.
     */
    private MediaCodec.BufferInfo bufferInfo;
    private MediaCodec codec;
    private MediaExtractor extractor;
    private ByteBuffer[] inputBuffers;
    private boolean looping;

    private String path;
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;

    private int audioTrackIndex;
    /**
     * Scratch array for PCM bytes, reallocated only when a buffer's size differs from bufferSize;
     * the same array is refilled for later buffers, so bytes a listener keeps after onPcm returns
     * get overwritten.
     */
    private byte[] pcmBuffer = null;
    private int bufferSize = 0;

    public DecodeWorker renderer;
    private boolean running = false;
    private boolean prepared = false;
    /**
     * Written by control threads and read by the decode loop on each pass, hence volatile.
     */
    public volatile boolean stopRequested = false;
    public volatile boolean paused = false;
    private boolean playing = false;
    /**
     * Set by the loop when it parks on pause; it tells seekTo that the loop has parked and makes
     * the loop seek and flush when it wakes.
     */
    private boolean seekRequested = false;
    private boolean started;
    private boolean active = true;
    private boolean seekByTime = false;
    private long seekTimeMs;
    private SpeedController speedController;

    private PcmListener frameListener;

    /**
     * -1 until the first input buffer is queued, then the nanoTime of that moment, then 0 once the
     * first output buffer has been timed.
     */
    private volatile long startTimeNs = -1;

    public ByteBuffer[] getOutputBuffers() {
        return codecOutputBuffers;
    }

    public MediaCodec.BufferInfo getBufferInfo() {
        return bufferInfo;
    }

    /**
     * Opens the file and starts the codec right away; if that fails, prepared stays false and
     * start() does nothing.
     */
    public MediaAudioDecoder(String path) {
        this.path = path;
        initCodec();
    }

    private void runDecodeLoop(MediaExtractor extractor, int audioTrackIndex,
                               MediaCodec decoder, GPUMovieDecoder.FrameCallback frameSync) {
        // Each dequeue call blocks for up to 10 ms, so the loop checks the stop and pause flags
        // again after about 20 ms of codec waiting at most, plus any pacing sleep.
        final int TIMEOUT_USEC = 10000;
        inputBuffers = decoder.getInputBuffers();
        renderer.onDecodeStart();

        boolean outputDone = false;
        boolean inputDone = false;
        bufferInfo = new MediaCodec.BufferInfo();
        while (!outputDone) {
            if (stopRequested) {
                renderer.onDecodeEnd();
                return;
            }

            // Park handshake: the loop marks seekRequested, notifies a seekTo() waiting on lock,
            // then waits until resume() clears paused and calls notifyAll. paused is read again
            // inside the lock, so a resume() that ran after the first check does not leave the
            // loop waiting.
            if (paused) {
                synchronized (lock) {
                    try {
                        seekRequested = true;
                        renderer.setPaused(true);
                        lock.notify();
                        if (paused) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On waking, the loop repositions itself: to seekTimeMs when seekTo set it, otherwise
            // back to the last output time. It then flushes the codec so no pre-seek samples come
            // out, and makes frameSync rebase on the next timestamp.
            if (seekRequested) {

                seekRequested = false;
                renderer.setPaused(false);
                {
                    if (seekByTime) {
                        extractor.seekTo(seekTimeMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    } else {
                        extractor.seekTo(bufferInfo.presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    }
                    seekByTime = false;
                    decoder.flush();
                    if (frameSync != null) {
                        frameSync.loopReset();
                    }
                }
            }

            if (!inputDone) {
                // Input side: moves one compressed sample from the extractor into the codec if an
                // input buffer frees up within the timeout.
                int inputBufIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    if (startTimeNs == -1) {
                        startTimeNs = System.nanoTime();
                    }
                    ByteBuffer inputBuf = inputBuffers[inputBufIndex];
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // readSampleData returns a negative size when no samples remain; an empty
                    // buffer flagged end of stream is queued, and no more input is read until a
                    // loop rewind clears inputDone.
                    if (chunkSize < 0) {
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        if (extractor.getSampleTrackIndex() != audioTrackIndex) {
                            String msg = "WEIRD: got sample from track " + extractor.getSampleTrackIndex()
                                    + ", expected " + audioTrackIndex;
                        }
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);
                        extractor.advance();
                    }
                }
            }

            if (!outputDone) {
                // The three INFO_ statuses are negative and carry no data: retry, refresh the
                // output buffer array, or a format change. Any other negative value is thrown, and
                // runDecode wraps it again.
                int decoderStatus = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat newFormat = decoder.getOutputFormat();
                    if (DEBUG) {
                        String msg = "decoder output format changed: " + newFormat;
                    }
                } else if (decoderStatus < 0) {
                    throw new RuntimeException(
                            "unexpected result from decoder.dequeueOutputBuffer: " +
                                    decoderStatus);
                } else { // decoderStatus >= 0
                    if (startTimeNs != 0) {
                        // Delay from the first buffer of input to the first buffer of output.
                        long nowNsec = System.nanoTime();
                        String msg = "startup lag thread" + ((nowNsec - startTimeNs) / 1000000.0) + " ms";
                        startTimeNs = 0;
                    }
                    boolean doLoop = false;

                    // At end of stream the loop rewinds when looping is set; otherwise it finishes
                    // after delivering this last buffer.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (looping) {
                            doLoop = true;
                        } else {
                            outputDone = true;
                        }
                    }

                    boolean doRender = bufferInfo.size != 0;
                    if (bufferInfo.size != 0 && frameSync != null) {
                        // SpeedController sleeps inside preRender(pts), so this call holds back the
                        // PCM delivery below until the buffer's paced time.
                        frameSync.preRender(bufferInfo.presentationTimeUs);
                    }
                    if (DEBUG) {
                        String msg = "mDecordBufferInfo.presentationTimeUs=" + bufferInfo.presentationTimeUs + ", decoderStatus=" + decoderStatus + ", mDecordBufferInfo.size =" + bufferInfo.size;
                    }

                    //吐出pcm数据
                    ByteBuffer outputBuffer = codecOutputBuffers[decoderStatus];
                    if (pcmBuffer == null || bufferSize != bufferInfo.size) {
                        pcmBuffer = new byte[bufferInfo.size];
                        bufferSize = bufferInfo.size;
                        String msg = "mDecordBufferInfo.size = " + bufferInfo.size;
                    }
                    try {
                        // get() fills the whole array from the buffer's position, and clear()
                        // resets position and limit before the codec reuses the buffer; an
                        // exception here is printed and the listener still receives the array.
                        outputBuffer.get(pcmBuffer);
                        ((Buffer) outputBuffer).clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (null != frameListener) {
                        frameListener.onPcm(pcmBuffer, bufferInfo.size, bufferInfo.presentationTimeUs);
                    }

                    decoder.releaseOutputBuffer(decoderStatus, doRender);

                    // Rewind for looping. Seeking to 0 and flushing restarts decoding, frameSync
                    // rebases, listeners get onLoop() (rewind), and input reading resumes.
                    if (doLoop) {
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                        decoder.flush();    // reset decoder state
                        if (frameSync != null) {
                            frameSync.loopReset();
                        }
                        if (null != frameListener) {
                            frameListener.onLoop();
                        }
                        inputDone = false;
                    }
                }
            }
        }
        // Only a loop that reached end of stream gets here and clears playing before onDecodeEnd;
        // a stop request returns earlier and leaves playing set.
        if (outputDone) {
            playing = false;
            renderer.onDecodeEnd();
        }
    }

    /**
     * Any failure while opening the file, finding an audio track or configuring the codec is
     * printed and leaves prepared false; the buffer arrays are fetched only after the codec has
     * started.
     */
    private void initCodec() {
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            audioTrackIndex = selectAudioTrack();
            if (audioTrackIndex == -1) {
                throw new RuntimeException("error audiotrackindex == -1.");
            }
            MediaFormat inputFormat = extractor.getTrackFormat(audioTrackIndex);
            String mime = inputFormat.getString(MediaFormat.KEY_MIME);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(inputFormat, null, null, 0);
            codec.start();
            String msg = "mime " + mime;
        } catch (Exception e) {
            e.printStackTrace();
            prepared = false;
            return;
        }

        codecInputBuffers = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();

        String msg = "codecInputBuffers.length=" + codecInputBuffers.length + ", codecOutputBuffers.length=" + codecOutputBuffers.length;
        prepared = true;
    }

    /**
     * Stops and releases the codec, then the extractor, and nulls both; seekTo checks extractor
     * for null before touching either.
     */
    private void releaseResources() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        bufferInfo = null;
    }

    /**
     * Selects the audio track, if any.
     *
     * @return the track index, or -1 if no audio track is found.
     */
    private int selectAudioTrack() {
        // Picks the first track whose MIME type starts with "audio" and selects it on the
        // extractor, so readSampleData returns only that track's samples.
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio")) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Monitor for the pause handshake between the decode loop, resume(), setPlaying() and
     * seekTo().
     */
    private final Object lock = new Object();

    @Override
    public void resume() {
        // paused is cleared before notifying so the woken loop reads it as false; notifyAll wakes
        // the parked loop and any seekTo() waiting on lock.
        paused = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void runDecode() {
        try {
            // Returns when the loop ends or stops; any exception it throws comes back wrapped in a
            // RuntimeException.
            runDecodeLoop(extractor, audioTrackIndex, codec, speedController);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setPlaying(boolean playing) {
        this.playing = playing;
        // The loop can end without parking: a seekTo() waiting for it to park is woken then.
        if (!playing) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Acts only while the loop is not parked with seekRequested set.
     */
    public void pauseRenderer() {
        if (!seekRequested) {
            synchronized (MediaAudioDecoder.this) {
                if (renderer != null) {
                    renderer.pauseDecoding();
                }
            }
        }
    }

    public void resumeRenderer() {
        if (seekRequested) {
            synchronized (MediaAudioDecoder.this) {
                if (renderer != null) {
                    renderer.resumeDecoding();
                }
            }
        }
    }

    /**
     * Blocks until a running decode loop has parked or ended, unless it is already parked. It then
     * seeks and flushes from the caller's thread. seekByTime stays true, so the loop seeks to the
     * same time again when it wakes.
     */
    public void seekTo(long ms, boolean keepPaused) throws InterruptedException {

        seekByTime = true;
        seekTimeMs = ms;

        if (!paused) {
            pauseRenderer();
        }

        synchronized (lock) {
            // Waits only while the loop is playing and not yet parked; the loop's park or
            // setPlaying(false) wakes it. If the loop is parked or not playing, the seek happens
            // at once.
            if (!seekRequested && playing) {
                lock.wait();
            }
            {
                String msg = "seek to time:::" + seekTimeMs;
                if (extractor != null) {
                    // Seeks in microseconds, e.g. 2500 ms becomes 2500000, and flushes the codec
                    // so buffers queued before the seek are dropped.
                    extractor.seekTo(seekTimeMs * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    codec.flush();
                }
            }
            if (!keepPaused) {
                resumeRenderer();
            }
        }
    }

    public void setFrameListener(PcmListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setMaxSpeed() {
        if (speedController != null) {
            speedController.setMaxSpeed();
        }
    }

    public void setSpeed(float speed) {
        if (speedController != null) {
            speedController.setSpeed(speed);
        }
    }

    public void start() {
        if (!prepared) {
            return;
        }
        try {
            // The SpeedController reads the new worker's clock, and both exist before
            // startDecoding() is called. An IOException from the worker constructor is printed,
            // and start returns when no worker was made.
            renderer = new DecodeWorker(this, null);
            speedController = new SpeedController(renderer);
        } catch (IOException e) {
            e.printStackTrace();
            if (renderer == null) {
                return;
            }
        }
        renderer.startDecoding();
    }

    public void stopDecoding() {
        // A parked loop is woken first so it can reach the stopRequested check; nothing happens
        // unless playing is set.
        if (playing && paused) {
            resumeRenderer();
        }
        if (playing) {
            synchronized (MediaAudioDecoder.this) {
                if (renderer != null) {

                    stopRequested = true;
                    renderer.requestStop();
                }
            }
        }
    }

    @Override
    public void release() {
        // Releases under this object's monitor, the same one that pauseRenderer, resumeRenderer
        // and stopDecoding hold.
        synchronized (MediaAudioDecoder.this) {
            try {
                releaseResources();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
