/*
 * Grades each pixel on the GPU through a colour lookup table and, for skin, a second table, both
 * held as bitmaps until drawing. Construction only stores the bitmaps. onInitFilter caches the
 * uniform locations. Each onDrawArraysPre uploads any usable table not yet on the GPU, tells the
 * shader which tables exist through the hasLookup and hasSkinLookup flags, and binds them.
 * onDestroyFilter frees both textures and resets their ids to -1, so the next draw after a new
 * init uploads them again from the same bitmaps.
 */
package jp.co.cyberagent.android.gpuimage.n.t;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Lookup-table filter: maps every colour through a 512x512 LUT image (64 blue levels laid out as
 * 8x8 tiles of 64x64), then, while skin beauty is on (setSkinBeauty()), maps skin-coloured pixels
 * through a second, skin-tone LUT. The result is mixed with the input by the filter level
 * (setFilterLevel()). Without a LUT the colours pass unchanged.
 */
public class LookupFilter extends BaseFilter {

    /**
     * GLSL: looks a colour up in a 512x512 LUT.
     */
    public static final String LOOKUP_FUNCTION = ""
            + "lowp vec4 lookup(sampler2D table, lowp vec4 color)\n"
            + "{\n"
            + "    highp float blueColor = color.b * 63.0;\n"
            + "    highp vec2 quad1;\n"
            + "    quad1.y = floor(floor(blueColor) / 8.0);\n"
            + "    quad1.x = floor(blueColor) - (quad1.y * 8.0);\n"
            + "    highp vec2 quad2;\n"
            + "    quad2.y = floor(ceil(blueColor) / 8.0);\n"
            + "    quad2.x = ceil(blueColor) - (quad2.y * 8.0);\n"
            + "    highp vec2 texPos1;\n"
            + "    texPos1.x = (quad1.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * color.r);\n"
            + "    texPos1.y = (quad1.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * color.g);\n"
            + "    highp vec2 texPos2;\n"
            + "    texPos2.x = (quad2.x * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * color.r);\n"
            + "    texPos2.y = (quad2.y * 0.125) + 0.5/512.0 + ((0.125 - 1.0/512.0) * color.g);\n"
            + "    lowp vec4 newColor1 = texture2D(table, texPos1);\n"
            + "    lowp vec4 newColor2 = texture2D(table, texPos2);\n"
            + "    return vec4(mix(newColor1, newColor2, fract(blueColor)).rgb, color.a);\n"
            + "}\n";

    /**
     * GLSL: 1.0 for skin tones, 0.0 elsewhere, by the colour's Cb/Cr (skin lies in Cb 77..127,
     * Cr 133..173 of 255), with soft edges.
     */
    public static final String SKIN_FUNCTION = ""
            + "lowp float skinMask(lowp vec3 c)\n"
            + "{\n"
            + "    lowp float cb = 0.5 - 0.168736 * c.r - 0.331264 * c.g + 0.5 * c.b;\n"
            + "    lowp float cr = 0.5 + 0.5 * c.r - 0.418688 * c.g - 0.081312 * c.b;\n"
            + "    return smoothstep(0.28, 0.31, cb) * (1.0 - smoothstep(0.49, 0.52, cb))\n"
            + "         * smoothstep(0.50, 0.53, cr) * (1.0 - smoothstep(0.67, 0.70, cr));\n"
            + "}\n";

    /**
     * In lookup(), a blue of 0.5 gives blueColor 31.5, so tile 31 (column 7, row 3) and tile 32
     * (column 0, row 4) are read and mixed half and half. Red and green pick the spot inside each
     * 64x64 tile, inset by half a texel of the 512 so that 0 and 1 land on texel centres. The skin
     * mask is taken from base, not from the graded colour, so the main LUT does not change which
     * pixels count as skin.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D lookupTexture;\n"
            + "uniform sampler2D skinLookupTexture;\n"
            + "uniform int hasLookup;\n"
            + "uniform int hasSkinLookup;\n"
            + "uniform int skinBeauty;\n"
            + "uniform lowp float intensity;\n"
            + LOOKUP_FUNCTION
            + SKIN_FUNCTION
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 color = base;\n"
            + "    if (hasLookup == 1) {\n"
            + "        color = lookup(lookupTexture, color);\n"
            + "    }\n"
            + "    if (hasSkinLookup == 1 && skinBeauty == 1) {\n"
            + "        color = mix(color, lookup(skinLookupTexture, color), skinMask(base.rgb));\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(base.rgb, color.rgb, intensity), base.a);\n"
            + "}";

    /**
     * Kept by reference and read only when uploaded; a texture id of -1 means that bitmap is not
     * on the GPU yet.
     */
    private final Bitmap lookupBitmap;
    private final Bitmap skinLookupBitmap;
    private int lookupTexture = -1;
    private int skinLookupTexture = -1;
    /**
     * Uniform locations of the current program, set in onInitFilter and used on each draw.
     */
    private int lookupLocation;
    private int skinLookupLocation;
    private int hasLookupLocation;
    private int hasSkinLookupLocation;

    /**
     * With no tables both has* flags stay 0, so the shader writes back the input colour unchanged.
     */
    public LookupFilter() {
        this(null, null);
    }

    /**
     * @param lookup   the filter's LUT
     * @param skinTone the skin-tone LUT, or null for none
     */
    public LookupFilter(Bitmap lookup, Bitmap skinTone) {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        // No GL calls here; the bitmaps become textures only in onDrawArraysPre.
        lookupBitmap = lookup;
        skinLookupBitmap = skinTone;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        lookupLocation = GLES20.glGetUniformLocation(getProgram(), "lookupTexture");
        skinLookupLocation = GLES20.glGetUniformLocation(getProgram(), "skinLookupTexture");
        hasLookupLocation = GLES20.glGetUniformLocation(getProgram(), "hasLookup");
        hasSkinLookupLocation = GLES20.glGetUniformLocation(getProgram(), "hasSkinLookup");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Uploads once. A null or recycled bitmap leaves the id at -1, and the upload is tried
        // again on every draw until it can be loaded.
        if (lookupTexture == -1 && usable(lookupBitmap)) {
            lookupTexture = OpenGlUtils.loadTexture(lookupBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        if (skinLookupTexture == -1 && usable(skinLookupBitmap)) {
            skinLookupTexture = OpenGlUtils.loadTexture(skinLookupBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        // The flags follow the texture ids, so the shader never branches into a table that was not
        // loaded.
        GLES20.glUniform1i(hasLookupLocation, lookupTexture != -1 ? 1 : 0);
        GLES20.glUniform1i(hasSkinLookupLocation, skinLookupTexture != -1 ? 1 : 0);
        // The main table goes on texture unit 3 and the skin table on unit 4, matching the two
        // sampler uniforms.
        bindTexture(3, lookupTexture, lookupLocation);
        bindTexture(4, skinLookupTexture, skinLookupLocation);
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        // Resetting to -1 lets the next draw after re-init upload the same bitmaps again.
        deleteTexture(lookupTexture);
        deleteTexture(skinLookupTexture);
        lookupTexture = -1;
        skinLookupTexture = -1;
    }

    /**
     * A recycled bitmap has no pixels to upload, so it counts as no table.
     */
    private static boolean usable(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }
}
