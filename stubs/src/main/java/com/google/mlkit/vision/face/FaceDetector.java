// Stand-in for ML Kit's face detector (com.google.mlkit:face-detection), whose model the registry
// does not serve. It finds at most one face: the largest connected patch of skin-coloured pixels
// (YCbCr skin range) covering at least 2 % of the image. Its box gives the face; with
// CONTOUR_MODE_ALL the contours are laid out in that box in a face's usual proportions, with ML
// Kit's point counts.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FaceDetector {

    /** The image is scanned on a grid of at most this many cells along its longer side. */
    private static final int GRID = 160;
    private static final float MIN_FACE_FRACTION = 0.02f;

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "face-detector");
        thread.setDaemon(true);
        return thread;
    });

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Runs off the main thread; the task's listeners are called on the main thread. */
    public Task<List<Face>> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> detect(image));
    }

    private List<Face> detect(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        if (image.getRotationDegrees() != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(image.getRotationDegrees());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        // Whatever skin-coloured patch is largest counts as the face. A hand, an arm or a
        // skin-toned background can yield a face here, where ML Kit's model looks for facial
        // features, and a face next to a larger such patch is missed.
        RectF box = findSkinBox(bitmap);
        if (box == null) {
            return Collections.emptyList();
        }
        Map<Integer, FaceContour> contours = new HashMap<>();
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            layOutContours(box, contours);
        }
        List<Face> faces = new ArrayList<>();
        faces.add(new Face(contours));
        return faces;
    }

    private static boolean isSkin(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        float y = 0.299f * r + 0.587f * g + 0.114f * b;
        float cb = 128 - 0.168736f * r - 0.331264f * g + 0.5f * b;
        float cr = 128 + 0.5f * r - 0.418688f * g - 0.081312f * b;
        return y > 40 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }

    /** The box of the largest 4-connected skin patch in image pixels, or null if it is too small. */
    private static RectF findSkinBox(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One pixel is sampled per cell. For example, a 1000×600 image gives step 7 and a 143×86
        // grid of 12298 cells. So the box edges snap to 7-pixel cells, and a patch needs at least
        // 246 cells (2 %) to count.
        int step = Math.max(1, (Math.max(width, height) + GRID - 1) / GRID);
        int cols = (width + step - 1) / step;
        int rows = (height + step - 1) / step;
        boolean[] skin = new boolean[cols * rows];
        int[] line = new int[width];
        for (int row = 0; row < rows; row++) {
            bitmap.getPixels(line, 0, width, 0, row * step, width, 1);
            for (int col = 0; col < cols; col++) {
                skin[row * cols + col] = isSkin(line[col * step]);
            }
        }

        boolean[] seen = new boolean[skin.length];
        int[] queue = new int[skin.length];
        int bestSize = 0;
        int[] best = null;
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            int minCol = cols, minRow = rows, maxCol = -1, maxRow = -1;
            while (head < tail) {
                int cell = queue[head++];
                int col = cell % cols;
                int row = cell / cols;
                minCol = Math.min(minCol, col);
                maxCol = Math.max(maxCol, col);
                minRow = Math.min(minRow, row);
                maxRow = Math.max(maxRow, row);
                int[] next = {col > 0 ? cell - 1 : -1, col < cols - 1 ? cell + 1 : -1,
                        row > 0 ? cell - cols : -1, row < rows - 1 ? cell + cols : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (tail > bestSize) {
                bestSize = tail;
                best = new int[]{minCol, minRow, maxCol, maxRow};
            }
        }
        if (best == null || bestSize < MIN_FACE_FRACTION * skin.length) {
            return null;
        }
        return new RectF(best[0] * step, best[1] * step,
                Math.min(width, (best[2] + 1) * step), Math.min(height, (best[3] + 1) * step));
    }

    /**
     * The points depend only on the box's position and size, never on the pixels inside it. So the
     * eyes, brows and lips sit at fixed fractions of the box whatever the pose or expression,
     * unlike ML Kit's contours, which follow the actual features.
     */
    private static void layOutContours(RectF box, Map<Integer, FaceContour> contours) {
        float cx = box.centerX();
        float w = box.width();
        float h = box.height();
        float top = box.top;
        // Clockwise from the top of the forehead, as ML Kit orders the face oval.
        contours.put(FaceContour.FACE, new FaceContour(ellipse(cx, box.centerY(), w / 2, h / 2, 36)));
        contours.put(FaceContour.LEFT_EYEBROW_TOP, new FaceContour(arc(cx - 0.38f * w, cx - 0.08f * w, top + 0.30f * h, -0.03f * h, 5)));
        contours.put(FaceContour.LEFT_EYEBROW_BOTTOM, new FaceContour(arc(cx - 0.38f * w, cx - 0.08f * w, top + 0.33f * h, -0.02f * h, 5)));
        contours.put(FaceContour.RIGHT_EYEBROW_TOP, new FaceContour(arc(cx + 0.08f * w, cx + 0.38f * w, top + 0.30f * h, -0.03f * h, 5)));
        contours.put(FaceContour.RIGHT_EYEBROW_BOTTOM, new FaceContour(arc(cx + 0.08f * w, cx + 0.38f * w, top + 0.33f * h, -0.02f * h, 5)));
        contours.put(FaceContour.LEFT_EYE, new FaceContour(ellipse(cx - 0.22f * w, top + 0.40f * h, 0.10f * w, 0.04f * h, 16)));
        contours.put(FaceContour.RIGHT_EYE, new FaceContour(ellipse(cx + 0.22f * w, top + 0.40f * h, 0.10f * w, 0.04f * h, 16)));
        contours.put(FaceContour.UPPER_LIP_TOP, new FaceContour(arc(cx - 0.18f * w, cx + 0.18f * w, top + 0.72f * h, -0.02f * h, 11)));
        contours.put(FaceContour.UPPER_LIP_BOTTOM, new FaceContour(arc(cx - 0.16f * w, cx + 0.16f * w, top + 0.75f * h, 0.005f * h, 9)));
        contours.put(FaceContour.LOWER_LIP_TOP, new FaceContour(arc(cx - 0.16f * w, cx + 0.16f * w, top + 0.76f * h, 0.005f * h, 9)));
        contours.put(FaceContour.LOWER_LIP_BOTTOM, new FaceContour(arc(cx - 0.18f * w, cx + 0.18f * w, top + 0.78f * h, 0.03f * h, 9)));
        contours.put(FaceContour.NOSE_BRIDGE, new FaceContour(arc(cx, cx, top + 0.40f * h, 0, 2, top + 0.58f * h)));
        contours.put(FaceContour.NOSE_BOTTOM, new FaceContour(arc(cx - 0.07f * w, cx + 0.07f * w, top + 0.60f * h, 0.02f * h, 3)));
    }

    /** n points on an ellipse, clockwise from its top. */
    private static List<PointF> ellipse(float cx, float cy, float rx, float ry, int n) {
        List<PointF> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double angle = -Math.PI / 2 + 2 * Math.PI * i / n;
            points.add(new PointF((float) (cx + rx * Math.cos(angle)), (float) (cy + ry * Math.sin(angle))));
        }
        return points;
    }

    /** n points from (x0, y) to (x1, y), bent by bulge (positive is down) in the middle. */
    private static List<PointF> arc(float x0, float x1, float y, float bulge, int n) {
        return arc(x0, x1, y, bulge, n, y);
    }

    private static List<PointF> arc(float x0, float x1, float y0, float bulge, int n, float y1) {
        List<PointF> points = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            float t = n == 1 ? 0.5f : (float) i / (n - 1);
            float curve = (float) Math.sin(Math.PI * t) * bulge;
            points.add(new PointF(x0 + (x1 - x0) * t, y0 + (y1 - y0) * t + curve));
        }
        return points;
    }
}
