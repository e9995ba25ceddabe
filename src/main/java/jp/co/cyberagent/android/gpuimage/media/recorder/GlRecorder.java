package jp.co.cyberagent.android.gpuimage.media.recorder;

/**
 * The GL video recorder a player.DecoderWrapper can be given as its output sink. The wrapper only
 * keeps the reference; no member of the recorder is called from the fork's code in this tree.
 */
public class GlRecorder {
}
