package com.velritia.collage.ui.focus;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.velritia.collage.ui.smudge.StackBlur;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Tilt-shift filter of the focus blur tool. The source bitmap is blurred once on the CPU
 * (StackBlur, on a copy at most 512 px wide) and uploaded as a second texture; the shader keeps
 * the picture sharp inside the focus area and mixes in the blurred copy outside it. The focus
 * area is a circle (type 1) or a band along a line at the given angle (type 2), around a centre
 * given as fractions of the picture (0..1, y from the top). The radius is a fraction of the
 * picture's width; the filter level (setFilterLevel()) is the width of the soft edge as a fraction
 * of the radius. setBlurSize (0..1) sets how strongly the outside is blurred.
 */
public class FocusBlurFilter extends BaseFilter {

    private static final String FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform sampler2D blurredTexture;\n"
            + "uniform highp vec2 center;\n"
            + "uniform highp float radius;\n"
            + "uniform highp float angle;\n"
            + "uniform highp float aspectRatio;\n"
            + "uniform int filterType;\n"
            + "uniform lowp float intensity;\n"
            + "void main() {\n"
            + "    lowp vec4 sharp = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    lowp vec4 blurred = texture2D(blurredTexture, textureCoordinate);\n"
            + "    highp vec2 d = textureCoordinate - center;\n"
            + "    d.y = d.y * aspectRatio;\n"
            + "    highp float dist;\n"
            + "    if (filterType == 2) {\n"
            + "        dist = abs(dot(d, vec2(-sin(angle), cos(angle))));\n"
            + "    } else {\n"
            + "        dist = length(d);\n"
            + "    }\n"
            + "    highp float mixRatio = smoothstep(radius, radius * (1.0 + intensity), dist);\n"
            + "    gl_FragColor = mix(sharp, blurred, mixRatio);\n"
            + "}";

    private static final int MAX_BLUR_WIDTH = 512;
    private static final int MAX_BLUR_RADIUS = 30;

    private Bitmap sourceBitmap;
    private Bitmap blurredBitmap;
    private int blurredTextureId = -1;

    private final PointF center = new PointF(0.5f, 0.5f);
    private float radius = 0.3f;
    private float angle = (float) (Math.PI / 2);
    private float blurSize = 0.5f;
    private int filterType = 1;
    private float aspectRatio = 1.0f;

    private int blurredTextureLocation;
    private int centerLocation;
    private int radiusLocation;
    private int angleLocation;
    private int aspectRatioLocation;
    private int filterTypeLocation;

    public FocusBlurFilter() {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    /**
     * The picture to blur; the blurred copy is made at once and uploaded on the next draw.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        updateBlurredBitmap();
    }

    /**
     * Size of the picture on screen: height / width keeps the focus circle round.
     */
    public void setViewSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        aspectRatio = (float) height / width;
        if (programReady) {
            setFloat(aspectRatioLocation, aspectRatio);
        }
    }

    public void setCenter(float x, float y) {
        center.set(x, y);
        if (programReady) {
            setFloatVec2(centerLocation, new float[]{x, y});
        }
    }

    public PointF getCenter() {
        return center;
    }

    /**
     * Never below zero.
     */
    public void setRadius(float radius) {
        this.radius = Math.max(0f, radius);
        if (programReady) {
            setFloat(radiusLocation, this.radius);
        }
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Direction of the sharp band in line mode, in radians.
     */
    public void setAngle(float angle) {
        this.angle = angle;
        if (programReady) {
            setFloat(angleLocation, angle);
        }
    }

    public float getAngle() {
        return angle;
    }

    /**
     * 0..1: the blur radius outside the focus area, up to MAX_BLUR_RADIUS pixels of the blurred
     * copy.
     */
    public void setBlurSize(float size) {
        blurSize = size;
        updateBlurredBitmap();
    }

    /**
     * The circle mode's radius and centre at once.
     */
    public void setCircleBlur(float radius, float centerX, float centerY) {
        setRadius(radius);
        setCenter(centerX, centerY);
    }

    /**
     * 1 circle, 2 line.
     */
    public void setFilterType(int type) {
        filterType = type;
        if (programReady) {
            setInteger(filterTypeLocation, type);
        }
    }

    @Override
    public void onInitFilter() {
        super.onInitFilter();
        blurredTextureLocation = GLES20.glGetUniformLocation(getProgram(), "blurredTexture");
        centerLocation = GLES20.glGetUniformLocation(getProgram(), "center");
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
        angleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
        aspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        filterTypeLocation = GLES20.glGetUniformLocation(getProgram(), "filterType");
    }

    @Override
    public void onFilterInitialized() {
        super.onFilterInitialized();
        setCenter(center.x, center.y);
        setRadius(radius);
        setAngle(angle);
        setFilterType(filterType);
        setFloat(aspectRatioLocation, aspectRatio);
        uploadBlurredBitmap();
    }

    @Override
    protected void onDrawArraysPre() {
        bindTexture(3, blurredTextureId, blurredTextureLocation);
    }

    @Override
    public void onDestroyFilter() {
        deleteTexture(blurredTextureId);
        blurredTextureId = -1;
        super.onDestroyFilter();
    }

    private void updateBlurredBitmap() {
        if (sourceBitmap == null) {
            return;
        }
        Bitmap small = sourceBitmap;
        if (sourceBitmap.getWidth() > MAX_BLUR_WIDTH) {
            int h = Math.max(1, sourceBitmap.getHeight() * MAX_BLUR_WIDTH / sourceBitmap.getWidth());
            small = Bitmap.createScaledBitmap(sourceBitmap, MAX_BLUR_WIDTH, h, true);
        }
        blurredBitmap = StackBlur.stackBlur(small, Math.round(blurSize * MAX_BLUR_RADIUS));
        if (programReady) {
            runOnDraw(this::uploadBlurredBitmap);
        }
    }

    private void uploadBlurredBitmap() {
        if (blurredBitmap != null) {
            blurredTextureId = OpenGlUtils.loadTexture(blurredBitmap, blurredTextureId, false);
        }
    }
}
