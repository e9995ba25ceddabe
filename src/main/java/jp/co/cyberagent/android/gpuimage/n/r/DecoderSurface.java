package jp.co.cyberagent.android.gpuimage.n.r;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import jp.co.cyberagent.android.gpuimage.n.GlTextureUtils;

/**
 * The surface VideoDecoder renders into: an external texture, its SurfaceTexture and the
 * Surface handed to MediaCodec. Made on the GL thread; the renderer latches frames into the
 * texture (getTextureId()) with the SurfaceTexture.
 */
public class DecoderSurface {

    private int textureId;
    private SurfaceTexture surfaceTexture;
    private Surface surface;

    public DecoderSurface() {
        textureId = GlTextureUtils.createExternalTexture();
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
    }

    public Surface getSurface() {
        return surface;
    }

    public int getTextureId() {
        return textureId;
    }

    /**
     * Releases the surface, the SurfaceTexture and the texture; the texture needs the GL context
     * that made it.
     */
    public void release() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
    }
}
