package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;

/**
 * The selective-colour presets: per-channel curves shaped to shift chosen colour ranges (for
 * instance red lifted in the shadows, blue held down in the highlights), applied as ToneCurveFilter's tone
 * curves.
 */
public class SelectiveColorFilter extends ToneCurveFilter {

    /**
     * Curves in order composite, red, green, blue.
     */
    public void d0(PointF[] rgb, PointF[] red, PointF[] green, PointF[] blue) {
        W(rgb, red, green, blue);
    }
}
