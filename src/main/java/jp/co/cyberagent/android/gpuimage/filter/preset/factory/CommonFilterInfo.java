package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

/**
 * Describes a downloadable or bundled preset filter by its files; FilterUtils.createPresetFilter()
 * builds the filter from it. Paths are asset paths when f is set, file paths otherwise.
 */
public class CommonFilterInfo {

    // blend mode of the blend image (a BlendModes constant), -1 when none is given
    public int a = -1;
    // lookup table image (512x512, 64 levels)
    public String b;
    // image blended over the result
    public String c;
    // Photoshop curve file (.acv)
    public String d;
    // the original: no filter at all
    public boolean e;
    // paths are assets
    public boolean f;
}
