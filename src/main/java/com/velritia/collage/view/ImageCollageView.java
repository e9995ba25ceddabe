package com.velritia.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.view.compose.framebg.FrameBackground;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid collage: one cell view per photo, placed by a TPhotoCollageComposeInfo template with
 * the edge (the gap between the cells and around them) and a corner radius, over a colour or
 * pattern background. A tap selects a cell (a second tap lets it go); dragging pans the photo
 * inside its cell, two fingers zoom it; a long press picks the photo up so it can be dropped on
 * another cell, which is reported to the listener, whose job the swap is. getOutputImage draws the
 * collage at the save size.
 */
public class ImageCollageView extends FrameLayout {

    /**
     * Cell events. The views given to onItemsExchanged carry their cell index as an Integer tag.
     */
    public interface CollageImageListener {
        void onItemSelected(boolean isSelected, int index);

        void onItemsExchanged(View from, View to);
    }

    private static final int EMPTY_CELL_COLOR = 0xFFE0E0E0;

    private TPhotoCollageComposeInfo composeInfo;
    private final List<Bitmap> images = new ArrayList<>();
    private final List<CollageItemView> itemViews = new ArrayList<>();
    private final List<Rect> cellRects = new ArrayList<>();
    private ImagesMovingView movingView;
    private CollageImageListener listener;

    private int collageWidth;
    private int collageHeight;
    private int edge;
    private int radius;
    private int selectIndex = -1;
    private boolean isTransform = true;

