package jp.co.cyberagent.android.gpuimage.n.t;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Picture-in-picture frame: the output is the frame art's canvas (dstRect); the input photo is
 * fitted into maskRect, shown where the mask image is white and opaque, and the frame art is laid
 * over it by its own alpha. The constructor value is the frame's opacity (the filter level).
 */
public class PipFrameFilter extends BaseFilter {

    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D frameTexture;\n"
            + "uniform sampler2D maskTexture;\n"
            + "uniform int hasFrame;\n"
            + "uniform int hasMask;\n"
            + "uniform highp vec4 maskRect;\n"
            + "uniform lowp float intensity;\n"
            + "void main()\n"
            + "{\n"
            + "    highp vec2 local = (textureCoordinate - maskRect.xy) / maskRect.zw;\n"
            + "    lowp float inside = step(0.0, local.x) * step(local.x, 1.0) * step(0.0, local.y) * step(local.y, 1.0);\n"
            + "    highp vec2 at = clamp(local, 0.0, 1.0);\n"
            + "    lowp vec4 photo = texture2D(inputImageTexture, at);\n"
            + "    lowp float shown = inside;\n"
            + "    if (hasMask == 1) {\n"
            + "        lowp vec4 mask = texture2D(maskTexture, at);\n"
            + "        shown *= mask.a * dot(mask.rgb, vec3(0.299, 0.587, 0.114));\n"
            + "    }\n"
            + "    lowp vec3 color = photo.rgb * shown;\n"
            + "    if (hasFrame == 1) {\n"
            + "        lowp vec4 frame = texture2D(frameTexture, textureCoordinate);\n"
            + "        color = mix(color, frame.rgb, frame.a * intensity);\n"
            + "    }\n"
            + "    gl_FragColor = vec4(color, 1.0);\n"
            + "}";

    private Bitmap frameBitmap;
    private Bitmap maskBitmap;
    private int frameTexture = -1;
    private int maskTexture = -1;
    // maskRect within dstRect, as (x, y, width, height) of 0..1
    private float[] maskRect = {0.0f, 0.0f, 1.0f, 1.0f};

    private int frameLocation;
    private int maskLocation;
    private int hasFrameLocation;
    private int hasMaskLocation;
    private int maskRectLocation;

    public PipFrameFilter(float frameOpacity) {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        intensity = frameOpacity;
    }

    /**
     * @param frame    the frame art, covering dstRect
     * @param dstRect  the canvas, in pixels of the frame art
     * @param mask     where the photo shows, covering maskRect
     * @param maskRect the photo's place on the canvas, in the same pixels
     */
    public void setFrame(Bitmap frame, Rect dstRect, Bitmap mask, Rect maskRect) {
        frameBitmap = frame;
        maskBitmap = mask;
        deleteTexture(frameTexture);
        deleteTexture(maskTexture);
        frameTexture = -1;
        maskTexture = -1;
        if (dstRect != null && maskRect != null && dstRect.width() > 0 && dstRect.height() > 0) {
            float width = dstRect.width();
            float height = dstRect.height();
            this.maskRect = new float[]{(maskRect.left - dstRect.left) / width, (maskRect.top - dstRect.top) / height,
                    maskRect.width() / width, maskRect.height() / height};
        }
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        frameLocation = GLES20.glGetUniformLocation(getProgram(), "frameTexture");
        maskLocation = GLES20.glGetUniformLocation(getProgram(), "maskTexture");
        hasFrameLocation = GLES20.glGetUniformLocation(getProgram(), "hasFrame");
        hasMaskLocation = GLES20.glGetUniformLocation(getProgram(), "hasMask");
        maskRectLocation = GLES20.glGetUniformLocation(getProgram(), "maskRect");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (frameTexture == -1 && frameBitmap != null && !frameBitmap.isRecycled()) {
            frameTexture = OpenGlUtils.loadTexture(frameBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        if (maskTexture == -1 && maskBitmap != null && !maskBitmap.isRecycled()) {
            maskTexture = OpenGlUtils.loadTexture(maskBitmap, OpenGlUtils.NO_TEXTURE, false);
        }
        GLES20.glUniform1i(hasFrameLocation, frameTexture != -1 ? 1 : 0);
        GLES20.glUniform1i(hasMaskLocation, maskTexture != -1 ? 1 : 0);
        bindTexture(3, frameTexture, frameLocation);
        bindTexture(4, maskTexture, maskLocation);
        GLES20.glUniform4fv(maskRectLocation, 1, maskRect, 0);
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        deleteTexture(frameTexture);
        deleteTexture(maskTexture);
        frameTexture = -1;
        maskTexture = -1;
    }
}
