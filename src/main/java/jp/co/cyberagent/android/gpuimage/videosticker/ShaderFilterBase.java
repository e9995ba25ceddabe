package jp.co.cyberagent.android.gpuimage.videosticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the face-sticker renderers: shader and bitmap loading, the sticker's size as scales of
 * the face axis, and the step from view pixels to GL coordinates.
 */
public abstract class ShaderFilterBase {

    private static final String TAG = "ShaderFilterBase";

    // sticker width and height as multiples of the face axis length
    protected float widthScale = 1.0f;
    protected float heightScale = 1.0f;

    /**
     * Builds the GL objects; runs on the GL thread.
     */
    public abstract void initialize();

    /**
     * Compiles a shader of the given type, or returns 0 (and logs why) when it does not compile.
     */
    public static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "shader does not compile: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /**
     * Decodes an asset image, or returns null when it is missing or not an image.
     */
    public static Bitmap loadBitmap(Context context, String asset) {
        try (InputStream in = context.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "no sticker image " + asset, e);
            return null;
        }
    }

    /**
     * Turns the positions of quad vertices laid out as (x, y, u, v) from view pixels (y down) into
     * GL coordinates (-1..1, y up), in place; texture coordinates are left alone.
     */
    protected void transformToViewport(float[] vertices, int viewHeight, int viewWidth) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        for (int i = 0; i + 1 < vertices.length; i += 4) {
            vertices[i] = vertices[i] / viewWidth * 2.0f - 1.0f;
            vertices[i + 1] = 1.0f - vertices[i + 1] / viewHeight * 2.0f;
        }
    }
}
