package jp.co.cyberagent.android.gpuimage.n.t;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BlendModes;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Texture-blend filter: lays an image over the input with a blend mode (BlendModes) and an
 * opacity, as the old-film presets do with a paper texture in multiply mode. Without an image the
 * input is drawn unchanged.
 * <p>
 * setBlendBitmap() gives the image, setBlendMode() the mode, setMixture() the opacity and
 * setBlendArea() how the image is laid over the output: stretched, or scaled to fill and
 * centre-cropped, from the whole image or a region of it.
 */
public class TextureBlendFilter extends BaseFilter {

    public static final String BLEND_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blendTexture;\n"
            + "uniform int hasBlend;\n"
            + "uniform int blendMode;\n"
            + "uniform highp vec4 blendRect;\n"
            + "uniform lowp float mixture;\n"
            + "uniform lowp float intensity;\n"
            + BlendModes.BLEND_FUNCTION
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec3 result = base.rgb;\n"
            + "    if (hasBlend == 1) {\n"
            + "        lowp vec4 overlay = texture2D(blendTexture, blendRect.xy + textureCoordinate * blendRect.zw);\n"
            + "        result = mix(base.rgb, blendColor(base.rgb, overlay.rgb, blendMode), overlay.a * mixture);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(mix(base.rgb, result, intensity), base.a);\n"
            + "}";

    private Bitmap blendBitmap;
    private int blendTexture = -1;
    private int blendMode = BlendModes.BlendModeNormal;
    private float mixture = 1.0f;
    private boolean fill;
    private Rect region;
    private int sourceWidth;
    private int sourceHeight;

    private int blendTextureLocation;
    private int hasBlendLocation;
    private int blendModeLocation;
    private int blendRectLocation;
    private int mixtureLocation;

    public TextureBlendFilter() {
        this(BLEND_FRAGMENT_SHADER);
    }

    /**
     * For filters that do more before the blend; their shader must declare the uniforms of
     * BLEND_FRAGMENT_SHADER.
     */
    protected TextureBlendFilter(String fragmentShader) {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    /**
     * Opacity of the blended image, 0..1.
     */
    public void setMixture(float mixture) {
        this.mixture = mixture;
    }

    /**
     * The image to blend; uploaded on the next draw.
     */
    public void setBlendBitmap(Bitmap bitmap) {
        blendBitmap = bitmap;
        deleteTexture(blendTexture);
        blendTexture = -1;
    }

    public void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    /**
     * How the image covers the output: fill scales it to cover the output keeping its aspect and
     * crops the overflow evenly, otherwise it is stretched. region (pixels of source) picks a part
     * of the image, null for all of it; source gives the image size.
     */
    public void setBlendArea(boolean fill, Rect region, Bitmap source) {
        this.fill = fill;
        this.region = region;
        if (source != null) {
            sourceWidth = source.getWidth();
            sourceHeight = source.getHeight();
        }
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        blendTextureLocation = GLES20.glGetUniformLocation(getProgram(), "blendTexture");
        hasBlendLocation = GLES20.glGetUniformLocation(getProgram(), "hasBlend");
        blendModeLocation = GLES20.glGetUniformLocation(getProgram(), "blendMode");
        blendRectLocation = GLES20.glGetUniformLocation(getProgram(), "blendRect");
        mixtureLocation = GLES20.glGetUniformLocation(getProgram(), "mixture");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (blendTexture == -1 && blendBitmap != null && !blendBitmap.isRecycled()) {
            blendTexture = OpenGlUtils.loadTexture(blendBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        GLES20.glUniform1i(hasBlendLocation, blendTexture != -1 ? 1 : 0);
        bindTexture(2, blendTexture, blendTextureLocation);
        GLES20.glUniform1i(blendModeLocation, blendMode);
        GLES20.glUniform1f(mixtureLocation, mixture);
        GLES20.glUniform4fv(blendRectLocation, 1, blendRect(), 0);
    }

    /**
     * The part of the blend texture that covers the output, as (x, y, width, height) in texture
     * coordinates.
     */
    protected float[] blendRect() {
        int imageWidth = sourceWidth > 0 ? sourceWidth : blendBitmap != null ? blendBitmap.getWidth() : 0;
        int imageHeight = sourceHeight > 0 ? sourceHeight : blendBitmap != null ? blendBitmap.getHeight() : 0;
        if (imageWidth <= 0 || imageHeight <= 0) {
            return new float[]{0.0f, 0.0f, 1.0f, 1.0f};
        }
        float left = 0.0f;
        float top = 0.0f;
        float width = imageWidth;
        float height = imageHeight;
        if (region != null) {
            left = region.left;
            top = region.top;
            width = region.width();
            height = region.height();
        }
        int outputWidth = getOutputWidth();
        int outputHeight = getOutputHeight();
        if (fill && outputWidth > 0 && outputHeight > 0) {
            float outputAspect = (float) outputWidth / outputHeight;
            if (width / height > outputAspect) {
                float cropped = height * outputAspect;
                left += (width - cropped) / 2.0f;
                width = cropped;
            } else {
                float cropped = width / outputAspect;
                top += (height - cropped) / 2.0f;
                height = cropped;
            }
        }
        return new float[]{left / imageWidth, top / imageHeight, width / imageWidth, height / imageHeight};
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        deleteTexture(blendTexture);
        blendTexture = -1;
    }
}
