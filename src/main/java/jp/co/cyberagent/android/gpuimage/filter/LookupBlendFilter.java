/*
 * Runs a colour lookup table and then an image blend in one pass. The lookup bitmap is uploaded on
 * the first draw and bound after the parent's onDrawArraysPre() work. onDestroyFilter() frees it
 * so a rebuild uploads it again.
 */
package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BlendModes;
import jp.co.cyberagent.android.gpuimage.n.t.LookupFilter;
import jp.co.cyberagent.android.gpuimage.n.t.TextureBlendFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Lookup table plus texture blend, as the lomo, old-time and light presets use: colours go
 * through the LUT first, then an image (a light leak, a mask) is blended over them.
 * The inherited setBlendBitmap() gives the image, setBlendMode() the blend mode, setMixture() its
 * opacity and setBlendArea() how it covers the output.
 */
public class LookupBlendFilter extends TextureBlendFilter {

    /**
     * The overlay is sampled at blendRect.xy + coordinate * blendRect.zw, so a rect of (0, 0, 1,
     * 1) covers the whole output. Its alpha times mixture sets how much of the blended colour
     * replaces the looked-up one. Intensity then mixes the result back against the original, and 0
     * gives the input unchanged.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D lookupTexture;\n"
            + "uniform sampler2D blendTexture;\n"
            + "uniform int hasLookup;\n"
            + "uniform int hasBlend;\n"
            + "uniform int blendMode;\n"
            + "uniform highp vec4 blendRect;\n"
            + "uniform lowp float mixture;\n"
            + "uniform lowp float intensity;\n"
            + LookupFilter.LOOKUP_FUNCTION
            + BlendModes.BLEND_FUNCTION
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec3 result = base.rgb;\n"
            + "    if (hasLookup == 1) {\n"
            + "        result = lookup(lookupTexture, base).rgb;\n"
            + "    }\n"
            + "    if (hasBlend == 1) {\n"
            + "        lowp vec4 overlay = texture2D(blendTexture, blendRect.xy + textureCoordinate * blendRect.zw);\n"
            + "        result = mix(result, blendColor(result, overlay.rgb, blendMode), overlay.a * mixture);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(base.rgb, result, intensity), base.a);\n"
            + "}";

    private final Bitmap lookupBitmap;
    /**
     * -1 while no lookup is uploaded; the shader then skips the table and only the blend applies.
     */
    private int lookupTexture = -1;
    private int lookupLocation;
    private int hasLookupLocation;

    public LookupBlendFilter(Bitmap lookup) {
        super(FRAGMENT_SHADER);
        lookupBitmap = lookup;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        lookupLocation = GLES20.glGetUniformLocation(getProgram(), "lookupTexture");
        hasLookupLocation = GLES20.glGetUniformLocation(getProgram(), "hasLookup");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Retried on every draw until a non-null, unrecycled bitmap has been uploaded.
        if (lookupTexture == -1 && lookupBitmap != null && !lookupBitmap.isRecycled()) {
            lookupTexture = OpenGlUtils.loadTexture(lookupBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        GLES20.glUniform1i(hasLookupLocation, lookupTexture != -1 ? 1 : 0);
        bindTexture(3, lookupTexture, lookupLocation);
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        // Reset to -1 so a rebuilt filter uploads the bitmap again.
        deleteTexture(lookupTexture);
        lookupTexture = -1;
    }
}
