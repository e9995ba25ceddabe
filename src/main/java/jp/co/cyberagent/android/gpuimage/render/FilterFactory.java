package jp.co.cyberagent.android.gpuimage.render;

import jp.co.cyberagent.android.gpuimage.l.RenderSettings;

public class FilterFactory {

    /**
     * Only BLEND_TYPE_SCREEN builds a filter; any other type returns null.
     */
    public static a_2 createFilter(RenderSettings.BlendType blendType) {

        a_2 blendFilter = null;

        switch (blendType) {
            case BLEND_TYPE_SCREEN:
                blendFilter = new f_2();
                break;
        }

        return blendFilter;
    }
}
