/*
 * Hosts a set of FreeStyleImageView children, each drawing one bitmap at its own center, scale and
 * angle, and lets the user select, drag, pinch, rotate, flip and delete them. setSize should be
 * called before children are built, because saved positions on a 306-unit design grid are mapped
 * to pixels with the stored view size. setBitmaps must also come before setComposeInfo, which
 * pairs each saved layout with the bitmap at the same index. dispatchTouchEvent sends one-finger
 * input to hit tests on the shared action overlay or the children, and multi-finger input to the
 * scale and rotate detectors. Both paths write into currentScale and currentAngle, which are
 * copied to the selected view after every event.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.almeros.android.multitouch.gesturedetectors.MoveGestureDetector;
import com.almeros.android.multitouch.gesturedetectors.RotateGestureDetector;
import com.velritia.collage.App;
import com.velritia.collage.model.TPhotoFreeComposeLayoutInfo;
import com.velritia.collage.model.TPhotoFreeFrameLayoutInfo;
import com.velritia.collage.ui.custom.text.TextStickerActionView;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom free-layout compose view.
 *
 * This view supports arbitrary position, scale, rotation and flip transforms for
 * multiple image views. Gesture state is centralized here so that child views
 * simply render the transform results.
 */
public class ComposeFreeView extends FrameLayout {

    /** Design-time layout dimension used to map saved positions to screen dimensions. */
    private static final int BASE_SIZE = 306; // design draft size

    private static final String TAG = "ComposeFreeView";

    /** System screen half-width for computing default item sizing. */
    private static final int HALF_SCREEN_WIDTH = DensityUtil.getScreenWidth(App.getAppContext()) / 2;
    /** Centered action overlay used for delete/rotate hit detection and rendering. */
    private TextStickerActionView actionView;
    /**
     * Set only by setSize and zero until then; with zero, the size and position math in
     * addImageView collapses to 0.
     */
    private int viewWidth, viewHeight;
    /** Currently active image view. */
    private FreeStyleImageView selectedView;
    /**
     * Position of the single-finger ACTION_DOWN; the rotate-handle drag measures from here, not
     * from the previous move event, so each move gives an absolute change since the press.
     */
    private float lastTouchX, lastTouchY;
    private TPhotoFreeFrameLayoutInfo frameLayoutInfo;
    /**
     * Copy of the saved per-item layouts, index-aligned with imageViews; items added through
     * addBitmap get no entry here.
     */
    private List<TPhotoFreeComposeLayoutInfo> layoutInfos = new ArrayList<>();
    /**
     * Source images, index-aligned with imageViews; its size decides whether the delete handle is
     * shown and whether deleteSelected acts.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Kept in insertion order, not z-order; an index into this list is what the delegate receives.
     */
    private List<FreeStyleImageView> imageViews = new ArrayList<>();
    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;
    private FreeCollageDelegate delegate;
    private float baseScale = 1.0f;
    /**
     * Index of selectedView in imageViews, or -1 after a missed press, a deletion or
     * clearSelection.
     */
    private int selectedIndex = 0;
    /** Scale applied to the selected view. */
    private float currentScale = 1.0f;
    /**
     * Degrees, the same unit passed to setLastAngle; addImageView converts the saved radians
     * before storing them.
     */
    private float currentAngle = 0f;
    /**
     * Snapshot of the selected view's scale and angle at press time; the handle drag multiplies
     * and offsets these instead of accumulating per move.
     */
    private float startScale = 1.0f;
    private float startAngle = 0f;
    private MoveGestureDetector moveDetector;

    /**
     * Simple interaction mode flag.
     * 0 = none, 2 = rotate/scale through the action handle.
     */
    private int touchMode = 0; // 0: none, 2: rotate/scale

    /**
     * onViewSelected fires on each single-finger press that hits neither handle, with a null view
     * and index -1 when nothing was hit; onViewRemoved reports the index that was just deleted.
     */
    public interface FreeCollageDelegate{
        void onViewSelected(FreeStyleImageView freeStyleImageView,int index);
        void onViewRemoved(int index);
    }

