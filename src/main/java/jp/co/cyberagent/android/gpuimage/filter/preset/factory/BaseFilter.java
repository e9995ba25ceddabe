package jp.co.cyberagent.android.gpuimage.filter.preset.factory;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * The fork's base filter: GPUImage's GPUImageFilter (served library) under the fork's own
 * member names, so every fork filter can also be drawn by the served GPUImage renderer.
 * <p>
 * Lifecycle: ifNeedInit() builds the program once (onInitFilter() creates it,
 * onFilterInitialized() runs after it), draw() draws, onRenderSizeChanged() and
 * onDisplaySizeChanged() take the output and display size, destroy() destroys and
 * onDestroyFilter() is its hook.
 * Subclasses override the fork's names; the served names (onInit, onDraw, ...) forward to them.
 * <p>
 * Three settings are shared by all presets and reach any fragment shader that declares the
 * matching uniform: setFilterLevel() the filter level ("intensity", 0..1), setSoftenLevel() the
 * soften level ("softenLevel", 0..1) and setSkinBeauty() whether the skin part of a beauty
 * filter runs ("skinBeauty").
 */
public class BaseFilter extends GPUImageFilter {

    // program built and ready to draw; cleared again on destroy
    protected boolean programReady;

    protected float intensity = 1.0f;
    protected float softenLevel = 0.0f;
    protected boolean skinBeauty = true;

    private int intensityLocation = -1;
    private int softenLocation = -1;
    private int skinBeautyLocation = -1;

    // size of the view the output is shown in, see onDisplaySizeChanged()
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
        onInitFilter();
    }

    /**
     * Compiles and links the program and looks up the shared uniforms. Subclasses call
     * super.onInitFilter() first, then look up their own uniforms.
     */
    public void onInitFilter() {
        super.onInit();
        programReady = true;
        intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        softenLocation = GLES20.glGetUniformLocation(getProgram(), "softenLevel");
        skinBeautyLocation = GLES20.glGetUniformLocation(getProgram(), "skinBeauty");
    }

    @Override
    public void onInitialized() {
        onFilterInitialized();
    }

    /**
     * Runs once the program exists and sends the values set before it did.
     */
    public void onFilterInitialized() {
        super.onInitialized();
        setFilterLevel(intensity);
        setSoftenLevel(softenLevel);
        setSkinBeauty(skinBeauty);
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        draw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * Draws the texture through this filter into the bound framebuffer.
     */
    public void draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * The texture this filter rendered into, or -1 when it draws straight into the bound
     * framebuffer (the plain filter does).
     */
    public int getOutputTexture() {
        return -1;
    }

    @Override
    public void onDestroy() {
        onDestroyFilter();
    }

    public void onDestroyFilter() {
        programReady = false;
        super.onDestroy();
    }

    /**
     * The served renderer knows one size; the fork splits it into the view size
     * (onDisplaySizeChanged) and the size the filter renders at (onRenderSizeChanged), given in
     * that order.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        onDisplaySizeChanged(width, height);
        onRenderSizeChanged(width, height);
    }

    public void onRenderSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void setFilterLevel(float intensity) {
        this.intensity = intensity;
        if (programReady) {
            setFloat(intensityLocation, intensity);
        }
    }

    public void setSoftenLevel(float softenLevel) {
        this.softenLevel = softenLevel;
        if (programReady) {
            setFloat(softenLocation, softenLevel);
        }
    }

    public void setSkinBeauty(boolean skinBeauty) {
        this.skinBeauty = skinBeauty;
        if (programReady) {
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
