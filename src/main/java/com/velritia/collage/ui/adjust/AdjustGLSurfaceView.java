/*
 * Previews a picture through a single-pass adjustment shader and exports it. GPUImage draws the
 * stored picture on this view through one AdjustFilter that stays installed, and each setter only
 * stores one value in that filter and asks for a redraw. The filter keeps the values itself, so
 * values set before its GL program exists still take effect once it is initialized. Export works
 * on a snapshot of the values and the picture, so slider moves after the call do not change an
 * export already started.
 */
package com.velritia.collage.ui.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

/**
 * Preview of the adjust tool: shows the original picture through one adjust filter (exposure,
 * contrast, warmth, saturation, fade, highlights, shadows, hue, vignette, sharpness, grain) drawn
 * by GPUImage on this view. Each setter changes one uniform and redraws.
 * exportBitmap() renders the original picture off screen through a copy of the filter
 * (FilterUtils.applyFilter) on a worker thread and hands the result to the operate delegate.
 * Neutral values: exposure 0, contrast 1, warmth 0, saturation 1, fade 0, highlights 1,
 * shadows 1, hue 0 (degrees), vignette 0, sharpness 0, grain 0.
 */
public class AdjustGLSurfaceView extends GLSurfaceView {

    private final GPUImage gpuImage;
    /**
     * Shared by the preview and every setter; export never renders with this instance but with a
     * copy of its values.
     */
    private final AdjustFilter filter = new AdjustFilter();
    private AdjustOperateDelegate delegate;
    /**
     * Kept so exportBitmap can render the picture again, instead of reading back what is on
     * screen.
     */
    private Bitmap oriImage;

    public AdjustGLSurfaceView(Context context) {
        super(context);
        gpuImage = new GPUImage(context);
        // Binding the view first lets GPUImage draw on it; the filter set next stays in place for
        // the view's life.
        gpuImage.setGLSurfaceView(this);
        gpuImage.setFilter(filter);
    }

    public void setOperateDelegate(AdjustOperateDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOriImage(Bitmap bitmap) {
        oriImage = bitmap;
        // Stored twice: GPUImage takes it for the preview, oriImage keeps it for export.
        gpuImage.setImage(bitmap);
    }

    /**
     * The colour around the picture (GL clear colour); the alpha of the value is ignored.
     */
    @Override
    public void setBackgroundColor(int color) {
        // Channels are scaled to 0..1 floats, e.g. 0xFF808080 gives 128/255 ≈ 0.502 for red, green
        // and blue.
        gpuImage.setBackgroundColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f);
    }

    /** -1..1 stops. */
    public void setExposure(float exposure) {
        // Multiplies every channel by 2^exposure: 1 doubles it, −1 halves it. Each setter stores
        // the value first and then requests one frame with it.
        filter.set(AdjustFilter.EXPOSURE, exposure);
        requestRender();
    }

    /**
     * Scales the distance from mid grey 0.5: with 2, 0.25 becomes 0 and 0.75 becomes 1; 1 leaves
     * the picture unchanged.
     */
    public void setContrast(float contrast) {
        filter.set(AdjustFilter.CONTRAST, contrast);
        requestRender();
    }

    /** -1 (cool) .. 1 (warm). */
    public void setWarmth(float warmth) {
        // Mixes in warmth × 0.3 of an overlay blend with warmFilter, so 1 adds 30% of it and
        // negative values push the colour the other way.
        filter.set(AdjustFilter.WARMTH, warmth);
        requestRender();
    }

    /**
     * Mixes between the pixel's luminance grey (0) and its own colour (1); values above 1 push
     * colours further from grey.
     */
    public void setSaturation(float saturation) {
        filter.set(AdjustFilter.SATURATION, saturation);
        requestRender();
    }

    /** 0..1: lifts the blacks and flattens the colours. */
    public void setFadeAmount(float fade) {
        // At 1 each channel becomes x × 0.75 + 0.15, so black turns 0.15 and white 0.9.
        filter.set(AdjustFilter.FADE, fade);
        requestRender();
    }

    /**
     * 1 is neutral; the shift added is (highlights − 1) × 0.5 × luminance², so it acts mostly on
     * bright pixels.
     */
    public void setHighlights(float highlights) {
        filter.set(AdjustFilter.HIGHLIGHTS, highlights);
        requestRender();
    }

