package jp.co.cyberagent.android.gpuimage.n.r;

public interface FrameReceiver {


    void a(String s);
    /**
     * Receives a sample's time, size, advance readiness and track index.
     */
    void b(long presentationTimeUs, int length, boolean isExtractorReadyToAdvance, int audioTrackIndex);
    void c(String s);

}
