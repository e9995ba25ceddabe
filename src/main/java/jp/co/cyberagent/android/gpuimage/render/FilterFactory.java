/*
 * Maps a blend type to a new blend filter; only BLEND_TYPE_SCREEN yields one (a
 * ScreenBlendFilter), and any other type returns null.
 */
package jp.co.cyberagent.android.gpuimage.render;

import jp.co.cyberagent.android.gpuimage.l.RenderSettings;

public class FilterFactory {

    public static BlendFilter createFilter(RenderSettings.BlendType blendType) {

        BlendFilter blendFilter = null;

        switch (blendType) {
            case BLEND_TYPE_SCREEN:
                blendFilter = new ScreenBlendFilter();
                break;
        }

        return blendFilter;
    }
}
