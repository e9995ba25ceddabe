/*
 * Animates a wireframe over a face photo, one line drawing per frame. setImageBitmap records the
 * bitmap's pixel size. setFaceInfo then turns the contour points into a queue of Paths in image
 * coordinates and sets a matrix scaling image pixels to the view's current size, so the bitmap
 * must be set and the view laid out first. Each onDraw takes the head of the queue, draws only
 * that path over the image and schedules the next frame 100 ms later, with null entries as blank
 * frames. Once the queue has run out the listener is notified, and reset() prepares the view for
 * another face.
 */
package com.velritia.photolab.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.velritia.photolab.facedetect.FaceContours;

import java.util.ArrayList;
import java.util.Collections;

public class FaceImageView extends AppCompatImageView {
    private OnFinishedListener listener;
    /**
     * Bitmap pixel size, the divisor of the per-axis scale in setFaceInfo.
     */
    private float imageWidth;
    private float imageHeight;
    /**
     * Frame queue consumed from the front by onDraw. A Path added n times in a row stays on screen
     * for n frames.
     */
    private ArrayList<Path> pathList;
    private Paint strokePaint;
    private Paint fillPaint;
    private FaceContours faceInfo;
    private Path outlinePath;
    /**
     * Reused target of the transform, so queued paths keep image coordinates even when one Path is
     * drawn in several frames.
     */
    private Path scratchPath;
    /**
     * Set once a queued frame is drawn, so onDraw can tell a drained queue from one never filled.
     */
    private boolean animating = false;
    private Matrix matrix;
    /**
     * Counts empty-queue frames after playback, which delays the finish by one extra frame.
     */
    private int frameCount = 0;

    public FaceImageView(@NonNull Context context) {
        super(context);
        initPaints(context);
    }

