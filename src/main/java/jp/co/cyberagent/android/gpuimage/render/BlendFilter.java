/*
 * Renders one pass that writes the picture, optionally blended with an overlay, into an offscreen
 * texture that a later stage can sample. Two shader programs share one vertex shader and differ
 * only in the overlay sampler type. externalOverlay picks which program draw() uses on each call,
 * so it may change between frames. The subclass's blendExpression() is built into both fragment
 * shaders at init(). setOutputSize() owns the framebuffer and its texture until the next resize or
 * destroy(). Overlay name, opacity and output size are plain fields that draw() reads at draw
 * time, without locking.
 */
package jp.co.cyberagent.android.gpuimage.render;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Blend stage of RenderFilterGroup: draws a picture texture, rotated by 0/90/180/270 degrees, with
 * an overlay texture (setOverlayTexture()) laid over it at an opacity in percent (setOpacity()),
 * into a texture of its own (getOutputTexture()). The overlay may be a plain texture or a
 * SurfaceTexture's external one (setExternalOverlay(true)); it is not rotated. Subclasses give the
 * blend formula.
 * <p>
 * init() builds the programs and setOutputSize() the target texture, both on the GL thread; draw()
 * draws nothing before both.
 */
public abstract class BlendFilter {

    /**
     * The overlay is sampled by screen position, not by the rotated coordinates, so it keeps its
     * place whatever the rotation: clip-space x of -1 maps to 0, 0 maps to 0.5 and 1 maps to 1.
     */
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "varying highp vec2 overlayCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    overlayCoordinate = position.xy * 0.5 + 0.5;\n"
            + "}";

    private int program;
    private int externalProgram;
    private boolean externalOverlay;
    /**
     * -1 or 0 means no overlay, since draw() samples it only when the name is above 0.
     */
    private int overlayTexture = -1;
    /**
     * Weight from 0 to 1, set by setOpacity().
     */
    private float opacity;
    private int width;
    private int height;
    /**
     * -1 until setOutputSize() and again after deleteFrameBuffer(); draw() checks frameBuffer
     * against it.
     */
    private int frameBuffer = -1;
    private int frameBufferTexture = -1;

    private final FloatBuffer cubeBuffer = floatBuffer(GPUImageRenderer.CUBE);

    /**
     * GLSL expression of the blended colour from lowp vec3 base and overlay.
     */
    protected abstract String blendExpression();

    /**
     * The two variants differ only in the extension line and the overlay sampler type, which
     * samplerExternalOES needs. The overlay is mixed in by opacity times its own alpha: opacity
     * 0.4 and layer alpha 0.5 give 20% blended colour and 80% picture. The output keeps the
     * picture's alpha.
     */
    private String fragmentShader(boolean external) {
        return (external ? "#extension GL_OES_EGL_image_external : require\n" : "")
                + "varying highp vec2 textureCoordinate;\n"
                + "varying highp vec2 overlayCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + (external ? "uniform samplerExternalOES overlayTexture;\n" : "uniform sampler2D overlayTexture;\n")
                + "uniform int hasOverlay;\n"
                + "uniform lowp float opacity;\n"
                + "void main()\n"
                + "{\n"
                + "    lowp vec4 picture = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    lowp vec3 color = picture.rgb;\n"
                + "    if (hasOverlay == 1) {\n"
                + "        lowp vec4 layer = texture2D(overlayTexture, overlayCoordinate);\n"
                + "        lowp vec3 base = picture.rgb;\n"
                + "        lowp vec3 overlay = layer.rgb;\n"
                + "        color = mix(base, " + blendExpression() + ", opacity * layer.a);\n"
                + "    }\n"
                + "    gl_FragColor = vec4(color, picture.a);\n"
                + "}";
    }

    /**
     * Builds both programs (plain and external overlay). The blends here read nothing from the
     * context.
     */
    public void init(Context context) {
        // blendExpression() is read here, once per program, so a subclass must return a valid GLSL
        // expression over base and overlay by the time init() runs.
        program = OpenGlUtils.loadProgram(VERTEX_SHADER, fragmentShader(false));
        externalProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, fragmentShader(true));
    }

    public void setExternalOverlay(boolean externalOverlay) {
        this.externalOverlay = externalOverlay;
    }

    public void setOverlayTexture(int overlayTexture) {
        this.overlayTexture = overlayTexture;
    }

    public void setOpacity(int opacityPercent) {
        // Clamped to 0..100 before scaling: 150 gives 1.0, -20 gives 0, and 40 gives 0.4.
        opacity = Math.max(0, Math.min(100, opacityPercent)) / 100.0f;
    }

    public void setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
        // The old objects are deleted first, so a resize replaces the texture and framebuffer
        // rather than leaving the previous ones allocated.
        deleteFrameBuffer();
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        frameBufferTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture);
        // Null data only reserves width by height RGBA storage; draw() fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        frameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBufferTexture, 0);
        // Both bindings are cleared so later GL calls don't touch the new target.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Draws the picture texture, turned by rotation degrees, with the overlay into
     * getOutputTexture().
     */
    public void draw(int textureId, int rotation) {
        int current = externalOverlay ? externalProgram : program;
        // Nothing is drawn before init(), after destroy() has set the programs back to 0, or
        // before setOutputSize().
        if (current == 0 || frameBuffer == -1) {
            return;
        }
        // The caller's framebuffer binding is saved and restored at the end, so this pass leaves
        // the caller's render target bound as it found it.
        int[] previousFrameBuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, previousFrameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(current);

        // Only the picture's texture coordinates follow the rotation; the overlay's come from the
        // vertex position, so it is never turned.
        FloatBuffer textureBuffer = floatBuffer(TextureRotationUtil.getRotation(Rotation.fromInt(rotation), false, false));
        int position = GLES20.glGetAttribLocation(current, "position");
        int coordinate = GLES20.glGetAttribLocation(current, "inputTextureCoordinate");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(coordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(coordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(current, "inputImageTexture"), 0);
        // Unit 1 is bound only when there is an overlay; hasOverlay also tells the shader to skip
        // sampling it.
        boolean hasOverlay = overlayTexture > 0;
        if (hasOverlay) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(externalOverlay ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, overlayTexture);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(current, "overlayTexture"), 1);
        }
        GLES20.glUniform1i(GLES20.glGetUniformLocation(current, "hasOverlay"), hasOverlay ? 1 : 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(current, "opacity"), opacity);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, previousFrameBuffer[0]);
    }

    /**
     * The texture draw() draws into, -1 before setOutputSize().
     */
    public int getOutputTexture() {
        return frameBufferTexture;
    }

    public void destroy() {
        // Each name is reset to its sentinel, so a second destroy() deletes nothing twice.
        deleteFrameBuffer();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (externalProgram != 0) {
            GLES20.glDeleteProgram(externalProgram);
            externalProgram = 0;
        }
    }

    private void deleteFrameBuffer() {
        if (frameBufferTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{frameBufferTexture}, 0);
            frameBufferTexture = -1;
        }
        if (frameBuffer != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            frameBuffer = -1;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // Direct and in native order because GL reads the memory itself; 4 bytes per float, and
        // position 0 so GL reads from the start.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
