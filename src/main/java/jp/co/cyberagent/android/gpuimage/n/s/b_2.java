package jp.co.cyberagent.android.gpuimage.n.s;

/**
 * Holder of a decoded frame, declared (never assigned) by the movie decoders n.r.GPUMovieDecoder
 * and n.r.VideoDecoder; nothing of it is used in this tree.
 */
public class b_2 {
}
