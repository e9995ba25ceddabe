package jp.co.cyberagent.android.gpuimage;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * The full-screen quad the fork draws with: b the vertex positions (GPUImageRenderer.CUBE), g the
 * texture coordinates that show a bitmap upright (TextureRotationUtil.TEXTURE_NO_ROTATION).
 */
public class i_2 {

    public static final float[] b = GPUImageRenderer.CUBE;

    public static final float[] g = TextureRotationUtil.TEXTURE_NO_ROTATION;
}
