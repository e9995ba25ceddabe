/*
 * Keeps three bitmaps of the photo's size in step: an unchanged copy of the photo, the mutable
 * result that strokes paint into, and an optional layer (pixelated photo or tiled pattern) that
 * mosaic strokes reveal. Touches are mapped from view to image coordinates and gathered into a
 * smoothed Path. That path is painted into the result only on finger-up, after a copy of the
 * result is pushed for undo. The GL thread uploads the current result as a texture on each frame
 * and draws it as a fitted quad; both painting and uploading hold the result bitmap's lock.
 * setImage must come first, since touches are refused and layer rebuilds return at once while
 * there is no image.
 */
package com.velritia.collage.ui.smudge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Paint view of the mosaic and smudge tools. Strokes are painted on a copy of the photo in
 * software: tiled mosaic mode reveals a pixelated copy ("maoboli") or a tiled pattern image along
 * the stroke, pattern brush mode the pattern image, smudge mode the pen colour, eraser mode the
 * original photo. The brush image, when it loads, shapes the stroke's stamps; otherwise the stroke
 * is round. The result is shown through OpenGL (one texture on a quad), fitted to the view.
 * Each finished stroke is one undo step.
 */
public class MosaicGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

    /**
     * strokePaint handles 0 and 1 the same way: both sample mosaicLayer, which is built from
     * mosaicImagePath in either mode.
     */
    private static final int MODE_TILED_MOSAIC = 0;
    private static final int MODE_PATTERN_BRUSH = 1;
    private static final int MODE_SMUDGE = 2;
    private static final int MODE_ERASER = 3;

    /** Bound on the undo history. */
    private static final int MAX_HISTORY = 20;

    /**
     * source is the read-only copy that the eraser paints back from and that the layers are built
     * from; result is the only bitmap that strokes change, and the one that is drawn and exported.
     */
    private Bitmap source;
    private Bitmap result;
    /**
     * Has the photo's size, so a CLAMP shader at identity samples the same pixel that a stroke
     * covers; null until it is built.
     */
    private Bitmap mosaicLayer;
    /**
     * Alpha-only copy of the brush image; null means round strokes.
     */
    private Bitmap brushMask;

    private SmudgeListener delegate;
    private int mode = MODE_TILED_MOSAIC;
    /**
     * In view pixels; imageBrushSize converts it for each stroke.
     */
    private int brushSize = 40;
    /**
     * Applied only inside setBrushSize, so a new minimum does not raise a size that was set
     * earlier; set it first.
     */
    private int minPenSize = 1;
    private int penColor = 0xffffffff;
    private String mosaicImagePath;

    /**
     * Undo entries are copies taken before each stroke; undo and redo then move those bitmaps
     * between the stacks and result without copying.
     */
    private final List<Bitmap> undoStack = new ArrayList<>();
    private final List<Bitmap> redoStack = new ArrayList<>();

    /**
     * Non-null only between a down and an up or cancel; in image coordinates.
     */
    private Path stroke;
    private float lastX, lastY;
    private final Matrix viewToImage = new Matrix();

    public MosaicGLSurfaceView(Context context) {
        super(context);
        // The GLES 2 context must be requested before setRenderer; in when-dirty mode a frame is
        // drawn only after requestRender, which each change calls.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setOperateDelegate(SmudgeListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Starts painting on a copy of the bitmap. withMosaic builds the pixelated layer at once (the
     * mosaic tool); onLoaded runs on the main thread when the view is ready.
     */
    public void setImage(Bitmap bitmap, boolean withMosaic, Runnable onLoaded) {
        // Two copies: an immutable one to sample from and a mutable one to paint on; the caller's
        // bitmap is not painted.
        source = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        undoStack.clear();
        redoStack.clear();
        // Without withMosaic the layer stays null until strokePaint builds it at the first mosaic
        // stroke.
        if (withMosaic) {
            mosaicLayer = pixelate(source);
        } else {
            mosaicLayer = null;
        }
        requestRender();
        if (onLoaded != null) {
            // not the view's own post(): a view that is not attached keeps it until it is attached
            new Handler(Looper.getMainLooper()).post(onLoaded);
        }
    }

    public void setBrushSize(int size) {
        // Example: with a minimum of 5, setBrushSize(2) stores 5.
        brushSize = Math.max(minPenSize, size);
    }

    public void setMinPenSize(int size) {
        minPenSize = size;
    }

    public void setPenColor(int color) {
        penColor = color;
    }

    public void setEraserMode() {
        mode = MODE_ERASER;
    }

    public void setSmudgeMode() {
        mode = MODE_SMUDGE;
    }

    public void setTiledMosaicMode() {
        mode = MODE_TILED_MOSAIC;
        updateMosaicLayer();
    }

    public void setPatternBrushMode() {
        mode = MODE_PATTERN_BRUSH;
        updateMosaicLayer();
    }

    /**
     * The brush stamp (an asset path or a file); its alpha shapes the stroke. Null or an image that
     * cannot be read gives a round brush.
     */
    public void setBrushImagePath(String path) {
        // extractAlpha keeps only the alpha channel, so the brush image gives the stamp its shape
        // but not its colours.
        Bitmap brush = loadImage(path);
        brushMask = brush != null ? brush.extractAlpha() : null;
    }

    /**
     * "maoboli" (or nothing) is the pixelated photo; any other path is an image tiled under the
     * stroke.
     */
    public void setMosaicImagePath(String path) {
        // Before setImage the rebuild returns at once; the stored path is still used if
        // strokePaint later finds the layer null.
        mosaicImagePath = path;
        updateMosaicLayer();
    }

    public void undo() {
        if (undoStack.isEmpty()) {
            return;
        }
        // The current result goes onto redo and the previous bitmap becomes the result.
        redoStack.add(result);
        result = undoStack.remove(undoStack.size() - 1);
        changed();
    }

    public void redo() {
        if (redoStack.isEmpty()) {
            return;
        }
        // Mirror of undo: the current result goes back onto the undo stack.
        undoStack.add(result);
        result = redoStack.remove(redoStack.size() - 1);
        changed();
    }

    /**
     * Hands a copy of the painted photo to the delegate and returns it.
     */
    public Bitmap exportResult() {
        if (result == null) {
            return null;
        }
        // A separate immutable copy, so later strokes do not alter what was handed out.
        Bitmap out = result.copy(Bitmap.Config.ARGB_8888, false);
        if (delegate != null) {
            delegate.onBitmapUpdated(out);
        }
        return out;
    }

    private void changed() {
        requestRender();
        if (delegate != null) {
            delegate.onUndoRedoChanged(!undoStack.isEmpty(), !redoStack.isEmpty());
        }
    }

    private void updateMosaicLayer() {
        if (source == null) {
            return;
        }
        // An empty path or "maoboli" selects the pixelated photo.
        if (TextUtils.isEmpty(mosaicImagePath) || "maoboli".equals(mosaicImagePath)) {
            mosaicLayer = pixelate(source);
            return;
        }
        Bitmap tile = loadImage(mosaicImagePath);
        // A tile that cannot be read falls back to the pixelated photo.
        if (tile == null) {
            mosaicLayer = pixelate(source);
            return;
        }
        // The tile repeats at its own pixel size from the top-left corner over a canvas the size
        // of the photo.
        Bitmap layer = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        new Canvas(layer).drawPaint(paint);
        mosaicLayer = layer;
    }

    /** Blocks of about 1/40 of the longer side, each the colour of its top-left pixel. */
    private static Bitmap pixelate(Bitmap bitmap) {
        // Example: 1200x800 gives block = max(2, 30) = 30, a 40x26 copy, and then a scale back to
        // 1200x800.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int block = Math.max(2, Math.max(w, h) / 40);
        // No filtering, so each block stays one flat colour with hard edges.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, w / block), Math.max(1, h / block), false);
        return Bitmap.createScaledBitmap(small, w, h, false);
    }

    private Bitmap loadImage(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            // A path starting with "/" is read as a file; any other path is read from the assets.
            if (path.startsWith("/")) {
                return BitmapFactory.decodeFile(path);
            }
            try (InputStream in = getContext().getAssets().open(path)) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // Any exception, and a decode that returns null, give null; callers then use a round
            // brush or the pixelated layer.
            return null;
        }
    }

    private Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Smudge paints a flat colour, the eraser samples source, and the other modes sample
        // mosaicLayer; CLAMP shaders at identity map each image pixel onto itself.
        switch (mode) {
            case MODE_SMUDGE:
                paint.setColor(penColor);
                break;
            case MODE_ERASER:
                paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                break;
            default:
                // Built lazily, for example after setImage without withMosaic.
                if (mosaicLayer == null) {
                    updateMosaicLayer();
                }
                paint.setShader(new BitmapShader(mosaicLayer, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                break;
        }
        return paint;
    }

    /** Brush size is in view pixels; the stroke is painted at image scale. */
    private float imageBrushSize() {
        // mapVectors ignores translation, so only the scale applies. Example: a 1080-px-wide view
        // showing a 2160-px image scales by 2, so 40 becomes 80.
        float[] v = {brushSize, 0};
        viewToImage.mapVectors(v);
        return Math.max(1, Math.abs(v[0]));
    }

    private void paintStroke(Path path) {
        Canvas canvas = new Canvas(result);
        Paint paint = strokePaint();
        // SRC replaces the pixels under the round stroke, alpha included, instead of blending over
        // them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        float size = imageBrushSize();
        if (brushMask == null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(size);
            canvas.drawPath(path, paint);
            return;
        }
        // Stamps blend with the default SRC_OVER, so the mask's transparent parts leave the pixels
        // under them as they were.
        paint.setXfermode(null);
        android.graphics.PathMeasure measure = new android.graphics.PathMeasure(path, false);
        float[] pos = new float[2];
        // Example: size 80 gives a stamp every 20 px along the path; a 160-px mask gets scale s =
        // 0.5, so it is drawn 80 px across.
        float step = Math.max(1, size / 4);
        Matrix m = new Matrix();
        Matrix stampToImage = new Matrix();
        float s = size / Math.max(brushMask.getWidth(), brushMask.getHeight());
        do {
            // Each contour is walked from distance 0, so even a very short path gets one stamp.
            for (float d = 0; d <= measure.getLength(); d += step) {
                measure.getPosTan(d, pos, null);
                m.setScale(s, s);
                // Offsets the stamp by half its size so that it is centred on the path point.
                m.postTranslate(pos[0] - size / 2, pos[1] - size / 2);
                // the stamp draws in its own coordinates: the layer's shader is moved back under it
                if (paint.getShader() != null) {
                    m.invert(stampToImage);
                    paint.getShader().setLocalMatrix(stampToImage);
                }
                canvas.drawBitmap(brushMask, m, paint);
            }
        } while (measure.nextContour());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, no touch events are taken.
        if (result == null) {
            return false;
        }
        // Recomputed on each event because the view size can change between strokes.
        updateViewToImage();
        float[] p = {event.getX(), event.getY()};
        viewToImage.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stroke = new Path();
                stroke.moveTo(p[0], p[1]);
                // a dot: a stroke that never moves still paints
                stroke.lineTo(p[0] + 0.1f, p[1]);
                lastX = p[0];
                lastY = p[1];
                return true;
            case MotionEvent.ACTION_MOVE:
                if (stroke != null) {
                    // Smooths the stroke: the previous point is the control point and the midpoint
                    // is the end. Example: last (0,0) and new (10,4) end the curve at (5,2).
                    stroke.quadTo(lastX, lastY, (p[0] + lastX) / 2, (p[1] + lastY) / 2);
                    lastX = p[0];
                    lastY = p[1];
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (stroke != null) {
                    // Closes the curve out to the finger-up point.
                    stroke.lineTo(p[0], p[1]);
                    // The copy is pushed before painting, so undo restores the state before this
                    // stroke; a 21st entry drops the oldest.
                    undoStack.add(result.copy(Bitmap.Config.ARGB_8888, true));
                    if (undoStack.size() > MAX_HISTORY) {
                        undoStack.remove(0);
                    }
                    // A new stroke makes the redo entries stale.
                    redoStack.clear();
                    // Same lock as the upload in onDrawFrame, so the GL thread does not upload a
                    // half-painted bitmap.
                    synchronized (result) {
                        paintStroke(stroke);
                    }
                    stroke = null;
                    changed();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled stroke is dropped without painting or adding an undo entry.
                stroke = null;
                return true;
        }
        // Other actions, such as extra pointers, go to the default handling.
        return super.onTouchEvent(event);
    }

    /** The image is fitted into the view and centred; a view without size maps 1:1. */
    private void updateViewToImage() {
        // Example: a 1080x1920 view and a 2160x1440 image give scale 0.5, dx 0, dy 600; view point
        // (540,960) maps to (1080,720), the image centre.
        viewToImage.reset();
        int vw = getWidth();
        int vh = getHeight();
        if (vw <= 0 || vh <= 0) {
            return;
        }
        float scale = Math.min(vw / (float) result.getWidth(), vh / (float) result.getHeight());
        float dx = (vw - result.getWidth() * scale) / 2;
        float dy = (vh - result.getHeight() * scale) / 2;
        // Removes the centring offset first, then undoes the fit scale.
        viewToImage.setTranslate(-dx, -dy);
        viewToImage.postScale(1 / scale, 1 / scale);
    }

    //region GL

    private static final String VERTEX_SHADER = "attribute vec4 position;\nattribute vec2 texCoord;\nvarying vec2 vTex;\n"
            + "void main() { gl_Position = position; vTex = texCoord; }";
    /**
     * Samples the one bound texture at the interpolated coordinate.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float;\nvarying vec2 vTex;\nuniform sampler2D tex;\n"
            + "void main() { gl_FragColor = texture2D(tex, vTex); }";
    /**
     * Vertex order is bottom-left, bottom-right, top-left, top-right; bitmap row 0 is uploaded as
     * t=0, so the bottom vertices take t=1 to keep the image upright.
     */
    private static final float[] TEXTURE_COORDS = {0, 1, 1, 1, 0, 0, 1, 0};

    private int program;
    private int textureId;
    private int surfaceWidth, surfaceHeight;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread each time the surface and its context are created, so the program
        // and texture are made anew each time.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        textureId = tex[0];
    }

    private static int loadShader(int type, String code) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        // The viewport covers the whole surface; the quad's size is then computed in onDrawFrame.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Cleared to transparent, so the bands outside the fitted quad show what lies behind the
        // view.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Read once into a local, so an undo that swaps result on the main thread does not change
        // the bitmap during this frame.
        Bitmap shown = result;
        if (shown == null || surfaceWidth == 0 || surfaceHeight == 0) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // The whole bitmap is uploaded on each frame, so strokes, undo and redo show without
        // tracking any changes.
        synchronized (shown) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, shown, 0);
        }

        // Same fit as updateViewToImage, in clip space. Example: a 1080x1920 surface and a
        // 2160x1440 image give x = 1 and y = 0.375, so the quad fills the width and is centred
        // vertically.
        float scale = Math.min(surfaceWidth / (float) shown.getWidth(), surfaceHeight / (float) shown.getHeight());
        float x = shown.getWidth() * scale / surfaceWidth;
        float y = shown.getHeight() * scale / surfaceHeight;
        float[] vertices = {-x, -y, x, -y, -x, y, x, y};

        GLES20.glUseProgram(program);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "texCoord");
        GLES20.glEnableVertexAttribArray(position);
        // Vertex buffers are built fresh on each frame.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, asBuffer(vertices));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, asBuffer(TEXTURE_COORDS));
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static FloatBuffer asBuffer(float[] values) {
        // GL reads vertex data from direct buffers in native byte order, 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    //endregion
}
