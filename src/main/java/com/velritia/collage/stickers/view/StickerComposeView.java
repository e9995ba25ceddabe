/*
 * Keeps a list of placed stickers, each with a bitmap and a matrix into view pixels, and paints
 * and edits them on top of a photo. addSticker loads the image and places it once the view has a
 * size. selectItem moves the chosen sticker to the end of the list, which puts it on top of the
 * drawing order and makes it the first that hit tests try, and it refreshes the handles drawn by
 * the StickerActionView child. Touches go first to the selected sticker's handles and then to hit
 * testing, and moves are passed to StickerGesture with the selected sticker as its target. The
 * listener hears every selection change made by touch, and by addSticker when select is set.
 */
package com.velritia.collage.stickers.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.view.StickerGesture;

import java.util.ArrayList;

/**
 * Layer of image stickers laid over a photo. Stickers are added from their StickerInfo, and the
 * selected one is moved by dragging, scaled and rotated by its corner handle or by two fingers,
 * flipped or deleted by its handles (drawn by a StickerActionView child). drawStickers paints all
 * of them into the result bitmap.
 */
public class StickerComposeView extends FrameLayout {

    /**
     * Told which sticker the user selected, or null when a tap leaves every sticker unselected or
     * the selected one is deleted.
     */
    public interface StickerViewActionListener {
        void onStickerChanged(StickerInfo selectedInfo);
    }

    /**
     * One placed sticker. matrix maps the bitmap (grown by the margin) to view pixels; a flip is
     * kept apart so the handles keep their corners.
     */
    private static class StickerItem implements StickerGesture.Target {
        StickerInfo info;
        Bitmap bitmap;
        /**
         * Null until the view has a size; drawing, hit testing and the handles all skip such an
         * unplaced item.
         */
        Matrix matrix;
        boolean flipped;
        /**
         * The image rectangle grown by margin on each side, in bitmap pixels; a 200 x 100 image
         * with margin 10 gives (-10, -10, 210, 110). Its centre is the image centre, because the
         * margin is the same on all sides.
         */
        RectF bounds;

        @Override
        public void moveBy(float dx, float dy) {
            matrix.postTranslate(dx, dy);
        }

        @Override
        public PointF getCenter() {
            // The centre of bounds mapped to view pixels, used as the pivot for scaling and
            // rotation.
            float[] pt = {bounds.centerX(), bounds.centerY()};
            matrix.mapPoints(pt);
            return new PointF(pt[0], pt[1]);
        }

        @Override
        public void scaleAndRotate(float scale, float degrees) {
            PointF c = getCenter();
            // Both steps are posted about the same view-space centre, so the sticker grows and
            // turns in place without drifting.
            matrix.postScale(scale, scale, c.x, c.y);
            matrix.postRotate(degrees, c.x, c.y);
        }
    }

    /**
     * Part of the shorter view side that a new sticker's longer side takes.
     */
    private static final float NEW_STICKER_RATIO = 0.4f;

    /**
     * Drawing order: the last item is drawn on top and is the first that findItemAt tests.
     */
    private final ArrayList<StickerItem> stickers = new ArrayList<>();
    private StickerItem selectedItem;
    private StickerActionView actionView;
    private StickerViewActionListener actionListener;

    private final StickerGesture gesture = new StickerGesture();

    public StickerComposeView(Context context) {
        super(context);
        init(context);
    }

