/*
 * Grades each pixel with two rounds of tone curves and three soft-light colour layers, then mixes
 * the result with the input by intensity. The setters make no GL calls. The curve setters build
 * CPU-side tables with ToneCurveFilter.curveTable and raise curvesChanged. The next
 * onDrawArraysPre uploads both tables through ToneCurveFilter.uploadCurveTable and clears the
 * flag. Colour layers are sent as uniforms on every draw. onDestroyFilter drops the textures but
 * keeps the tables, raising the flag again so a later draw uploads them anew.
 */
package jp.co.cyberagent.android.gpuimage.n.t;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.filter.ToneCurveFilter;

/**
 * The Saturn-rings film presets: two passes of tone curves (setCurves() then setSecondCurves(),
 * each composite, red, green, blue as in ToneCurveFilter.setCurves()), then up to three colour
 * layers (setColorLayers()) laid over the result in soft light, each {r, g, b, opacity} on a 0..1
 * scale; a layer of opacity 0 does nothing.
 */
public class SaturnRingsFilter extends BaseFilter {

    /**
     * applyCurve maps 0..1 onto the texel centres of a 256-wide table: 0 reads at 0.5/256 (texel
     * 0) and 1 at 255.5/256 (texel 255), and each channel takes its own channel of the table. In
     * softLight a layer of 0.5 returns the base as it is. A base of 0.25 under a layer of 1.0
     * takes the second branch and becomes sqrt(0.25) = 0.5. The layers apply in order, each on the
     * result of the one before.
     */
    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D curveTexture;\n"
            + "uniform sampler2D secondCurveTexture;\n"
            + "uniform int hasCurve;\n"
            + "uniform int hasSecondCurve;\n"
            + "uniform lowp vec4 colorLayer1;\n"
            + "uniform lowp vec4 colorLayer2;\n"
            + "uniform lowp vec4 colorLayer3;\n"
            + "uniform lowp float intensity;\n"
            + "lowp vec3 applyCurve(sampler2D table, lowp vec3 c)\n"
            + "{\n"
            + "    highp vec3 at = c * (255.0 / 256.0) + 0.5 / 256.0;\n"
            + "    return vec3(texture2D(table, vec2(at.r, 0.5)).r, texture2D(table, vec2(at.g, 0.5)).g,\n"
            + "                texture2D(table, vec2(at.b, 0.5)).b);\n"
            + "}\n"
            + "lowp vec3 softLight(lowp vec3 base, lowp vec3 layer)\n"
            + "{\n"
            + "    return mix(2.0 * base * layer + base * base * (1.0 - 2.0 * layer),\n"
            + "               sqrt(base) * (2.0 * layer - 1.0) + 2.0 * base * (1.0 - layer), step(0.5, layer));\n"
            + "}\n"
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec3 color = base.rgb;\n"
            + "    if (hasCurve == 1) {\n"
            + "        color = applyCurve(curveTexture, color);\n"
            + "    }\n"
            + "    if (hasSecondCurve == 1) {\n"
            + "        color = applyCurve(secondCurveTexture, color);\n"
            + "    }\n"
            + "    color = mix(color, softLight(color, colorLayer1.rgb), colorLayer1.a);\n"
            + "    color = mix(color, softLight(color, colorLayer2.rgb), colorLayer2.a);\n"
            + "    color = mix(color, softLight(color, colorLayer3.rgb), colorLayer3.a);\n"
            + "    gl_FragColor = vec4(mix(base.rgb, color, intensity), base.a);\n"
            + "}";

    /**
     * CPU-side tables from the last setter calls; each is null until its setter runs.
     */
    private ByteBuffer curveTable;
    private ByteBuffer secondCurveTable;
    /**
     * One flag covers both tables, so a change to either one re-uploads both.
     */
    private boolean curvesChanged;
    private int curveTexture = -1;
    private int secondCurveTexture = -1;
    /**
     * All zeros by default, so the opacity is 0 and the layers change nothing until setColorLayers
     * is called.
     */
    private float[][] colorLayers = {new float[4], new float[4], new float[4]};

    private int curveLocation;
    private int secondCurveLocation;
    private int hasCurveLocation;
    private int hasSecondCurveLocation;
    private final int[] colorLayerLocations = new int[3];

    public SaturnRingsFilter() {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * The arrays are kept by reference and read on each draw as four floats from index 0. Each
     * therefore needs at least four values, and later edits to an array show on the next draw.
     */
    public void setColorLayers(float[] layer1, float[] layer2, float[] layer3) {
        colorLayers = new float[][]{layer1, layer2, layer3};
    }

    public void setCurves(PointF[] rgb, PointF[] red, PointF[] green, PointF[] blue) {
        curveTable = ToneCurveFilter.curveTable(rgb, red, green, blue);
        curvesChanged = true;
    }

    public void setSecondCurves(PointF[] rgb, PointF[] red, PointF[] green, PointF[] blue) {
        secondCurveTable = ToneCurveFilter.curveTable(rgb, red, green, blue);
        curvesChanged = true;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        curveLocation = GLES20.glGetUniformLocation(getProgram(), "curveTexture");
        secondCurveLocation = GLES20.glGetUniformLocation(getProgram(), "secondCurveTexture");
        hasCurveLocation = GLES20.glGetUniformLocation(getProgram(), "hasCurve");
        hasSecondCurveLocation = GLES20.glGetUniformLocation(getProgram(), "hasSecondCurve");
        for (int i = 0; i < 3; i++) {
            colorLayerLocations[i] = GLES20.glGetUniformLocation(getProgram(), "colorLayer" + (i + 1));
        }
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // uploadCurveTable gets the current id (-1 when none), and its result replaces that id.
        if (curvesChanged) {
            curveTexture = ToneCurveFilter.uploadCurveTable(curveTexture, curveTable);
            secondCurveTexture = ToneCurveFilter.uploadCurveTable(secondCurveTexture, secondCurveTable);
            curvesChanged = false;
        }
        // A curve pass runs only when its texture id is not -1.
        GLES20.glUniform1i(hasCurveLocation, curveTexture != -1 ? 1 : 0);
        GLES20.glUniform1i(hasSecondCurveLocation, secondCurveTexture != -1 ? 1 : 0);
        bindTexture(3, curveTexture, curveLocation);
        bindTexture(4, secondCurveTexture, secondCurveLocation);
        // There is no dirty flag here: the three layers are sent on every draw.
        for (int i = 0; i < 3; i++) {
            GLES20.glUniform4fv(colorLayerLocations[i], 1, colorLayers[i], 0);
        }
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        deleteTexture(curveTexture);
        deleteTexture(secondCurveTexture);
        curveTexture = -1;
        secondCurveTexture = -1;
        // The flag is raised again only when a table exists, so after re-init the next draw
        // restores the curve textures. With no tables, both curve passes stay off.
        curvesChanged = curveTable != null || secondCurveTable != null;
    }
}
