package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * The fork's GL helpers under their short names.
 */
public class f_2 {

    /**
     * Uploads the bitmap as a 2D texture (into usedTexId when it is not -1) and returns the
     * texture id; GPUImage's OpenGlUtils.loadTexture.
     */
    public static int n(Bitmap bitmap, int usedTexId, boolean recycle) {
        return OpenGlUtils.loadTexture(bitmap, usedTexId, recycle);
    }
}
