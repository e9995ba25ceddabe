package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

/**
 * Describes a downloadable or bundled preset filter by its files; FilterUtils.createPresetFilter()
 * builds the filter from it. Paths are asset paths when isAsset is set, file paths otherwise.
 */
public class CommonFilterInfo {

    // blend mode of the blend image (a BlendModes constant), -1 when none is given
    public int blendMode = -1;
    // lookup table image (512x512, 64 levels)
    public String lutPath;
    // image blended over the result
    public String blendPath;
    // Photoshop curve file (.acv)
    public String curvePath;
    // the original: no filter at all
    public boolean isOrigin;
    // paths are assets
    public boolean isAsset;
}
