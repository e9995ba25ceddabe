package jp.co.cyberagent.android.gpuimage.camera.export;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.cyberagent.android.gpuimage.n.t.x.PresetFactory;

/**
 * The fork's beauty camera view: the camera view plus the beauty preset (by default the soften
 * filter) and its soften level, applied under the live filter.
 */
public class BeautyCameraGLSurfaceView extends CameraGLSurfaceView {

    private PresetFactory.FilterType filterType = PresetFactory.FilterType.BEAUTYCAM_FILTER_SOFTEN;
    private float softenLevel = 0.7f;

    public BeautyCameraGLSurfaceView(Context context) {
        super(context);
    }

    public BeautyCameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterType(PresetFactory.FilterType type) {
        this.filterType = type;
        requestRender();
    }

    public void setSoftenLevel(float level) {
        this.softenLevel = level;
        requestRender();
    }
}
