package jp.co.cyberagent.android.gpuimage.export;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.g_2;

/**
 * The fork's GPUImage facade: the served GPUImage with the fork's short names for setting the
 * filter and rendering a bitmap through it off screen.
 */
public class GPUImage extends jp.co.cyberagent.android.gpuimage.GPUImage {

    public GPUImage(Context context) {
        super(context);
    }

    public void z(g_2 filter) {
        setFilter(filter);
    }

    /**
     * The bitmap rendered through the current filter, in a new bitmap of the same size.
     */
    public Bitmap n(Bitmap bitmap) {
        return getBitmapWithFilterApplied(bitmap);
    }
}
