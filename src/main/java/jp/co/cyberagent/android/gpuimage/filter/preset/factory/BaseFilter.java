package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The fork's base filter: GPUImage's GPUImageFilter (served library) under the fork's short
 * member names, so every fork filter can also be drawn by the served GPUImage renderer.
 * <p>
 * Lifecycle: ifNeedInit() builds the program once (s() creates it, t() runs after it), a() draws,
 * u() and v() take the output and display size, destroy() destroys and q() is its hook.
 * Subclasses override the short names; the served names (onInit, onDraw, ...) forward to them.
 * <p>
 * Three settings are shared by all presets and reach any fragment shader that declares the
 * matching uniform: B() the filter level ("intensity", 0..1), L() the soften level
 * ("softenLevel", 0..1) and I() whether the skin part of a beauty filter runs ("skinBeauty").
 */
public class BaseFilter extends GPUImageFilter {

    // program built and ready to draw; cleared again on destroy
    protected boolean z;

    protected float intensity = 1.0f;
    protected float softenLevel = 0.0f;
    protected boolean skinBeauty = true;

    private int intensityLocation = -1;
    private int softenLocation = -1;
    private int skinBeautyLocation = -1;

    // size of the view the output is shown in, see v()
    protected int displayWidth;
    protected int displayHeight;

    public BaseFilter() {
        super();
    }

    public BaseFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        s();
    }

    /**
     * Compiles and links the program and looks up the shared uniforms. Subclasses call super.s()
     * first, then look up their own uniforms.
     */
    public void s() {
        super.onInit();
        z = true;
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        softenLocation = GLES20.glGetUniformLocation(getProgram(), "softenLevel");
        skinBeautyLocation = GLES20.glGetUniformLocation(getProgram(), "skinBeauty");
    }

    @Override
    public void onInitialized() {
        t();
    }

    /**
     * Runs once the program exists and sends the values set before it did.
     */
    public void t() {
        super.onInitialized();
        B(intensity);
        L(softenLevel);
        I(skinBeauty);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        a(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * Draws the texture through this filter into the bound framebuffer.
     */
    public void a(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * The texture this filter rendered into, or -1 when it draws straight into the bound
     * framebuffer (the plain filter does).
     */
    public int k() {
        return -1;
    }

    @Override
    public void onDestroy() {
        q();
    }

    public void q() {
        z = false;
        super.onDestroy();
    }

    /**
     * The served renderer knows one size; the fork splits it into the view size (v) and the size
     * the filter renders at (u), given in that order.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        v(width, height);
        u(width, height);
    }

    public void u(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    public void v(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void B(float intensity) {
        this.intensity = intensity;
        if (z) {
            setFloat(intensityLocation, intensity);
        }
    }

    public void L(float softenLevel) {
        this.softenLevel = softenLevel;
        if (z) {
            setFloat(softenLocation, softenLevel);
        }
    }

    public void I(boolean skinBeauty) {
        this.skinBeauty = skinBeauty;
        if (z) {
            setInteger(skinBeautyLocation, skinBeauty ? 1 : 0);
        }
    }

    /**
     * Binds a texture to a unit and points a sampler uniform at it; skipped for textures not
     * loaded (-1).
     */
    protected static void bindTexture(int unit, int textureId, int samplerLocation) {
        if (textureId == -1) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(samplerLocation, unit);
    }

    protected static void deleteTexture(int textureId) {
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
    }
}