    private int bgColor = Color.WHITE;
    private Bitmap patternBitmap;
    private boolean patternTiled;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    // touch state
    private int touchIndex = -1;
    private float downX, downY, lastX, lastY;
    private float lastSpan;
    private boolean moved;
    private boolean pinching;
    private boolean swapping;
    private final int touchSlop;
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            startSwap();
        }
    };

    public ImageCollageView(Context context) {
        this(context, null);
    }

    public ImageCollageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        movingView = new ImagesMovingView(context);
        movingView.setVisibility(View.INVISIBLE);
        addView(movingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setItemOnClickListener(CollageImageListener listener) {
        this.listener = listener;
    }

    /**
     * Lays the photos out by info on a collage of width x height pixels; edge and radius go back
     * to the template's own.
     */
    public void applyComposeInfo(TPhotoCollageComposeInfo info, int height, int width) {
        if (info == null) {
            return;
        }
        composeInfo = info;
        collageWidth = width;
        collageHeight = height;
        edge = info.getDefaultGap();
        radius = info.getRoundRadius();
        rebuildCells(false);
    }

    /**
     * Puts these photos into the cells in order. keepTransform keeps each cell's pan, zoom and
     * rotation (the same photos, filtered); otherwise each photo is fitted anew.
     */
    public void setImages(List<Bitmap> bitmaps, boolean keepTransform) {
        images.clear();
        if (bitmaps != null) {
            images.addAll(bitmaps);
        }
        rebuildCells(keepTransform);
    }

    public void replaceBitmap(int index, Bitmap bitmap) {
        if (index < 0 || index >= images.size()) {
            return;
        }
        images.set(index, bitmap);
        if (index < itemViews.size()) {
            itemViews.get(index).setBitmap(bitmap);
        }
    }

    public Bitmap getSelectBitmap() {
        if (selectIndex >= 0 && selectIndex < images.size()) {
            return images.get(selectIndex);
        }
        return null;
    }

    /** The selected cell, or -1. */
    public int getSelectIndex() {
        return selectIndex;
    }

    /** Lets the selected cell go without telling the listener. */
    public void clearSelection() {
        if (selectIndex >= 0 && selectIndex < itemViews.size()) {
            itemViews.get(selectIndex).setSelected(false);
        }
        selectIndex = -1;
    }

    public void setEdgeWidth(int width) {
        edge = Math.max(0, width);
        layoutCells();
    }

    public float getEdge() {
        return edge;
    }

    public void setCornerRadius(int r) {
        radius = Math.max(0, r);
        for (CollageItemView item : itemViews) {
            item.setRadius(radius);
        }
    }

    public float getRadius() {
        return radius;
    }

    /**
     * A colour, or a pattern image (tiled or stretched over the collage). null, or a pattern whose
     * image cannot be read and that has no colour, gives white.
     */
    public void setCollageBackgroud(PatternInfo info) {
        patternBitmap = null;
        bgColor = Color.WHITE;
        if (info != null) {
            Bitmap image = info.getImageBitmap();
            if (image != null) {
                patternBitmap = image;
                patternTiled = info.isTiledImage;
            } else if (info.getBgColor() != 0) {
                bgColor = info.getBgColor();
            }
        }
        invalidate();
    }

    /**
     * Puts the collage into the frame, already sized to height x width pixels for the frame's
     * shape: the cells are laid out anew on that size. A null frame changes nothing.
     */
    public void setFrameBackground(FrameBackground frame, int height, int width) {
        if (frame == null) {
            return;
        }
        collageWidth = width;
        collageHeight = height;
        layoutCells();
    }

    /** Turns every photo by angle degrees inside its cell. */
    public void rotateCollage(float angle) {
        for (CollageItemView item : itemViews) {
            item.rotate(angle);
        }
    }

    /** Turns the photo of the selected cell by angle degrees; nothing without a selection. */
    public void rotateSelected(float angle) {
        if (selectIndex >= 0 && selectIndex < itemViews.size()) {
            itemViews.get(selectIndex).rotate(angle);
        }
    }

    /** Whether dragging and pinching move the photos inside their cells. */
    public void setIsTransForm(boolean isTransform) {
        this.isTransform = isTransform;
    }

    /** Back to the template's edge and radius, every photo fitted anew. */
    public void resetCollage() {
        if (composeInfo != null) {
            edge = composeInfo.getDefaultGap();
            radius = composeInfo.getRoundRadius();
        }
        rebuildCells(false);
    }

    /** Every photo fitted anew in its cell; the cells stay as they are. */
    public void resetTransform() {
        for (CollageItemView item : itemViews) {
            item.resetTransform();
        }
    }

    /** Drops the photos, recycling them when recycle is true. */
    public void release(boolean recycle) {
        if (recycle) {
            for (Bitmap bitmap : images) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        images.clear();
        selectIndex = -1;
        rebuildCells(false);
    }

    /**
     * The collage drawn as shown, without the selection, ImageSizeUtils.getDefaultImageSize()
     * pixels wide with the collage's shape; null when there is no photo or no layout yet.
     */
    public Bitmap getOutputImage() {
        if (images.isEmpty() || itemViews.isEmpty() || collageWidth <= 0 || collageHeight <= 0) {
            return null;
        }
        int outWidth = ImageSizeUtils.getDefaultImageSize();
        int outHeight = Math.round(outWidth * (float) collageHeight / collageWidth);
        Bitmap output = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float scale = outWidth / (float) collageWidth;
        canvas.scale(scale, scale);
        drawBackground(canvas, collageWidth, collageHeight);
        for (int i = 0; i < itemViews.size(); i++) {
            Rect cell = cellRects.get(i);
            int save = canvas.save();
            canvas.translate(cell.left, cell.top);
            itemViews.get(i).drawContent(canvas);
            canvas.restoreToCount(save);
        }
        return output;
    }

    private void rebuildCells(boolean keepTransform) {
        List<Matrix> oldTransforms = new ArrayList<>();
        for (CollageItemView item : itemViews) {
            oldTransforms.add(item.userMatrix);
            removeView(item);
        }
        itemViews.clear();
        if (composeInfo != null) {
            for (int i = 0; i < composeInfo.photoFrames.size(); i++) {
                CollageItemView item = new CollageItemView(getContext());
                item.setTag(i);
                item.oval = composeInfo.ovalFrames.contains(i);
                item.radius = radius;
                item.bitmap = i < images.size() ? images.get(i) : null;
                if (keepTransform && i < oldTransforms.size()) {
                    item.userMatrix.set(oldTransforms.get(i));
                }
                item.setSelected(i == selectIndex);
                itemViews.add(item);
                addView(item, indexOfChild(movingView));
            }
        }
        if (selectIndex >= itemViews.size()) {
            selectIndex = -1;
        }
        layoutCells();
    }

    /**
     * Cell i covers photoFrames[i] of the collage with the edge between the cells and along the
     * sides: in pixels, left = l * (W - edge) + edge and right = r * (W - edge), likewise down.
     */
    private void layoutCells() {
        cellRects.clear();
        if (composeInfo == null) {
            return;
        }
        float spanX = collageWidth - edge;
        float spanY = collageHeight - edge;
        for (int i = 0; i < itemViews.size(); i++) {
            RectF frame = composeInfo.photoFrames.get(i);
            Rect cell = new Rect(Math.round(frame.left * spanX + edge), Math.round(frame.top * spanY + edge),
                    Math.round(frame.right * spanX), Math.round(frame.bottom * spanY));
            if (cell.right < cell.left) {
                cell.right = cell.left;
            }
            if (cell.bottom < cell.top) {
                cell.bottom = cell.top;
            }
            cellRects.add(cell);
            CollageItemView item = itemViews.get(i);
            item.setCellSize(cell.width(), cell.height());
            LayoutParams params = new LayoutParams(cell.width(), cell.height());
            params.gravity = Gravity.START | Gravity.TOP;
            params.leftMargin = cell.left;
            params.topMargin = cell.top;
            item.setLayoutParams(params);
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0 && (w != collageWidth || h != collageHeight)) {
            collageWidth = w;
            collageHeight = h;
            layoutCells();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas, getWidth(), getHeight());
    }

    private void drawBackground(Canvas canvas, int width, int height) {
        if (patternBitmap != null && !patternBitmap.isRecycled()) {
            if (patternTiled) {
                bgPaint.setShader(new BitmapShader(patternBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
                canvas.drawRect(0, 0, width, height, bgPaint);
                bgPaint.setShader(null);
            } else {
                canvas.drawBitmap(patternBitmap, null, new RectF(0, 0, width, height), bgPaint);
            }
        } else {
            canvas.drawColor(bgColor);
        }
    }

    private int findCellAt(float x, float y) {
        for (int i = 0; i < cellRects.size(); i++) {
            if (cellRects.get(i).contains((int) x, (int) y)) {
                return i;
            }
        }
        return -1;
    }

    private void toggleSelection(int index) {
        if (index == selectIndex) {
            clearSelection();
            if (listener != null) {
                listener.onItemSelected(false, index);
            }
        } else {
            clearSelection();
            selectIndex = index;
            itemViews.get(index).setSelected(true);
            if (listener != null) {
                listener.onItemSelected(true, index);
            }
        }
    }

    private void startSwap() {
        if (touchIndex < 0 || touchIndex >= itemViews.size() || itemViews.get(touchIndex).bitmap == null) {
            return;
        }
        swapping = true;
        movingView.setTargetRects(cellRects);
        movingView.setMovingImage(cellRects.get(touchIndex), itemViews.get(touchIndex).bitmap);
        movingView.setVisibility(View.VISIBLE);
        movingView.moveImageTo((int) lastX, (int) lastY);
    }

    private void finishSwap(boolean drop) {
        int from = cellRects.indexOf(movingView.getStartRect());
        int to = movingView.getTargetRect() != null ? cellRects.indexOf(movingView.getTargetRect()) : -1;
        swapping = false;
        movingView.setMovingImage(null, null);
        movingView.dragging = false;
        movingView.setVisibility(View.INVISIBLE);
        if (drop && from >= 0 && to >= 0 && from != to && listener != null) {
            listener.onItemsExchanged(itemViews.get(from), itemViews.get(to));
        }
    }

    private static float span(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchIndex = findCellAt(x, y);
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                pinching = false;
                if (touchIndex >= 0 && itemViews.size() > 1) {
                    postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                removeCallbacks(longPressRunnable);
                moved = true;
                if (!swapping && event.getPointerCount() == 2) {
                    pinching = true;
                    lastSpan = span(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (swapping) {
                    movingView.moveImageTo((int) x, (int) y);
                } else if (pinching && event.getPointerCount() >= 2) {
                    float span = span(event);
                    if (isTransform && touchIndex >= 0 && lastSpan > 0) {
                        itemViews.get(touchIndex).zoom(span / lastSpan);
                    }
                    lastSpan = span;
                } else if (!pinching) {
                    if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                        moved = true;
                        removeCallbacks(longPressRunnable);
                    }
                    if (moved && isTransform && touchIndex >= 0) {
                        itemViews.get(touchIndex).pan(x - lastX, y - lastY);
                    }
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The move goes on with the finger left down; it must not jump to it.
                pinching = false;
                int left = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(left);
                lastY = event.getY(left);
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (swapping) {
                    finishSwap(true);
                } else if (!moved && touchIndex >= 0) {
                    toggleSelection(touchIndex);
                }
                touchIndex = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                if (swapping) {
                    finishSwap(false);
                }
                touchIndex = -1;
                return true;
            default:
                return true;
        }
    }

    /**
     * One cell: its photo fitted to fill the cell (centre crop) and the user's pan, zoom and
     * rotation on top, around the cell centre; cut to the rounded cell or an oval.
     */
    private static class CollageItemView extends View {
        Bitmap bitmap;
        boolean oval;
        float radius;
        final Matrix userMatrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        private final Matrix drawMatrix = new Matrix();
        private final Path clipPath = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Paint selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int cellWidth;
        private int cellHeight;

        CollageItemView(Context context) {
            super(context);
            selectPaint.setStyle(Paint.Style.STROKE);
            selectPaint.setColor(Color.parseColor("#FF4081"));
            selectPaint.setStrokeWidth(DensityUtil.dp2px(context, 2));
        }

        void setCellSize(int width, int height) {
            cellWidth = width;
            cellHeight = height;
            fitBitmap();
            invalidate();
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            userMatrix.reset();
            fitBitmap();
            invalidate();
        }

        void setRadius(float radius) {
            this.radius = radius;
            invalidate();
        }

        private void fitBitmap() {
            baseMatrix.reset();
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                return;
            }
            float scale = Math.max(cellWidth / (float) bitmap.getWidth(), cellHeight / (float) bitmap.getHeight());
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((cellWidth - bitmap.getWidth() * scale) / 2f,
                    (cellHeight - bitmap.getHeight() * scale) / 2f);
        }

        void pan(float dx, float dy) {
            userMatrix.postTranslate(dx, dy);
            invalidate();
        }

        void zoom(float factor) {
            userMatrix.postScale(factor, factor, cellWidth / 2f, cellHeight / 2f);
            invalidate();
        }

        void rotate(float angle) {
            userMatrix.postRotate(angle, cellWidth / 2f, cellHeight / 2f);
            invalidate();
        }

        void resetTransform() {
            userMatrix.reset();
            invalidate();
        }

        void drawContent(Canvas canvas) {
            int save = canvas.save();
            clipPath.reset();
            RectF bounds = new RectF(0, 0, cellWidth, cellHeight);
            if (oval) {
                clipPath.addOval(bounds, Path.Direction.CW);
            } else {
                clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            }
            canvas.clipPath(clipPath);
            if (bitmap != null && !bitmap.isRecycled()) {
                drawMatrix.set(baseMatrix);
                drawMatrix.postConcat(userMatrix);
                canvas.drawBitmap(bitmap, drawMatrix, paint);
            } else {
                canvas.drawColor(EMPTY_CELL_COLOR);
            }
            canvas.restoreToCount(save);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawContent(canvas);
            if (isSelected()) {
                float inset = selectPaint.getStrokeWidth() / 2;
                if (oval) {
                    canvas.drawOval(new RectF(inset, inset, cellWidth - inset, cellHeight - inset), selectPaint);
                } else {
                    canvas.drawRoundRect(new RectF(inset, inset, cellWidth - inset, cellHeight - inset),
                            radius, radius, selectPaint);
                }
            }
        }
    }
}