    /**
     * 1 is neutral; the shift added is (shadows − 1) × 0.5 × (1 − luminance)², so it acts mostly
     * on dark pixels.
     */
    public void setShadows(float shadows) {
        filter.set(AdjustFilter.SHADOWS, shadows);
        requestRender();
    }

    /** Hue rotation in degrees. */
    public void setHueAdjust(float hue) {
        // Rotates colours about the grey axis, so greys keep their value; 120 degrees turns pure
        // red into pure green.
        filter.set(AdjustFilter.HUE, hue);
        requestRender();
    }

    /** 0..1: darkening towards the corners. */
    public void setVignette(float vignette) {
        // Darkening is vignette × smoothstep(0.3, 0.75, d), d being the distance from the centre
        // in texture coordinates: none within 0.3, almost the full amount at a corner, where d ≈
        // 0.71.
        filter.set(AdjustFilter.VIGNETTE, vignette);
        requestRender();
    }

    /**
     * Pixel × (1 + 4s) minus s × the sum of its four neighbours: flat areas stay the same, edges
     * get stronger.
     */
    public void setSharpness(float sharpness) {
        filter.set(AdjustFilter.SHARPNESS, sharpness);
        requestRender();
    }

    /**
     * Adds per-pixel noise between −grain and grain before the final clamp.
     */
    public void setGrain(float grain) {
        filter.set(AdjustFilter.GRAIN, grain);
        requestRender();
    }

    /**
     * Renders the original picture with the current values and passes it to the delegate.
     */
    public void exportBitmap() {
        // Copied on the calling thread, so the worker renders with the values as they are now.
        final AdjustFilter copy = filter.copy();
        final Bitmap source = oriImage;
        new Thread(() -> {
            // The result is handed over on this worker thread, so a delegate that touches views
            // must move to the UI thread itself.
            Bitmap result = FilterUtils.applyFilter(getContext(), source, copy, 1.0f);
            if (delegate != null) {
                delegate.onBitmapProcessed(result);
            }
        }).start();
    }

    /**
     * All adjustments in one pass, each a uniform of the fragment shader.
     */
    static class AdjustFilter extends BaseFilter {

        /**
         * Indexes into values and locations in the order of UNIFORMS; a new adjustment needs a
         * constant, a uniform name and a default at the same position.
         */
        static final int EXPOSURE = 0;
        static final int CONTRAST = 1;
        static final int WARMTH = 2;
        static final int SATURATION = 3;
        static final int FADE = 4;
        static final int HIGHLIGHTS = 5;
        static final int SHADOWS = 6;
        static final int HUE = 7;
        static final int VIGNETTE = 8;
        static final int SHARPNESS = 9;
        static final int GRAIN = 10;

        private static final String[] UNIFORMS = {"exposure", "contrast", "warmth", "saturation", "fade",
                "highlights", "shadows", "hue", "vignette", "sharpness", "grain"};