    public ComposeFreeView(Context context) {
        super(context);
        init();
    }

    public ComposeFreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ComposeFreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The three detectors write shared outer fields, so their output is applied in one place at
     * the end of dispatchTouchEvent.
     */
    private void init() {
        inflate(getContext(), R.layout.view_free_compose, this);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        rotateDetector = new RotateGestureDetector(getContext(),rotateListener);
        moveDetector = new MoveGestureDetector(getContext(), new MoveGestureListener());
        DebugLog2.logMessage("ScreenW = "+ HALF_SCREEN_WIDTH);
    }

    /**
     * Replaces the layout metadata and recreates all child image views from it.
     */
    public void setComposeInfo(TPhotoFreeFrameLayoutInfo infos){
        // A null argument keeps the existing children unchanged.
        if(infos == null){
            return;
        }

        frameLayoutInfo = infos;
        // removeAllViews also detaches the action overlay, so the reference is dropped and
        // updateActionView builds a new one on the next selection.
        removeAllViews();
        actionView = null;
        imageViews.clear();
        layoutInfos.clear();
        if(frameLayoutInfo.layoutInfos != null){
            layoutInfos.addAll(frameLayoutInfo.layoutInfos);
            // Layout i is paired with bitmaps.get(i), so bitmaps needs at least as many entries as
            // there are layouts.
            for (int i = 0; i < frameLayoutInfo.layoutInfos.size(); i++) {
                TPhotoFreeComposeLayoutInfo info = frameLayoutInfo.layoutInfos.get(i);
                addImageView(info,bitmaps.get(i), i);
            }
        }
    }

    /**
     * Replaces the source bitmaps.
     */
    public void setBitmaps(List<Bitmap> bmps){
        if(bmps == null){
            return;
        }

        // Copies the elements into this view's own list, so later changes to the caller's list do
        // not reach it; replaceBitmaps instead keeps the caller's list.
        if(bitmaps == null){
            bitmaps = new ArrayList<>();
            bitmaps.addAll(bmps);
        }else{
            bitmaps.clear();
            bitmaps.addAll(bmps);
        }
    }

    public void setFreeCollageDelegate(FreeCollageDelegate delegate){
        this.delegate = delegate;
    }

    /**
     * Adds a new free-style image view from a saved transform state.
     */
    private void addImageView(TPhotoFreeComposeLayoutInfo info,Bitmap bitmap, int index) {
        // A null bitmap adds neither a child nor an imageViews entry.
        if(bitmap == null){
            return;
        }

        FreeStyleImageView imageView = new FreeStyleImageView(getContext());
        // Tag holds the bitmap index given at creation.
        imageView.setTag(index);
        addView(imageView);

        float itemW;
        float itemH;
        float imageAspect = bitmap.getWidth() * 1.0f / bitmap.getHeight();
        // The longer side is half the screen width, capped by view height and then by view width;
        // e.g. a 540 half-width in a 500x800 view gives 500.
        float itemSize = HALF_SCREEN_WIDTH;
        if (HALF_SCREEN_WIDTH > viewHeight) {
            itemSize = viewHeight;
        }
        if (HALF_SCREEN_WIDTH > viewWidth) {
            itemSize = viewWidth;
        }
        // Landscape images take itemSize as width, others as height; e.g. a 1600x900 bitmap
        // (aspect 1.78) with itemSize 500 becomes 500 by about 281.
        if (imageAspect > 1) {
            itemW = itemSize;
            itemH = itemW / imageAspect;
        }else{
            itemH = itemSize;
            itemW = imageAspect * itemH;
        }
        // Saved coordinates are on the 306-unit grid and are scaled per axis and used as the view
        // center; x = 153 on a 1000 px wide view gives 500.
        float leftX = info.position.x * 1.0f / BASE_SIZE * viewWidth;
        float leftY = info.position.y * 1.0f / BASE_SIZE * viewHeight;
        
        // Persisted transform -> runtime matrix state.
        imageView.setItemSize(itemW, itemH);
        imageView.setLastScale(info.scale);
        // Saved rotation is in radians; PI/2 becomes 90 degrees.
        imageView.setLastAngle((float) (info.rotateRadius * 180.0f / Math.PI));
        imageView.setCenter(leftX, leftY);
        imageView.setBitmap(bitmap);
        // Runs after size, transform, center and bitmap are set, so the layout params reflect all
        // of them.
        imageView.updateLayoutParams();
        imageViews.add(imageView);
    }

