package jp.co.cyberagent.android.gpuimage.filter;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

/**
 * The "original" entry of the filter lists: draws the picture unchanged (GPUImage's pass-through
 * shaders).
 */
public class OriginalFilter extends BaseFilter {

    public OriginalFilter() {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, GPUImageFilter.NO_FILTER_FRAGMENT_SHADER);
    }
}
