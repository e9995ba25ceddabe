/*
 * Callbacks for a listener that receives PCM byte chunks and loop notices.
 */
package jp.co.cyberagent.android.gpuimage.n.r;

public interface PcmListener {

    void onLoop();
    void b();
    void onPcm(byte[] data, int length, long time);
}