    /**
     * Only stores the size; existing children move only when relayoutViews is called.
     */
    public void setSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    private void onSelectionChanged() {
    }

    /**
     * Rotate gesture listener driving interactive selected-view rotation.
     */
    private RotateGestureDetector.OnRotateGestureListener rotateListener = new RotateGestureDetector.OnRotateGestureListener() {
        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            // Each rotate step's delta is subtracted from the running angle, so the sign is
            // opposite to the detector's delta.
            currentAngle -= detector.getRotationDegreesDelta();
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {

        }
    };

    /**
     * Scale gesture listener driving interactive selected-view scaling.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            currentScale *= detector.getScaleFactor();
            // Clamped to 0.1 to 5.0; e.g. 4.8 times a factor of 1.1 gives 5.28 and becomes 5.0.
            // The handle-drag path does not clamp.
            currentScale = Math.max(0.1f, Math.min(currentScale, 5.0f));
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);

        }
    }

    /**
     * Drag gesture listener driving interactive selected-view translation.
     */
    private class MoveGestureListener extends MoveGestureDetector.SimpleOnMoveGestureListener {
        @Override
        public boolean onMove(MoveGestureDetector detector) {
            // Moves the selected view's center by the focus shift in pixels since the previous
            // event.
            PointF newDetlaXY = detector.getFocusDelta();
            if(selectedView != null){
                selectedView.offsetCenter(newDetlaXY.x, newDetlaXY.y);
            }
            return true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Masking drops the pointer-index bits so multi-touch actions compare as their base
        // action.
        int actionMode = event.getAction() & MotionEvent.ACTION_MASK;
        if (event.getPointerCount() == 1) {
            switch (actionMode) {
                case MotionEvent.ACTION_DOWN: {
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();

                    // The delete handle is tested first, then the rotate handle, then the
                    // children; a press on either handle keeps the current selection.
                    if (isOnDeleteButton(lastTouchX, lastTouchY)) {
                        deleteSelected();
                    } else if (isOnRotateButton(lastTouchX, lastTouchY)) {
                        touchMode = 2; // rotate/scale mode
                    } else {
                        selectedView = findViewAt(lastTouchX, lastTouchY);
                        selectedIndex = indexOfView(selectedView);
                        if(delegate != null){
                            delegate.onViewSelected(selectedView,selectedIndex);
                        }
                    }
                    // Any press that leaves a selection, including one on the rotate handle,
                    // raises that view to the top and snapshots its angle and scale as the base
                    // for the gesture that follows.
                    if (selectedView != null) {
                        selectedView.bringToFront();
                        onSelectionChanged();
                        currentAngle = selectedView.getLastAngle();
                        startScale = currentScale = selectedView.getLastScale();
                        startAngle = currentAngle;

                        updateActionView();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (touchMode == 2 && selectedView != null) {
                        // Rotate and scale around the center of the selected view
                        PointF center = selectedView.getCenterPoint();
                        PointF pointerNow = new PointF(event.getX(), event.getY());

                        // d1 is press-to-center, d2 is press-to-pointer and d3 is
                        // pointer-to-center, forming a triangle with the view center as one
                        // corner.
                        double d1 = distance(lastTouchX, lastTouchY, center.x, center.y); // before distance
                        double d2 = distance(pointerNow.x, pointerNow.y, lastTouchX, lastTouchY); // delta distance
                        double d3 = distance(pointerNow.x, pointerNow.y, center.x, center.y); // after distance

                        // Zero lengths are set to 1 so neither the cosine division nor the scale
                        // ratio divides by zero.
                        if (d1 == 0) d1 = 1;
                        if(d3 == 0)d3 = 1;
                        if(d2 == 0)d2 = 1;
                        // Law of cosines: cosine of the angle swept around the center
                        double p = (d1*d1 + d3*d3 - d2*d2) / (2*d1*d3);
                        // Ratio of current to initial distance from the center; dragging from 100
                        // px to 150 px away gives 1.5, later multiplied by startScale.
                        currentScale = (float) (d3/d1);

                        // Rounding can push the cosine slightly outside [-1, 1], where Math.acos
                        // returns NaN.
                        if(p > 1){
                            p = 1;
                        }else if(p < -1){
                            p = -1;
                        }

                        double arcCosValue = Math.acos(p);
                        // Builds the line y = k x + b through the center and the press point; the
                        // sign of positiveNegative tells which side of that line the pointer is
                        // on, and together with the press being right or left of center it sets
                        // the rotation's direction.
                        float _k = (center.y - lastTouchY) / (center.x - lastTouchX);
                        float _b = lastTouchY - _k * lastTouchX;
                        float positiveNegative = pointerNow.y - _k * pointerNow.x - _b;
                        if(((positiveNegative > 0 && lastTouchX > center.x)
                                || (positiveNegative < 0 && lastTouchX < center.x))){
                            arcCosValue = -arcCosValue;
                        }
                        // Converts radians to degrees.
                        double angle = 180 * arcCosValue / Math.PI;

                        // Both values come from the press snapshot, so repeated moves do not
                        // compound.
                        currentScale = startScale * currentScale;
                        currentAngle = (float)(startAngle - angle);
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Lifting the finger ends handle mode and lets the selected view commit its
                    // transform.
                    touchMode = 0;
                    if(selectedView != null){
                        selectedView.commitTransform();
                    }
                    break;
                }
            }
        }else{
            // Two or more fingers skip the handle logic and go to the rotate and scale detectors,
            // which update currentAngle and currentScale.
            rotateDetector.onTouchEvent(event);
            scaleDetector.onTouchEvent(event);
        }
        // Dragging is disabled during handle mode so rotating by the handle does not also move the
        // view.
        if (touchMode != 2) moveDetector.onTouchEvent(event);


        // After every event the shared scale and angle are written to the selected view, its
        // matrix and layout are rebuilt, and the overlay corners follow it.
        if(selectedView != null){
            selectedView.setLastScale(currentScale);
            selectedView.setLastAngle(currentAngle);
            selectedView.updateMatrix();
            selectedView.updateLayoutParams();
            updateActionViewBounds();
        }
        // Every event is consumed here and super.dispatchTouchEvent is never called, so children
        // do not receive touches through normal dispatch.
        return true;
    }

    /**
     * Delete-hit test against the centered action overlay.
     */
    private boolean isOnDeleteButton(float x, float y) {
        // Hits count only while the overlay is visible; coordinates are truncated to int.
        if(actionView == null || actionView.getVisibility() != VISIBLE){
            return false;
        }
        return actionView.isCancelHit((int)x, (int)y);
    }

    /**
     * Rotate-hit test against the centered action overlay.
     */
    private boolean isOnRotateButton(float x, float y) {
        if(actionView == null || actionView.getVisibility() != VISIBLE){
            return false;
        }
        return actionView.isRotateHit((int)x, (int)y);
    }

    private PointF getViewCenter(View v) {
        if(v != null){
            RectF rect = new RectF(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
            return new PointF((rect.left + rect.right) / 2,(rect.top + rect.bottom) / 2);
        }

        // Returns (0, 0) for a null view.
        return new PointF(0,0);
    }

    /**
     * Shared centered action view for selected-item manipulation affordances.
     */
    private void updateActionView(){
        // Creates the overlay once with its edit button hidden; the cancel button shows only when
        // more than one bitmap exists, and the corners track the selected view's four corner
        // points so the overlay follows its rotation.
        if(selectedView != null){
            if(actionView == null){
                actionView = new TextStickerActionView(getContext());
                actionView.setEditVisible(false);
                addView(actionView);
            }
            if(bitmaps != null){
                actionView.setCancelVisible(bitmaps.size() > 1);
            }
            actionView.setCorners(selectedView.getLTpt(),
                    selectedView.getRTpt(),
                    selectedView.getRBpt(),
                    selectedView.getLBpt());
            actionView.setVisibility(VISIBLE);
            actionView.bringToFront();
        }else{
            actionView.setVisibility(INVISIBLE);
        }
    }

    private void updateActionViewBounds() {
        if(selectedView != null && actionView != null){
            actionView.setCorners(selectedView.getLTpt(),
                    selectedView.getRTpt(),
                    selectedView.getRBpt(),
                    selectedView.getLBpt());
        }
    }

    /**
     * Hit test child image views in reverse z-order so top-most items win.
     */
    private FreeStyleImageView findViewAt(float x, float y) {
        // Walks children from last to first because later children draw on top and bringToFront
        // moves a view to the end.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof FreeStyleImageView) {
                FreeStyleImageView fs = (FreeStyleImageView) child;
                if(fs.containsPoint(x, y)){
                    return fs;
                }
            }
        }
        // A press on empty space hides the overlay.
        if(actionView != null){
            actionView.setVisibility(INVISIBLE);
        }
        return null;
    }

    private int indexOfView(FreeStyleImageView fs) {
        // Compares by identity; a null or unknown view yields -1.
        for (int i = 0; i < imageViews.size(); i++) if (fs == imageViews.get(i)) return i;
        return -1;
    }

    private float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float)Math.sqrt(dx*dx + dy*dy);
    }

