package jp.co.cyberagent.android.gpuimage.n.r;

public interface FrameReceiver {


    void onStart(String s);
    /**
     * Receives a frame's playback time in microseconds, texture id, a readiness flag and rotation.
     */
    void onFrame(long timeUs, int textureId, boolean isExtractorReadyToAdvance, int rotation);
    void onEnd(String s);

}
