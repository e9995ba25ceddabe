package jp.co.cyberagent.android.gpuimage.n.t;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

/**
 * Photo filter with preserved luminosity, as the photo-filter and black-and-white presets use:
 * setFilterColor() takes {r, g, b, density}; each colour moves toward the filter colour by the
 * density, then gets its own luminance back. A grey filter colour therefore removes colour (0.7
 * density keeps 30% of it), a density of 0 leaves the image as it is.
 */
public class PhotoFilter extends BaseFilter {

    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform lowp vec4 filterColor;\n"
            + "uniform lowp float intensity;\n"
            + "lowp float lum(lowp vec3 c)\n"
            + "{\n"
            + "    return dot(c, vec3(0.3, 0.59, 0.11));\n"
            + "}\n"
            + "lowp vec3 setLum(lowp vec3 c, lowp float l)\n"
            + "{\n"
            + "    c = c + (l - lum(c));\n"
            + "    lowp float L = lum(c);\n"
            + "    lowp float lowest = min(min(c.r, c.g), c.b);\n"
            + "    lowp float highest = max(max(c.r, c.g), c.b);\n"
            + "    if (lowest < 0.0) {\n"
            + "        c = L + (c - L) * L / (L - lowest);\n"
            + "    }\n"
            + "    if (highest > 1.0) {\n"
            + "        c = L + (c - L) * (1.0 - L) / (highest - L);\n"
            + "    }\n"
            + "    return c;\n"
            + "}\n"
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec3 filtered = mix(base.rgb, filterColor.rgb, filterColor.a);\n"
            + "    lowp vec3 color = setLum(filtered, lum(base.rgb));\n"
            + "    gl_FragColor = vec4(mix(base.rgb, color, intensity), base.a);\n"
            + "}";

    private float[] filterColor = {1.0f, 1.0f, 1.0f, 0.0f};
    private int filterColorLocation;

    public PhotoFilter() {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setFilterColor(float[] color) {
        filterColor = color;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        filterColorLocation = GLES20.glGetUniformLocation(getProgram(), "filterColor");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform4fv(filterColorLocation, 1, filterColor, 0);
    }
}