    private void deleteSelected() {
        // The last remaining image can never be deleted.
        if(bitmaps.size() == 1) return;

        if (selectedView != null) {
            // The same index is removed from bitmaps, imageViews and layoutInfos; layoutInfos is
            // bounds-checked because items from addBitmap have no entry there.
            bitmaps.remove(selectedIndex);
            imageViews.remove(selectedIndex);
            if (selectedIndex < layoutInfos.size()) {
                layoutInfos.remove(selectedIndex);
            }
            removeView(selectedView);
            // The delegate is told the index before it is reset to -1.
            if(delegate != null) delegate.onViewRemoved(selectedIndex);
            selectedIndex = -1;
            selectedView = null;
            updateActionView();
        }
    }

    public void addBitmap(Bitmap bitmap){
        if(bitmaps == null){
            bitmaps = new ArrayList<>();
        }

        // New items start at scale 1, angle 0 and position 153,153, the middle of the 306 grid, so
        // they appear at the view center.
        bitmaps.add(bitmap);
        TPhotoFreeComposeLayoutInfo info = new TPhotoFreeComposeLayoutInfo();
        info.scale = 1;
        info.position = new Point(153,153);
        info.rotateRadius = 0;

        addImageView(info,bitmap,bitmaps.size() - 1);
    }

