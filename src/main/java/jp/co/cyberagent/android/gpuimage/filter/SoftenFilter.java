/*
 * Smooths the picture with a weighted average in which neighbours of a similar colour count most,
 * then multiplies in a vignette bitmap uploaded on the first draw. SMOOTH_FUNCTION is public GLSL
 * that other shaders can paste before their main(). This shader calls it with a step of two
 * texels.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * The camera's soften filter: an edge-preserving blur (neighbours that differ much from the pixel
 * count less, so outlines stay sharp) mixed in by the soften level (setSoftenLevel(), 0..1), then a
 * light vignette image multiplied over it at the filter level (setFilterLevel()).
 */
public class SoftenFilter extends BaseFilter {

    /**
     * GLSL: the edge-preserving average of a pixel's 16 neighbours at one and two steps.
     */
    public static final String SMOOTH_FUNCTION = ""
            + "mediump vec4 weighted(sampler2D image, highp vec2 uv, lowp vec3 center)\n"
            + "{\n"
            + "    lowp vec3 c = texture2D(image, uv).rgb;\n"
            + "    mediump float w = 1.0 - smoothstep(0.0, 0.3, distance(c, center));\n"
            + "    return vec4(c * w, w);\n"
            + "}\n"
            + "lowp vec3 smoothColor(sampler2D image, highp vec2 uv, highp vec2 stepSize, lowp vec3 center)\n"
            + "{\n"
            + "    mediump vec4 sum = vec4(center, 1.0);\n"
            + "    for (int i = 1; i <= 2; i++) {\n"
            + "        highp vec2 d = stepSize * float(i);\n"
            + "        sum += weighted(image, uv + vec2(d.x, 0.0), center);\n"
            + "        sum += weighted(image, uv - vec2(d.x, 0.0), center);\n"
            + "        sum += weighted(image, uv + vec2(0.0, d.y), center);\n"
            + "        sum += weighted(image, uv - vec2(0.0, d.y), center);\n"
            + "        sum += weighted(image, uv + d * 0.7071, center);\n"
            + "        sum += weighted(image, uv - d * 0.7071, center);\n"
            + "        sum += weighted(image, uv + vec2(d.x, -d.y) * 0.7071, center);\n"
            + "        sum += weighted(image, uv + vec2(-d.x, d.y) * 0.7071, center);\n"
            + "    }\n"
            + "    return sum.rgb / sum.a;\n"
            + "}\n";

    /**
     * Each neighbour weighs 1 - smoothstep(0, 0.3, colour distance): an identical colour counts 1
     * and one 0.3 or more away counts 0, so edges are not smeared. The centre always counts 1, so
     * the division never hits zero. Diagonal samples are scaled by 0.7071 to lie as far out as the
     * straight ones. With a step of 2 texels, the rings lie 2 and 4 pixels away. softenLevel 0
     * keeps the input and 1 gives the full smoothing. Intensity only scales the vignette.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D vignetteTexture;\n"
            + "uniform int hasVignette;\n"
            + "uniform highp vec2 texelSize;\n"
            + "uniform lowp float softenLevel;\n"
            + "uniform lowp float intensity;\n"
            + SMOOTH_FUNCTION
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec3 color = mix(base.rgb, smoothColor(inputImageTexture, textureCoordinate, texelSize * 2.0, base.rgb), softenLevel);\n"
            + "    if (hasVignette == 1) {\n"
            + "        color = mix(color, color * texture2D(vignetteTexture, textureCoordinate).rgb, intensity);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(color, base.a);\n"
            + "}";

    private final Bitmap vignetteBitmap;
    /**
     * -1 until the vignette is uploaded; while it is -1, hasVignette is 0 and only the smoothing
     * applies.
     */
    private int vignetteTexture = -1;
    private int vignetteLocation;
    private int hasVignetteLocation;
    private int texelSizeLocation;

    public SoftenFilter(Bitmap vignette) {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        vignetteBitmap = vignette;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        vignetteLocation = GLES20.glGetUniformLocation(getProgram(), "vignetteTexture");
        hasVignetteLocation = GLES20.glGetUniformLocation(getProgram(), "hasVignette");
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Retried on every draw until a non-null, unrecycled bitmap has been uploaded.
        if (vignetteTexture == -1 && vignetteBitmap != null && !vignetteBitmap.isRecycled()) {
            vignetteTexture = OpenGlUtils.loadTexture(vignetteBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        GLES20.glUniform1i(hasVignetteLocation, vignetteTexture != -1 ? 1 : 0);
        bindTexture(3, vignetteTexture, vignetteLocation);
        // One texel per axis; max(1, ...) avoids dividing by zero before a size is set. At
        // 1080x1920 this is about (0.00093, 0.00052).
        GLES20.glUniform2f(texelSizeLocation, 1.0f / Math.max(1, getOutputWidth()),
                1.0f / Math.max(1, getOutputHeight()));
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
