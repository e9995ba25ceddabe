/*
 * Blurs the picture with a nine-tap, cross-shaped Gaussian and blends blur and original per pixel
 * by the brightness of a vignette bitmap, which is uploaded to the GPU on the first draw. The
 * constructor keeps the bitmap and onInitFilter() looks up the uniforms. Each draw sends the
 * vignette texture, the darken switch and the blur step after the base filter's own preparation.
 * onDestroyFilter() frees the texture, so a rebuilt filter uploads it again.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Gaussian vignette: the picture is blurred where the vignette image is dark (its edges) and kept
 * sharp where it is light, the blur reaching setBlurSize() steps of one pixel per tap; with
 * setDarken(true) the vignette also darkens the picture. The result is mixed in by the filter level
 * (setFilterLevel()).
 */
public class GaussianVignetteFilter extends BaseFilter {

    /**
     * The centre weight plus twice each tap weight adds to 1: 0.2270 + 2 x (0.1946 + 0.1216 +
     * 0.0541 + 0.0162) = 1.0. Each weight is split, half to the horizontal pair and half to the
     * vertical pair, so flat areas keep their brightness. The vignette's luma picks the mix: white
     * (luma 1) gives the sharp base and black (luma 0) the full blur.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D vignetteTexture;\n"
            + "uniform int hasVignette;\n"
            + "uniform int darken;\n"
            + "uniform highp vec2 texelSize;\n"
            + "uniform highp float blurSize;\n"
            + "uniform lowp float intensity;\n"
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    highp vec2 d = texelSize * blurSize;\n"
            + "    mediump vec3 blurred = base.rgb * 0.2270270270;\n"
            + "    for (int i = 1; i <= 4; i++) {\n"
            + "        mediump float w = i == 1 ? 0.1945945946 : i == 2 ? 0.1216216216 : i == 3 ? 0.0540540541 : 0.0162162162;\n"
            + "        highp float f = float(i);\n"
            + "        blurred += (texture2D(inputImageTexture, textureCoordinate + vec2(d.x * f, 0.0)).rgb\n"
            + "                  + texture2D(inputImageTexture, textureCoordinate - vec2(d.x * f, 0.0)).rgb) * w * 0.5;\n"
            + "        blurred += (texture2D(inputImageTexture, textureCoordinate + vec2(0.0, d.y * f)).rgb\n"
            + "                  + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, d.y * f)).rgb) * w * 0.5;\n"
            + "    }\n"
            + "    lowp vec3 color = base.rgb;\n"
            + "    if (hasVignette == 1) {\n"
            + "        lowp vec3 vignette = texture2D(vignetteTexture, textureCoordinate).rgb;\n"
            + "        color = mix(blurred, base.rgb, dot(vignette, vec3(0.299, 0.587, 0.114)));\n"
            + "        if (darken == 1) {\n"
            + "            color *= vignette;\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(base.rgb, color, intensity), base.a);\n"
            + "}";

    private final Bitmap vignetteBitmap;
    /**
     * -1 means nothing is uploaded yet. While it stays -1, hasVignette is 0 and color stays base,
     * so the output equals the input.
     */
    private int vignetteTexture = -1;
    private float blurSize = 1.0f;
    private boolean darken;

    private int vignetteLocation;
    private int hasVignetteLocation;
    private int darkenLocation;
    private int texelSizeLocation;
    private int blurSizeLocation;

    public GaussianVignetteFilter(Bitmap vignette) {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        vignetteBitmap = vignette;
    }

    public void setBlurSize(float blurSize) {
        this.blurSize = blurSize;
    }

    public void setDarken(boolean darken) {
        this.darken = darken;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        vignetteLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteTexture");
        hasVignetteLocation = GLES20.glGetUniformLocation(getProgram(), "hasVignette");
        darkenLocation = GLES20.glGetUniformLocation(getProgram(), "darken");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
        blurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "blurSize");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Retried on every draw until a non-null, unrecycled bitmap has been uploaded; a recycled
        // bitmap is skipped because its pixels are gone.
        if (vignetteTexture == -1 && vignetteBitmap != null && !vignetteBitmap.isRecycled()) {
            vignetteTexture = OpenGlUtils.loadTexture(vignetteBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        GLES20.glUniform1i(hasVignetteLocation, vignetteTexture != -1 ? 1 : 0);
        bindTexture(3, vignetteTexture, vignetteLocation);
        GLES20.glUniform1i(darkenLocation, darken ? 1 : 0);
        // One texel in texture coordinates; max(1, ...) avoids dividing by zero before a size is
        // set. At 720 pixels wide with blurSize 2, the horizontal taps land 2, 4, 6 and 8 pixels
        // away.
        GLES20.glUniform2f(texelSizeLocation, 1.0f / Math.max(1, getOutputWidth()),
                1.0f / Math.max(1, getOutputHeight()));
        GLES20.glUniform1f(blurSizeLocation, blurSize);
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        // Reset to -1 so a rebuilt filter uploads the bitmap again instead of binding a deleted
        // texture.
        deleteTexture(vignetteTexture);
        vignetteTexture = -1;
    }
}