    /**
     * -1 when nothing is selected.
     */
    public int getSelectIndex(){
        if(selectedView != null){
            return selectedIndex;
        }

        return -1;

    }

    /**
     * Hides the overlay and drops the selection; currentScale and currentAngle keep their values
     * until the next selection snapshots new ones.
     */
    public void clearSelection(){
        if(actionView != null && actionView.getVisibility() == VISIBLE){
            actionView.setVisibility(INVISIBLE);
        }
        selectedIndex = -1;
        selectedView = null;


    }

    public void setBorderWidth2(int width){
        for (int i = 0; i < imageViews.size(); i++) {
            FreeStyleImageView imageView = imageViews.get(i);
            imageView.setBorderWidth(width);
        }
    }

    /**
     * Draws children in child order, which is z-order, onto the given canvas at the given scale;
     * an exception is printed and stops the remaining draws.
     */
    public void drawViews(Canvas canvas, float scale, Paint paint){
        try{
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if(child instanceof FreeStyleImageView){
                    ((FreeStyleImageView) child).drawImage(canvas,scale,paint);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void flipSelectedHorizontal(){
        if(selectedView != null){
            selectedView.flipHorizontal();
        }
    }

    public void flipSelectedVertical(){
        if(selectedView != null){
            selectedView.flipVertical();
        }
    }

    /**
     * Selects by imageViews index without a touch, taking the same snapshot as a press; an
     * out-of-range index is ignored and the delegate is not called.
     */
    public void setSelViewByIndex(int index){
        if(imageViews != null && imageViews.size() > index){
            selectedView = imageViews.get(index);
            if(selectedView != null){
                selectedIndex = index;
                selectedView.bringToFront();
                onSelectionChanged();
                currentAngle = selectedView.getLastAngle();
                startScale = currentScale = selectedView.getLastScale();
                startAngle = currentAngle;
                updateActionView();
            }
        }
    }

    /**
     * Keeps the caller's list itself and assigns bitmaps by position, so it needs at least
     * imageViews.size() entries.
     */
    public void replaceBitmaps(List<Bitmap> bitmaps){
        if(bitmaps != null){
            this.bitmaps = bitmaps;
            for (int i = 0; i < imageViews.size(); i++) {
                FreeStyleImageView freeStyleImageView = imageViews.get(i);
                freeStyleImageView.setBitmap(bitmaps.get(i));
            }
        }
    }

    /**
     * Stores the bitmap at index, but the view that is updated is the selected one.
     */
    public void replaceBitmap(int index, Bitmap bitmap){
        if(bitmaps != null && bitmaps.size() > index){
            bitmaps.set(index,bitmap);
            if(selectedView != null){
                selectedView.setBitmap(bitmap);
                selectedView.rebuildFlippedBitmap();
            }

        }
    }

    /**
     * Recomputes the item size for the new aspect ratio with the same rule as addImageView,
     * keeping the view's center, scale and angle.
     */
    public void replaceBitmapAndFit(int index, Bitmap bitmap){
        if(bitmaps != null && bitmaps.size() > index){
            bitmaps.set(index,bitmap);
            if(selectedView != null){
                selectedView.setBitmap(bitmap);
                float itemW;
                float itemH;
                float imageAspect = bitmap.getWidth() * 1.0f / bitmap.getHeight();
                float itemSize = HALF_SCREEN_WIDTH;
                if (HALF_SCREEN_WIDTH > viewHeight) {
                    itemSize = viewHeight;
                }
                if (HALF_SCREEN_WIDTH > viewWidth) {
                    itemSize = viewWidth;
                }
                if (imageAspect > 1) {
                    itemW = itemSize;
                    itemH = itemW / imageAspect;
                }else{
                    itemH = itemSize;
                    itemW = imageAspect * itemH;
                }
                selectedView.setItemSize(itemW, itemH);
                selectedView.setBitmap(bitmap);
                selectedView.rebuildFlippedBitmap();
                selectedView.updateLayoutParams();
                updateActionViewBounds();
            }

        }
    }

    /**
     * Re-derives centers from the saved grid positions, not from dragged positions; items without
     * a saved layout go to the view center, computed with integer halves (501 becomes 250).
     */
    public void relayoutViews() {
        for (int i = 0; i < imageViews.size(); i++) {
            FreeStyleImageView fs = imageViews.get(i);
            float cx = viewWidth / 2, cy = viewHeight / 2;
            if (i < layoutInfos.size()) {
                Point p = layoutInfos.get(i).position;
                cx = p.x * 1.0f / BASE_SIZE * viewWidth;
                cy = p.y * 1.0f / BASE_SIZE * viewHeight;
            }
            fs.setCenter(cx, cy);
            fs.updateLayoutParams();
        }
    }

    /**
     * Toggles the border on every child.
     */
    public void resetAllViews(){
        for (int i = 0; i < imageViews.size(); i++) {
            FreeStyleImageView fs = imageViews.get(i);
            fs.toggleBorder();
        }
    }
}
