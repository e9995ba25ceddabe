package jp.co.cyberagent.android.gpuimage.render;

/**
 * Screen blend: the overlay lightens the picture, 1 - (1 - base)(1 - overlay); black in the
 * overlay leaves the picture as it is.
 */
public class ScreenBlendFilter extends BlendFilter {

    @Override
    protected String blendExpression() {
        return "vec3(1.0) - (vec3(1.0) - base) * (vec3(1.0) - overlay)";
    }
}
