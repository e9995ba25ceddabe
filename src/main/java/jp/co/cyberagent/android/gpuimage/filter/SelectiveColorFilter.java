package jp.co.cyberagent.android.gpuimage.filter;

/**
 * The selective-colour presets: per-channel curves shaped to shift chosen colour ranges (for
 * instance red lifted in the shadows, blue held down in the highlights), applied as
 * ToneCurveFilter's tone curves.
 */
public class SelectiveColorFilter extends ToneCurveFilter {
}