    public StickerComposeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // FrameLayout skips onDraw by default, and without this call the stickers would not be
        // painted.
        setWillNotDraw(false);
        actionView = new StickerActionView(context);
        // As a child, the handle view is drawn after onDraw and so over the stickers. It fills the
        // whole layer, so handle positions are in this view's pixels.
        addView(actionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setStickerViewActionLisener(StickerViewActionListener listener) {
        actionListener = listener;
    }

    /**
     * Places the sticker's full image at the centre. A sticker whose image cannot be read (not
     * downloaded yet) is ignored. Before the view has a size the sticker waits for onSizeChanged.
     */
    public void addSticker(StickerInfo info, boolean select) {
        if (info == null) {
            return;
        }
        Bitmap bitmap = loadStickerBitmap(info);
        if (bitmap == null) {
            DebugLog2.logMessage("sticker image not readable rid = " + info.resId);
            return;
        }
        StickerItem item = new StickerItem();
        item.info = info;
        item.bitmap = bitmap;
        item.bounds = new RectF(-info.margin, -info.margin, bitmap.getWidth() + info.margin, bitmap.getHeight() + info.margin);
        stickers.add(item);
        if (getWidth() > 0 && getHeight() > 0) {
            placeItem(item);
        }
        if (select) {
            selectItem(item);
            if (actionListener != null) {
                actionListener.onStickerChanged(info);
            }
        }
        invalidate();
    }

    private Bitmap loadStickerBitmap(StickerInfo info) {
        if (info.src == null) {
            return null;
        }
        // Only ASSET and NETWORK stickers have a local image; ONLINE ones, the default of a new
        // StickerInfo, yield null and are not added.
        if (info.getResType() == EResType.ASSET) {
            return BitmapUtils.loadAssetBitmap(info.src);
        }
        if (info.getResType() == EResType.NETWORK) {
            return BitmapUtils.decodeBitmapFromPath(info.src);
        }
        return null;
    }

    private void placeItem(StickerItem item) {
        // Example: in a 1000 x 600 view, side = 600 * 0.4 = 240, and bounds of 220 x 120 give
        // scale 240 / 220 ≈ 1.09, so the longer side, margin included, spans 240 pixels.
        float side = Math.min(getWidth(), getHeight()) * NEW_STICKER_RATIO;
        float scale = side / Math.max(item.bounds.width(), item.bounds.height());
        item.matrix = new Matrix();
        // Order matters: the bounds centre goes to the origin, the item is scaled about it, and
        // then it is moved to the view centre (500, 300 in the example).
        item.matrix.postTranslate(-item.bounds.centerX(), -item.bounds.centerY());
        item.matrix.postScale(scale, scale);
        item.matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Items already placed keep their matrix when the size changes; only the waiting ones are
        // placed, and the handles are refreshed in case the selected one was among them.
        if (w > 0 && h > 0) {
            for (StickerItem item : stickers) {
                if (item.matrix == null) {
                    placeItem(item);
                }
            }
            updateActionView();
        }
    }

    public boolean hasStickers() {
        return !stickers.isEmpty();
    }

    /**
     * Hides the handles. The listener is not told, since the caller asked for it.
     */
    public void deselectAll() {
        selectItem(null);
    }

    public void removeAllStickers() {
        // Clearing the list before selectItem(null) leaves no item behind, and the listener is not
        // told.
        stickers.clear();
        selectItem(null);
        invalidate();
    }

    /**
     * Draws every sticker without handles. scale maps view pixels to the canvas, e.g. 2 for a
     * result twice as wide as this view.
     */
    public void drawStickers(Canvas canvas, float scale, Paint paint) {
        for (StickerItem item : stickers) {
            if (item.matrix == null) {
                continue;
            }
            canvas.save();
            // The scale is applied before the item matrix, so every view-space position is
            // multiplied by it.
            canvas.scale(scale, scale);
            canvas.drawBitmap(item.bitmap, drawMatrix(item), paint);
            canvas.restore();
        }
    }

    private Matrix drawMatrix(StickerItem item) {
        Matrix m = new Matrix(item.matrix);
        if (item.flipped) {
            // The mirror is taken about the bitmap centre in bitmap space, before the item matrix,
            // so the sticker flips in place while matrix and bounds, and with them the handle
            // positions, stay unchanged.
            m.preScale(-1, 1, item.bitmap.getWidth() / 2f, item.bitmap.getHeight() / 2f);
        }
        return m;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        drawStickers(canvas, 1, paint);
    }

    private void selectItem(StickerItem item) {
        selectedItem = item;
        if (item != null) {
            // The selected sticker comes to the top.
            stickers.remove(item);
            stickers.add(item);
        }
        updateActionView();
        invalidate();
    }

    private PointF[] corners(StickerItem item) {
        // Corners of bounds in the order top-left, top-right, bottom-right, bottom-left; mapped
        // through matrix, they follow any move, scale or rotation.
        float[] pts = {
                item.bounds.left, item.bounds.top,
                item.bounds.right, item.bounds.top,
                item.bounds.right, item.bounds.bottom,
                item.bounds.left, item.bounds.bottom};
        item.matrix.mapPoints(pts);
        return new PointF[]{new PointF(pts[0], pts[1]), new PointF(pts[2], pts[3]),
                new PointF(pts[4], pts[5]), new PointF(pts[6], pts[7])};
    }

    private void updateActionView() {
        if (selectedItem == null || selectedItem.matrix == null) {
            actionView.setNeedDraw(false);
        } else {
            PointF[] c = corners(selectedItem);
            // Delete sits on the top-left corner, flip on the top-right, the rotate-scale handle
            // on the bottom-right and the fourth handle on the bottom-left.
            actionView.setDeleteCenter(c[0]);
            actionView.setFlipCenter(c[1]);
            actionView.setRotateCenter(c[2]);
            actionView.setLBCenter(c[3]);
            actionView.setNeedDraw(true);
        }
        actionView.refresh();
    }

    private StickerItem findItemAt(float x, float y) {
        // The search runs from the end of the list, so the topmost sticker under the finger is
        // found first.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            StickerItem item = stickers.get(i);
            if (item.matrix == null) {
                continue;
            }
            Matrix inverse = new Matrix();
            // The touch is mapped back into bitmap space and tested against bounds, so the margin
            // counts as part of the sticker and rotation is handled exactly; a matrix that cannot
            // be inverted, as after a scale to zero, makes the item untouchable.
            if (item.matrix.invert(inverse)) {
                float[] pt = {x, y};
                inverse.mapPoints(pt);
                if (item.bounds.contains(pt[0], pt[1])) {
                    return item;
                }
            }
        }
        return null;
    }

