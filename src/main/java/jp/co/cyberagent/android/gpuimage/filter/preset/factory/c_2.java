package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

/**
 * The BEAUTYCAM_FILTER_BLEND preset: the texture-blend filter in its default state (normal mode,
 * no blend image yet), which draws the input unchanged until an image is given through the
 * blend filter's setters.
 */
public class c_2 extends jp.co.cyberagent.android.gpuimage.n.t.c_2 {

    public c_2() {
        super();
    }
}
