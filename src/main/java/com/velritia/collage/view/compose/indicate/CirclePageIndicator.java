/*
 * Draws one dot for each adapter page of a linked ViewPager, evenly spaced and centred, and fills
 * the dot at currentPage with the darker paint. currentPage is kept in step by the page-change
 * callback that setViewPager registers and by setCurrentItem; each change invalidates the view so
 * onDraw repaints. With no pager or no adapter the count is 0 and nothing is drawn.
 */
package com.velritia.collage.view.compose.indicate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of dots under a ViewPager, one per page, centred; the dot of the current page is filled.
 * It follows the pager's page changes once setViewPager has been called.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3 dp radius in pixels; at density 2 it is 6 px.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(0x66888888);
        currentPaint.setStyle(Paint.Style.FILL);
        currentPaint.setColor(Color.DKGRAY);
    }

    public void setViewPager(ViewPager pager) {
        // Linking the same pager again does nothing, so the listener is never registered twice.
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            // Detaching from the old pager stops its page changes from moving these dots.
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            // Starts from the pager's current page rather than the page last shown.
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    /**
     * Moves the pager, if one is set, and the filled dot to this page.
     */
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item);
        }
        // Assigning directly keeps the dots right even when no pager is set.
        currentPage = item;
        invalidate();
    }

    private int getPageCount() {
        if (viewPager == null || viewPager.getAdapter() == null) {
            return 0;
        }
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        // A single page needs no indicator.
        if (count <= 1) {
            return;
        }
        // Dot centres are four radii apart. For example, radius 6 and 3 pages give a spacing of 24
        // and a span of 48, so a 200-wide view puts the centres at 76, 100 and 124.
        float spacing = radius * 4;
        float totalWidth = spacing * (count - 1);
        float startX = (getWidth() - totalWidth) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            // If currentPage falls outside 0..count-1, no dot is filled.
            canvas.drawCircle(startX + i * spacing, cy, radius, i == currentPage ? currentPaint : pagePaint);
        }
    }

    /**
     * Scroll offsets are ignored, so the filled dot jumps on selection instead of sliding.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