    public FaceImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public FaceImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    /**
     * The 0.5 is a rounding term for integer casts; here the float is used as is, so 1 dp at
     * density 2 gives a 2.5 px stroke.
     */
    private  float dpToPx(Resources res, float dp) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        return dp * metrics.density + 0.5f;
    }

    /**
     * Needs a non-empty list. After the first append the last entry is that same first path, so
     * the second append adds it again, and the tail becomes first, blank, first, blank, blank.
     */
    private void addBoundaryPaths() {
        // repeat the first and the last path, with blank frames as pauses
        pathList.add(pathList.get(0));

        pathList.add(pathList.get(pathList.size() - 1));

        pathList.add(pathList.size() - 1, null);
        pathList.add(null);
        pathList.add(null);
    }

    /**
     * Rotates the closed contour to start at index size/4 and wrap back to that same point, then
     * keeps every other point. With 8 points, split 2 gives 2,3,4,5,6,7,0,1,2, thinned to
     * 2,4,6,0,2, so the drawing grows out from point 6 until the loop closes at point 2.
     */
    private void addContourPaths(ArrayList<PointF> pointFArrayList) {
        if (pointFArrayList == null || pointFArrayList.isEmpty()) {
            return;
        }

        int size = pointFArrayList.size();
        int splitNumber = size / 4;
        ArrayList<PointF> left = new ArrayList<>(pointFArrayList.subList(splitNumber, size));
        ArrayList<PointF> right = new ArrayList<>(pointFArrayList.subList(0, splitNumber + 1));
        ArrayList<PointF> outline = new ArrayList<>();
        outline.addAll(left);
        outline.addAll(right);
        ArrayList<PointF> outlineFiltered = new ArrayList<>();
        for (int i = 0; i < outline.size(); i++) {
            if (i % 2 == 0){
                outlineFiltered.add(outline.get(i));
            }
        }
        addPolylinePaths(outlineFiltered);
    }

    /**
     * Works on a copy, repeats the first point to close the loop, then keeps every third point.
     * With 36 points, indices 0, 3, …, 36 of the 37 are kept, so the closing copy survives.
     */
    private void addJawPaths() {
        ArrayList<PointF> faceOval = new ArrayList<>(faceInfo.getFaceOval());
        if (faceOval.isEmpty()) {
            return;
        }
        faceOval.add(faceOval.get(0));
        ArrayList<PointF> outline = new ArrayList<>();
        for (int i = 0; i < faceOval.size(); i++) {
            if (i % 3 == 0) {
                outline.add(faceOval.get(i));
            }
        }
        addPolylinePaths(outline);
    }

    /**
     * Sends the right-eyebrow-bottom contour through the same rotate, thin and grow steps as the
     * nose.
     */
    private void addEyePaths() {
        ArrayList<PointF> pointFS = new ArrayList<>(faceInfo.getRightEyebrowBottom());
        addContourPaths(pointFS);
    }

    /**
     * Orders points from the middle upper-lip-top point out to one end, through the reversed
     * left-eye contour, then back from the other end to the middle, keeping every other point.
     * With 11 lip points the halves 0..5 and 5..10 reverse to 5..0 and 10..5, so the middle point
     * opens and closes the run.
     */
    private void addBrowPaths() {
        ArrayList<PointF> leftEye = new ArrayList<>(faceInfo.getLeftEye());
        ArrayList<PointF> upperLipTop = new ArrayList<>(faceInfo.getUpperLipTop());

        // Only the lip list is checked; an empty eye contour just leaves the lip points.
        if (upperLipTop.isEmpty()) {
            return;
        }

        ArrayList<PointF> upperLipLeftShort = new ArrayList<>(upperLipTop.subList(0, upperLipTop.size() / 2 + 1));
        ArrayList<PointF> upperLipRightShort = new ArrayList<>(upperLipTop.subList(upperLipTop.size() / 2, upperLipTop.size()));
        Collections.reverse(upperLipLeftShort);
        Collections.reverse(upperLipRightShort);
        Collections.reverse(leftEye);
        ArrayList<PointF> brow = new ArrayList<>();
        brow.addAll(upperLipLeftShort);
        brow.addAll(leftEye);
        brow.addAll(upperLipRightShort);
        ArrayList<PointF> brows = new ArrayList<>();
        for (int i = 0; i < brow.size(); i++) {
            if (i % 2 == 0) {
                brows.add(brow.get(i));
            }
        }
        addPolylinePaths(brows);
    }

    /**
     * Frame i runs from point mid-i-1 through the middle to point mid+i+1, adding one point per
     * side until either end is hit. 5 points (mid 2) give 1-2-3 and 0-1-2-3-4; 4 points give only
     * 1-2-3. The last and fullest frame is then repeated with a blank between, and two blanks
     * pause before the next feature. The list must not be empty, since the middle point is read
     * before any check.
     */
    private void addPolylinePaths(ArrayList<PointF> pointFArrayList) {
        int midIndex = pointFArrayList.size() / 2;
        //center
        PointF centerPointF = pointFArrayList.get(midIndex);
        for (int i = 0; i < pointFArrayList.size(); i++) {
            if (midIndex + i + 1 >= pointFArrayList.size()) {
                break;
            }
            if (midIndex - i - 1 < 0) {
                break;
            }
            Path path = new Path();
            pathList.add(path);
            PointF lineStart = pointFArrayList.get(midIndex - i - 1);
            path.moveTo(lineStart.x, lineStart.y);
            // Walks from mid-i back up to mid-1, so points are drawn in index order toward the
            // center.
            int n = i;
            while (n > 0) {
                PointF backPointF = pointFArrayList.get(midIndex - n);
                path.lineTo(backPointF.x, backPointF.y);
                n--;
            }
            path.lineTo(centerPointF.x, centerPointF.y);
            for (int j = 0; j <= i ; j++) {
                PointF forePointF = pointFArrayList.get(midIndex + j + 1);
                path.lineTo(forePointF.x, forePointF.y);
            }
        }

        Path bottomPath = pathList.get(pathList.size() - 1);
        pathList.add(bottomPath);
        pathList.add(pathList.size() - 1, null);

        pathList.add(null);
        pathList.add(null);
    }

    private void addNosePaths() {
        ArrayList<PointF> pointFS = new ArrayList<>(faceInfo.getNoseBottom());
        addContourPaths(pointFS);
    }

    /**
     * Draws a fixed web of lines between chosen contour points into one Path. The face oval needs
     * at least 30 points (index 29 is read), the nose bridge at least 2, and the eyebrow and eye
     * lists at least 1, or get throws IndexOutOfBoundsException.
     */
    private void addFeaturePaths() {
        PointF leftEyebrowTopPointF = faceInfo.getLeftEyebrowTop().get(faceInfo.getLeftEyebrowTop().size() / 2);
        PointF leftEyebrowTopRight = faceInfo.getLeftEyebrowTop().get(faceInfo.getLeftEyebrowTop().size() - 1);
        PointF rightEyebrowTopPointF = faceInfo.getRightEyebrowTop().get(faceInfo.getRightEyebrowTop().size() / 2);
        PointF rightEyebrowTopRight = faceInfo.getRightEyebrowTop().get(faceInfo.getRightEyebrowTop().size() - 1);
        PointF noseTop = faceInfo.getNoseBridge().get(1);
        PointF rightEyeCenter = faceInfo.getRightEye().get(faceInfo.getRightEye().size() / 2);
        ArrayList<PointF> jawFloor = new ArrayList<>(faceInfo.getFaceOval());
        PointF jawLeft = jawFloor.get(7);
        PointF jawMidLeft = jawFloor.get(10);
        PointF jawMid = jawFloor.get(13);
        PointF jawMid1 = jawFloor.get(jawFloor.size() / 2);
        PointF jawMidRight = jawFloor.get(23);
        PointF jawRight = jawFloor.get(26);
        PointF jawRightStart = jawFloor.get(29);
        Path single = new Path();
        // nose top to the eyebrows and the right eye
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(leftEyebrowTopPointF.x,leftEyebrowTopPointF.y);
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(leftEyebrowTopRight.x, leftEyebrowTopRight.y);
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(rightEyebrowTopPointF.x, rightEyebrowTopPointF.y);
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(rightEyebrowTopRight.x, rightEyebrowTopRight.y);

        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(rightEyeCenter.x, rightEyeCenter.y);
        // outline along the jaw and back over the eyebrows
        single.moveTo(rightEyebrowTopRight.x, rightEyebrowTopRight.y);
        single.lineTo(rightEyebrowTopPointF.x, rightEyebrowTopPointF.y);
        single.lineTo(jawLeft.x, jawLeft.y);
        single.lineTo(jawMidLeft.x, jawMidLeft.y);
        single.lineTo(jawMid.x, jawMid.y);
        single.lineTo(jawMid1.x,jawMid1.y);
        single.lineTo(jawMidRight.x, jawMidRight.y);
        single.lineTo(jawRight.x, jawRight.y);
        single.lineTo(jawRightStart.x, jawRightStart.y);
        single.lineTo(leftEyebrowTopPointF.x, leftEyebrowTopPointF.y);

        single.lineTo(leftEyebrowTopRight.x, leftEyebrowTopRight.y);
        single.lineTo(rightEyebrowTopRight.x, rightEyebrowTopRight.y);

        // nose top to the jaw
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(jawMidLeft.x, jawMidLeft.y);
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(jawMid.x, jawMid.y);
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(jawMidRight.x, jawMidRight.y);
        single.moveTo(noseTop.x, noseTop.y);
        single.lineTo(jawRight.x, jawRight.y);
        // right eye to the jaw
        single.moveTo(rightEyeCenter.x, rightEyeCenter.y);
        single.lineTo(jawMid.x, jawMid.y);
        single.moveTo(rightEyeCenter.x, rightEyeCenter.y);
        single.lineTo(jawMid1.x, jawMid1.y);
        single.moveTo(rightEyeCenter.x, rightEyeCenter.y);
        single.lineTo(jawMidRight.x,jawMidRight.y);
        // eyebrows to the jaw
        single.moveTo(leftEyebrowTopPointF.x, leftEyebrowTopPointF.y);
        single.lineTo(jawRight.x,jawRight.y);

        single.moveTo(rightEyebrowTopPointF.x, rightEyebrowTopPointF.y);
        single.lineTo(jawMidLeft.x,jawMidLeft.y);
        // The same Path queued four times keeps the web on screen for four frames, 400 ms.
        for(int i = 0; i < 4; i++) {
            pathList.add(single);
        }
    }

    /**
     * reset() relies on this to drop queued frames and any scale set so far, because the list,
     * scratch path and matrix are replaced.
     */
    private void initPaints(Context context) {
        scratchPath = new Path();
        pathList = new ArrayList<>();

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth((dpToPx(context.getResources(), 1)));
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeWidth(dpToPx(context.getResources(), 2));

        matrix = new Matrix();
    }

    /**
     * Nothing is invalidated here; a frame already scheduled finds an empty queue with animating
     * false and draws nothing.
     */
    public void reset() {
        listener = null;
        faceInfo = null;
        imageWidth = 1;
        imageHeight = 1;
        frameCount = 0;
        animating = false;
        initPaints(getContext());
    }

    /**
     * Append order is playback order: the web, then the jaw, brow, eye and nose sequences, then
     * the closing frames. A 540 px wide bitmap in a 1080 px view gives widthScale 2. postScale
     * multiplies into the current matrix and paths are appended, so call reset() before a second
     * face.
     */
    public void setFaceInfo(FaceContours faceInfo) {
        this.faceInfo = faceInfo;
        addFeaturePaths();
        addJawPaths();
        addBrowPaths();
        addEyePaths();
        addNosePaths();
        addBoundaryPaths();
        float widthScale = getWidth() * 1.0f / imageWidth;
        float heightScale = getHeight() * 1.0f / imageHeight;
        matrix.postScale(widthScale, heightScale);
        invalidate();
    }

    /**
     * If nothing was ever queued, no frame is scheduled. After playback, the first empty frame
     * counts and schedules one more, and the second stops the animation and calls the listener,
     * about 200 ms after the last entry.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pathList == null || pathList.isEmpty()) {
            if (animating) {
                if (frameCount == 1) {
                    frameCount = 0;
                    animating = false;
                    if (listener != null) {
                        listener.onFinished();
                    }
                } else {
                    frameCount++;
                    postInvalidateDelayed(100);
                }
            }
            return;
        }
        animating = true;
        // Removing the head makes the queue play once; each frame shows only its own path, since
        // the whole view is redrawn.
        Path path = pathList.remove(0);
        if (path != null) {
            // Writes into scratchPath so the queued path stays in image coordinates.
            path.transform(matrix, scratchPath);
            canvas.drawPath(scratchPath, strokePaint);
        }
        postInvalidateDelayed(100);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        imageWidth = bm.getWidth();
        imageHeight = bm.getHeight();
    }

    public void setListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Called from onDraw, on the UI thread, when playback ends.
     */
    public interface OnFinishedListener {
        void onFinished();
    }
}
