/*
 * Builds one tappable label for each crop ratio and keeps one of them highlighted. A tap goes
 * through select, which recolours the labels and reports the item's name and ratio. reset and
 * resetSelection only recolour and scroll, so the callback hears nothing from them.
 */
package com.velritia.collage.ui.crop;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.view.listener.OnItemSelectedListener;

/**
 * Horizontal strip of the crop ratios (free, 1:1, golden, 2:3 ... 16:9). A tap selects an item
 * and reports its name and ratio (width over height, 0 for free) to the callback.
 */
public class CustomCropActionScrollView extends HorizontalScrollView {

    /**
     * The three arrays are read in parallel by index: name, label and ratio. They must keep the
     * same length and order, and the constructor loops over NAMES.length.
     */
    private static final String[] NAMES = {"free", "1-1", "goldenH", "goldenV", "2-3", "3-4", "9-16", "3-2", "4-3", "16-9"};
    private static final String[] LABELS = {"Free", "1:1", "1.618:1", "1:1.618", "2:3", "3:4", "9:16", "3:2", "4:3", "16:9"};
    /**
     * Width over height, e.g. 3 / 4.0f = 0.75 for 3:4; 0 stands for free.
     */
    private static final float[] RATIOS = {0, 1, 1.618f, 0.618f, 2 / 3.0f, 3 / 4.0f, 9 / 16.0f, 3 / 2.0f, 4 / 3.0f, 16 / 9.0f};

    private static final int COLOR_NORMAL = Color.WHITE;
    private static final int COLOR_SELECTED = Color.rgb(0x33, 0xb5, 0xe5);

    private LinearLayout container;
    private OnItemSelectedListener callback;
    /**
     * Indexes both the arrays and the container's children, which are added in array order.
     */
    private int selectedIndex = 0;

    public CustomCropActionScrollView(Context context) {
        this(context, null);
    }

    public CustomCropActionScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container);
        int pad = DensityUtil.dp2px(context, 12);
        for (int i = 0; i < NAMES.length; i++) {
            // A final copy, so each click lambda keeps its own position rather than the loop
            // variable.
            final int index = i;
            TextView item = new TextView(context);
            item.setText(LABELS[i]);
            item.setTag(NAMES[i]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(v -> select(index));
            container.addView(item);
        }
        // Highlights the first item before any tap.
        updateSelection();
    }

    public void setCallback(OnItemSelectedListener callback) {
        this.callback = callback;
    }

    /**
     * Back to the first (free) item and the start of the strip, telling no one.
     */
    public void reset() {
        resetSelection();
        // Also scrolls the strip back to its left edge.
        scrollTo(0, 0);
    }

    /**
     * Marks the free item as selected without calling back.
     */
    public void resetSelection() {
        selectedIndex = 0;
        updateSelection();
    }

    private void select(int index) {
        selectedIndex = index;
        updateSelection();
        // The selection and colours change even when no callback is set.
        if (callback != null) {
            callback.onItemSelected(NAMES[index], RATIOS[index]);
        }
    }

    /**
     * Only the child at selectedIndex gets the selected colour, and every other child is set back
     * to white.
     */
    private void updateSelection() {
        for (int i = 0; i < container.getChildCount(); i++) {
            ((TextView) container.getChildAt(i)).setTextColor(i == selectedIndex ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }
}
