package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

import jp.co.cyberagent.android.gpuimage.n.t.TextureBlendFilter;

/**
 * The BEAUTYCAM_FILTER_BLEND preset: the texture-blend filter in its default state (normal mode,
 * no blend image yet), which draws the input unchanged until an image is given through the
 * blend filter's setters.
 */
public class BlendPresetFilter extends TextureBlendFilter {

    public BlendPresetFilter() {
        super();
    }
}