        /**
         * Steps run in this order: sharpen, exposure, contrast, warmth, shadows and highlights,
         * saturation, hue, fade, vignette, grain, then a clamp to 0..1 keeping the source alpha.
         * The order shapes the look, e.g. saturation takes its luminance after shadows and
         * highlights have moved it.
         */
        private static final String FRAGMENT_SHADER = ""
                + "varying highp vec2 textureCoordinate;\n"
                + "uniform sampler2D inputImageTexture;\n"
                + "uniform highp float texelWidth;\n"
                + "uniform highp float texelHeight;\n"
                + "uniform lowp float exposure;\n"
                + "uniform lowp float contrast;\n"
                + "uniform lowp float warmth;\n"
                + "uniform lowp float saturation;\n"
                + "uniform lowp float fade;\n"
                + "uniform lowp float highlights;\n"
                + "uniform lowp float shadows;\n"
                + "uniform highp float hue;\n"
                + "uniform lowp float vignette;\n"
                + "uniform lowp float sharpness;\n"
                + "uniform lowp float grain;\n"
                + "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
                + "const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n"
                + "highp float rand(highp vec2 co) {\n"
                + "    return fract(sin(dot(co, vec2(12.9898, 78.233))) * 43758.5453);\n"
                + "}\n"
                + "void main() {\n"
                + "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
                + "    highp vec3 rgb = color.rgb;\n"
                + "    highp vec3 around = texture2D(inputImageTexture, textureCoordinate + vec2(texelWidth, 0.0)).rgb\n"
                + "        + texture2D(inputImageTexture, textureCoordinate - vec2(texelWidth, 0.0)).rgb\n"
                + "        + texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelHeight)).rgb\n"
                + "        + texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelHeight)).rgb;\n"
                + "    rgb = rgb * (1.0 + 4.0 * sharpness) - around * sharpness;\n"
                + "    rgb = rgb * pow(2.0, exposure);\n"
                + "    rgb = (rgb - vec3(0.5)) * contrast + vec3(0.5);\n"
                + "    highp vec3 warm = vec3(\n"
                + "        rgb.r < 0.5 ? (2.0 * rgb.r * warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - warmFilter.r)),\n"
                + "        rgb.g < 0.5 ? (2.0 * rgb.g * warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - warmFilter.g)),\n"
                + "        rgb.b < 0.5 ? (2.0 * rgb.b * warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - warmFilter.b)));\n"
                + "    rgb = mix(rgb, warm, warmth * 0.3);\n"
                + "    highp float luminance = dot(clamp(rgb, 0.0, 1.0), luminanceWeighting);\n"
                + "    rgb = rgb + (shadows - 1.0) * 0.5 * (1.0 - luminance) * (1.0 - luminance)\n"
                + "        + (highlights - 1.0) * 0.5 * luminance * luminance;\n"
                + "    luminance = dot(rgb, luminanceWeighting);\n"
                + "    rgb = mix(vec3(luminance), rgb, saturation);\n"
                + "    highp float angle = radians(hue);\n"
                + "    highp float cosA = cos(angle);\n"
                + "    highp float sinA = sin(angle);\n"
                + "    highp vec3 k = vec3(0.57735);\n"
                + "    rgb = rgb * cosA + cross(k, rgb) * sinA + k * dot(k, rgb) * (1.0 - cosA);\n"
                + "    rgb = mix(rgb, rgb * 0.75 + vec3(0.15), fade);\n"
                + "    highp float d = distance(textureCoordinate, vec2(0.5));\n"
                + "    rgb = rgb * (1.0 - vignette * smoothstep(0.3, 0.75, d));\n"
                + "    rgb = rgb + (rand(textureCoordinate) - 0.5) * 2.0 * grain;\n"
                + "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n"
                + "}";

        /**
         * Defaults are the neutral values in index order; copy and onFilterInitialized both read
         * this array.
         */
        private final float[] values = {0f, 1f, 0f, 1f, 0f, 1f, 1f, 0f, 0f, 0f, 0f};
        /**
         * Filled in onInitFilter; until then every entry is 0.
         */
        private final int[] locations = new int[UNIFORMS.length];
        private int texelWidthLocation;
        private int texelHeightLocation;

        AdjustFilter() {
            super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        }

        /**
         * Only values are copied; the new filter looks up its own uniform locations and sends the
         * copied values when its program is initialized.
         */
        AdjustFilter copy() {
            AdjustFilter copy = new AdjustFilter();
            System.arraycopy(values, 0, copy.values, 0, values.length);
            return copy;
        }

        /**
         * Before the program is ready only the array changes; onFilterInitialized later sends
         * every stored value.
         */
        void set(int index, float value) {
            values[index] = value;
            if (programReady) {
                setFloat(locations[index], value);
            }
        }

        @Override
        public void onInitFilter() {
            super.onInitFilter();
            // Looked up by the names in UNIFORMS, so locations[i] belongs to values[i].
            for (int i = 0; i < UNIFORMS.length; i++) {
                locations[i] = android.opengl.GLES20.glGetUniformLocation(getProgram(), UNIFORMS[i]);
            }
            // The texel sizes are kept apart from UNIFORMS because they follow the render size,
            // not a slider.
            texelWidthLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "texelWidth");
            texelHeightLocation = android.opengl.GLES20.glGetUniformLocation(getProgram(), "texelHeight");
        }

        @Override
        public void onFilterInitialized() {
            super.onFilterInitialized();
            // Sends every value stored so far, including ones set before GL was ready.
            for (int i = 0; i < values.length; i++) {
                setFloat(locations[i], values[i]);
            }
        }

        @Override
        public void onRenderSizeChanged(int width, int height) {
            super.onRenderSizeChanged(width, height);
            // The guard avoids dividing by zero; e.g. a width of 1080 gives texelWidth ≈ 0.000926,
            // one pixel step for the sharpen taps.
            if (width > 0 && height > 0) {
                setFloat(texelWidthLocation, 1.0f / width);
                setFloat(texelHeightLocation, 1.0f / height);
            }
        }
    }
}
