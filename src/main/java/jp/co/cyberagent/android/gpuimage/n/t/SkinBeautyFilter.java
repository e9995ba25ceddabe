/*
 * Smooths and tones skin on the GPU. Each pixel is weighted by the skin mask of its input colour,
 * the beauty level and the skinBeauty flag. By that weight it blends in SoftenFilter's
 * smoothColor, then the skin-tone LUT, and the result is mixed with the input by intensity. The
 * LUT bitmap is uploaded on the first draw where it is usable. Each draw also sends the texel size
 * and level / MAX_LEVEL.
 */
package jp.co.cyberagent.android.gpuimage.n.t;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.SoftenFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Skin beautify at nine levels (the MF1..MF9 presets): on skin-coloured pixels only, an
 * edge-preserving blur whose reach grows with the level, then the skin-tone LUT, both mixed in
 * by level / 9. Nothing happens while skin beauty is off (setSkinBeauty(false)).
 */
public class SkinBeautyFilter extends BaseFilter {

    /**
     * Upper clamp for setBeautyLevel and divisor for the beautyLevel uniform.
     */
    public static final int MAX_LEVEL = 9;

    /**
     * The blur step grows from 1 texel at beautyLevel 0 to 5 texels at 1.0; level 3 gives 1 + 4 x
     * 0.333 = 2.33 texels.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D skinLookupTexture;\n"
            + "uniform int hasSkinLookup;\n"
            + "uniform int skinBeauty;\n"
            + "uniform highp vec2 texelSize;\n"
            + "uniform lowp float beautyLevel;\n"
            + "uniform lowp float intensity;\n"
            + LookupFilter.LOOKUP_FUNCTION
            + LookupFilter.SKIN_FUNCTION
            + SoftenFilter.SMOOTH_FUNCTION
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp float amount = skinMask(base.rgb) * beautyLevel * float(skinBeauty);\n"
            + "    highp vec2 stepSize = texelSize * (1.0 + 4.0 * beautyLevel);\n"
            + "    lowp vec3 color = mix(base.rgb, smoothColor(inputImageTexture, textureCoordinate, stepSize, base.rgb), amount);\n"
            + "    if (hasSkinLookup == 1) {\n"
            + "        color = mix(color, lookup(skinLookupTexture, vec4(color, 1.0)).rgb, amount);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(base.rgb, color, intensity), base.a);\n"
            + "}";

    private final Bitmap skinLookupBitmap;
    private int skinLookupTexture = -1;
    /**
     * The default level of 1 gives a beautyLevel of 1/9, about 0.111.
     */
    private int level = 1;

    private int skinLookupLocation;
    private int hasSkinLookupLocation;
    private int texelSizeLocation;
    private int beautyLevelLocation;

    public SkinBeautyFilter(Bitmap skinTone) {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        skinLookupBitmap = skinTone;
    }

    /**
     * The beauty level, 1..MAX_LEVEL; values outside are clamped.
     */
    public void setBeautyLevel(int level) {
        // Clamps to 0..MAX_LEVEL: 12 becomes 9 and -2 becomes 0. A level of 0 makes beautyLevel 0,
        // so nothing is blended.
        this.level = Math.max(0, Math.min(MAX_LEVEL, level));
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        skinLookupLocation = GLES20.glGetUniformLocation(getProgram(), "skinLookupTexture");
        hasSkinLookupLocation = GLES20.glGetUniformLocation(getProgram(), "hasSkinLookup");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
        beautyLevelLocation = GLES20.glGetUniformLocation(getProgram(), "beautyLevel");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (skinLookupTexture == -1 && skinLookupBitmap != null && !skinLookupBitmap.isRecycled()) {
            skinLookupTexture = OpenGlUtils.loadTexture(skinLookupBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        GLES20.glUniform1i(hasSkinLookupLocation, skinLookupTexture != -1 ? 1 : 0);
        bindTexture(3, skinLookupTexture, skinLookupLocation);
        // Math.max keeps the divisor at least 1 while the output size is still 0; a 1080-wide
        // output gives about 0.000926.
        GLES20.glUniform2f(texelSizeLocation, 1.0f / Math.max(1, getOutputWidth()),
                1.0f / Math.max(1, getOutputHeight()));
        // The float cast keeps 3 / 9 at 0.333 instead of integer 0.
        GLES20.glUniform1f(beautyLevelLocation, (float) level / MAX_LEVEL);
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        // Resetting to -1 lets the next draw after re-init upload the bitmap again.
        deleteTexture(skinLookupTexture);
        skinLookupTexture = -1;
    }
}
