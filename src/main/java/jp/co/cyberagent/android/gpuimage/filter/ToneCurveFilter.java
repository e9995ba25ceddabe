package jp.co.cyberagent.android.gpuimage.filter;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

/**
 * Tone curve filter with brightness and contrast. setCurves() takes the curves (composite, red,
 * green, blue) as control points on a 0..1 scale; each is turned into a smooth natural cubic spline
 * through its points and applied as a 256-entry table, composite first. setLevels() takes
 * {brightness, contrast, offset}: colours are scaled by brightness (1 = unchanged), offset is
 * added, then contrast widens them around mid-grey (0.2 = 20% more).
 */
public class ToneCurveFilter extends BaseFilter {

    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D toneCurveTexture;\n"
            + "uniform int hasCurve;\n"
            + "uniform lowp vec3 levels;\n"
            + "uniform lowp float intensity;\n"
            + "void main()\n"
            + "{\n"
            + "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec3 color = base.rgb;\n"
            + "    if (hasCurve == 1) {\n"
            + "        highp vec3 at = color * (255.0 / 256.0) + 0.5 / 256.0;\n"
            + "        color = vec3(texture2D(toneCurveTexture, vec2(at.r, 0.5)).r,\n"
            + "                     texture2D(toneCurveTexture, vec2(at.g, 0.5)).g,\n"
            + "                     texture2D(toneCurveTexture, vec2(at.b, 0.5)).b);\n"
            + "    }\n"
            + "    color = color * levels.x + levels.z;\n"
            + "    color = clamp((color - 0.5) * (1.0 + levels.y) + 0.5, 0.0, 1.0);\n"
            + "    gl_FragColor = vec4(mix(base.rgb, color, intensity), base.a);\n"
            + "}";

    private ByteBuffer curveTable;
    private boolean curveChanged;
    private int curveTexture = -1;
    private float[] levels = {1.0f, 0.0f, 0.0f};

    private int curveLocation;
    private int hasCurveLocation;
    private int levelsLocation;

    public ToneCurveFilter() {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * {brightness, contrast, offset}.
     */
    public void setLevels(float[] levels) {
        this.levels = levels;
    }

    public void setCurves(PointF[] rgb, PointF[] red, PointF[] green, PointF[] blue) {
        curveTable = curveTable(rgb, red, green, blue);
        curveChanged = true;
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        curveLocation = GLES20.glGetUniformLocation(getProgram(), "toneCurveTexture");
        hasCurveLocation = GLES20.glGetUniformLocation(getProgram(), "hasCurve");
        levelsLocation = GLES20.glGetUniformLocation(getProgram(), "levels");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (curveChanged) {
            curveTexture = uploadCurveTable(curveTexture, curveTable);
            curveChanged = false;
        }
        GLES20.glUniform1i(hasCurveLocation, curveTexture != -1 ? 1 : 0);
        bindTexture(3, curveTexture, curveLocation);
        GLES20.glUniform3f(levelsLocation, levels[0], levels[1], levels[2]);
    }

    @Override
    public void onDestroyFilter() {
        super.onDestroyFilter();
        deleteTexture(curveTexture);
        curveTexture = -1;
        curveChanged = curveTable != null;
    }

    /**
     * A 256x1 RGBA table: entry i holds the red, green and blue outputs for input i, the
     * composite curve applied before each channel's own curve.
     */
    public static ByteBuffer curveTable(PointF[] rgb, PointF[] red, PointF[] green, PointF[] blue) {
        int[] composite = curve(rgb);
        int[] r = curve(red);
        int[] g = curve(green);
        int[] b = curve(blue);
        byte[] table = new byte[256 * 4];
        for (int i = 0; i < 256; i++) {
            table[i * 4] = (byte) r[composite[i]];
            table[i * 4 + 1] = (byte) g[composite[i]];
            table[i * 4 + 2] = (byte) b[composite[i]];
            table[i * 4 + 3] = (byte) 255;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(table.length);
        buffer.put(table).position(0);
        return buffer;
    }

    /**
     * Uploads a curve table into a 256x1 texture, reusing texture when it is not -1.
     */
    public static int uploadCurveTable(int texture, ByteBuffer table) {
        if (table == null) {
            return texture;
        }
        if (texture == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        table.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, table);
        return texture;
    }

    /**
     * The curve through the control points (0..1 scale) at inputs 0..255, each output clamped to
     * 0..255. Inputs left of the first point or right of the last keep that point's value; fewer
     * than two points give the identity.
     */
    public static int[] curve(PointF[] points) {
        int[] out = new int[256];
        for (int i = 0; i < 256; i++) {
            out[i] = i;
        }
        if (points == null) {
            return out;
        }
        List<PointF> sorted = new ArrayList<>();
        for (PointF point : points) {
            if (point != null) {
                sorted.add(new PointF(point.x * 255.0f, point.y * 255.0f));
            }
        }
        sorted.sort(Comparator.comparingDouble(point -> point.x));
        // a repeated x would give a zero-width interval
        for (int i = sorted.size() - 1; i > 0; i--) {
            if (sorted.get(i).x == sorted.get(i - 1).x) {
                sorted.remove(i);
            }
        }
        int n = sorted.size();
        if (n < 2) {
            return out;
        }
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = sorted.get(i).x;
            y[i] = sorted.get(i).y;
        }
        double[] second = secondDerivatives(x, y);
        for (int i = 0; i < 256; i++) {
            double value;
            if (i <= x[0]) {
                value = y[0];
            } else if (i >= x[n - 1]) {
                value = y[n - 1];
            } else {
                int k = 0;
                while (x[k + 1] < i) {
                    k++;
                }
                double h = x[k + 1] - x[k];
                double a = (x[k + 1] - i) / h;
                double b = (i - x[k]) / h;
                value = a * y[k] + b * y[k + 1]
                        + ((a * a * a - a) * second[k] + (b * b * b - b) * second[k + 1]) * h * h / 6.0;
            }
            out[i] = (int) Math.round(Math.max(0.0, Math.min(255.0, value)));
        }
        return out;
    }

    // natural spline: second derivative 0 at both ends, tridiagonal system solved in place
    private static double[] secondDerivatives(double[] x, double[] y) {
        int n = x.length;
        double[] second = new double[n];
        double[] u = new double[n];
        Arrays.fill(second, 0.0);
        for (int i = 1; i < n - 1; i++) {
            double sig = (x[i] - x[i - 1]) / (x[i + 1] - x[i - 1]);
            double p = sig * second[i - 1] + 2.0;
            second[i] = (sig - 1.0) / p;
            double slope = (y[i + 1] - y[i]) / (x[i + 1] - x[i]) - (y[i] - y[i - 1]) / (x[i] - x[i - 1]);
            u[i] = (6.0 * slope / (x[i + 1] - x[i - 1]) - sig * u[i - 1]) / p;
        }
        second[n - 1] = 0.0;
        for (int k = n - 2; k >= 0; k--) {
            second[k] = second[k] * second[k + 1] + u[k];
        }
        return second;
    }
}
