/*
 * Shrinks items slightly as they move away from a reference position along the layout axis. After
 * each layout pass and scroll, every attached child is scaled between 1 and 1 - smallerScale about
 * its center, and the optional listener gets the value. The reference start and span come from the
 * item size when set, otherwise from decorationNormal fractions of the parent size.
 */
package com.velritia.photolab.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GalleryLayoutManager extends LinearLayoutManager {

    public interface OnScaleListener {
        void onScaleChanged(View view, float scale);
    }

    private OnScaleListener callback;
    /**
     * At the default 0.05 the smallest scale is 0.95.
     */
    private float smallerScale = 0.05f;
    /**
     * With no item size set, the reference start is twice this fraction of the parent and the span
     * is one minus four times it.
     */
    private float decorationNormal = 1 / 15.0f;
    /**
     * Zero falls back to decorationNormal; otherwise start is where a centered item of this width
     * begins.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    public GalleryLayoutManager(Context context) {
        super(context);
    }

    public GalleryLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public GalleryLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Lets the first layout and data changes show scaled items before any scroll.
     */
    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        this.applyScale();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Runs after the scroll, so the scales reflect the positions after this dx.
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        this.applyHorizontalScale();
        return scrolled;
    }

    /**
     * A 1080 px parent at the default 1/15 gives start 144 and span 792; with itemWidth 600, start
     * is 240 and span 600.
     */
    private void applyHorizontalScale() {
        final int width = getWidth();
        scaleChildren((itemWidth == 0 ? (width * 2 * decorationNormal) : (width - itemWidth) / 2f), (itemWidth == 0 ? (width * (1f - 4 * decorationNormal)) : itemWidth));
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        this.applyVerticalScale();
        return scrolled;
    }

    private void applyVerticalScale() {
        final int height = getHeight();
        scaleChildren((itemHeight == 0 ? (height * 2 * decorationNormal) : (height - itemHeight) / 2f), (itemHeight == 0 ? (height * (1f - 4 * decorationNormal)) : itemHeight));
    }

    private void applyScale() {
        int ori = getOrientation();
        switch (ori) {
            case HORIZONTAL:
                this.applyHorizontalScale();
                break;
            case VERTICAL:
                this.applyVerticalScale();
                break;
        }
    }

    /**
     * Uses layout positions, which scaleX and scaleY leave unchanged. The offset is clamped to
     * [-1, 1], and both branches reduce to 1 - |normal| * smallerScale. Left 540, start 144 and
     * span 792 give 0.5 and scale 0.975.
     */
    private void scaleChildren(float startView, float totalSpace) {
        for (int i = 0; i < getChildCount(); i++) {
            View sView = getChildAt(i);
            if (sView == null) break;
            float deltaX = (getOrientation() == HORIZONTAL) ? (sView.getLeft() - startView) : (sView.getTop() - startView);
            float normal = Math.min(1, Math.max(-1, deltaX / totalSpace));
            if (normal > 0) {
                setChildScale(sView, 1 - normal * this.smallerScale);
            } else {
                setChildScale(sView, normal * this.smallerScale + 1);
            }
        }
    }

    private void setChildScale(View view, float scale) {
        // A centered pivot shrinks the item in place.
        view.setPivotX(view.getWidth() / 2f);
        view.setPivotY(view.getHeight() / 2f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        if (this.callback != null) this.callback.onScaleChanged(view, scale);
    }

    public void setOnScaleListener(OnScaleListener callback) {
        this.callback = callback;
    }

    /**
     * Setters take effect only at the next layout pass or scroll.
     */
    public void setDecorationNormal(float decorationNormal) {
        this.decorationNormal = decorationNormal;
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public void setSmallerScale(float smallerScale) {
        this.smallerScale = smallerScale;
    }
}