    private void notifySelection(StickerInfo info) {
        if (actionListener != null) {
            actionListener.onStickerChanged(info);
        }
    }

    /**
     * A touch that meets no sticker nor handle is not taken, so the photo below still gets it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Any earlier gesture state is dropped at the start of a new touch.
                gesture.reset();
                if (selectedItem != null) {
                    // Handles are tested before the sticker itself, because they sit on its
                    // corners and may lie partly outside its bounds.
                    if (actionView.isDeleteHit((int) x, (int) y)) {
                        stickers.remove(selectedItem);
                        selectItem(null);
                        // A delete is reported to the listener as a selection of null.
                        notifySelection(null);
                        return true;
                    }
                    if (actionView.isFlipHit((int) x, (int) y)) {
                        // A flip is not reported to the listener and starts no drag.
                        selectedItem.flipped = !selectedItem.flipped;
                        invalidate();
                        return true;
                    }
                    if (actionView.isRotateHit((int) x, (int) y)) {
                        gesture.startRotateScale(x, y);
                        return true;
                    }
                }
                StickerItem hit = findItemAt(x, y);
                if (hit == null) {
                    if (selectedItem != null) {
                        selectItem(null);
                        notifySelection(null);
                    }
                    // Returning false on ACTION_DOWN means this view gets no further events of
                    // this touch, so the photo below receives them.
                    return false;
                }
                if (hit != selectedItem) {
                    selectItem(hit);
                    // A tap on the sticker that is already selected is not reported again.
                    notifySelection(hit.info);
                }
                gesture.startDrag(x, y);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (selectedItem != null) {
                    // The second finger is handed to the gesture as the start of a pinch; the
                    // event is taken even when nothing is selected.
                    gesture.startPinch(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selectedItem == null) {
                    return false;
                }
                // The gesture changes the selected item through the Target interface, and then the
                // handles are moved to its new corners and the layer is redrawn.
                gesture.move(event, selectedItem);
                updateActionView();
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (selectedItem != null) {
                    gesture.pointerUp(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting the last finger, or a cancel, ends the gesture.
                gesture.reset();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
