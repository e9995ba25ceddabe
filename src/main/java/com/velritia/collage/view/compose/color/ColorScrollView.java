/*
 * Horizontal strip of tappable color swatches built from the shared palette, with an optional
 * leading None swatch. The constructors read the swatch width and the None flag from attributes,
 * then init copies the palette list and rebuildItems makes one ImageView per entry. Each ImageView
 * is tagged with its position, which is also its index in colorItems and in container. Taps and
 * setColorSelected both move the selection mark on selectedView and scroll so the chosen swatch
 * stays in view. Only taps notify the listener.
 */
package com.velritia.collage.view.compose.color;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.util.DebugLog2;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

import java.util.ArrayList;

public class ColorScrollView extends FrameLayout {

    /**
     * Width in pixels. The one-argument constructor never sets it, so its swatches have zero width
     * until setItemWidth is called.
     */
    private int itemWidth;
    private HorizontalScrollView scrollView;
    private LinearLayout container;
    private ArrayList<ColorItem> colorItems;
    /**
     * The ImageView that currently shows the selection mark. rebuildItems sets it when the list
     * has more entries than the default index.
     */
    private ImageView selectedView;

    private OnColorSelectedListener listener;

    // 控制是否显示前置的 None颜色
    private boolean hasNoneItem;

    public void clearSelection(){
        // None 项被选中时保持不变
        if (selectedView != null){
            // Tag 0 is the None swatch only when hasNoneItem is true. Its image is the None icon,
            // and clearing it would wipe that icon.
            if(hasNoneItem && (int)selectedView.getTag() == 0) {
                return;
            }
            selectedView.setImageBitmap(null);
        }
    }

    /**
     * Selects by color value rather than by position.
     */
    public void setColorSelected(int color){

        // 不能直接用索引，得找找
        int index = -1;
        // If the color is not found, index stays -1. getChildAt(-1) then returns null, the
        // instanceof check fails, and nothing new is marked.
        for(int idx = 0; idx < colorItems.size(); idx ++) {
            ColorItem colorItem = colorItems.get(idx);
            if (color == colorItem.getColor()) {
                index = idx;
                break;
            }
        }

        //  上一个 颜色要取消
        if (!hasNoneItem || (int)selectedView.getTag() != 0) {
            // Clears the old mark before the new swatch is chosen, so at most one mark shows.
            selectedView.setImageBitmap(null);
        }
        // The None swatch keeps its icon and gets no mark.
        if (container.getChildCount() > index) {
            View childView = container.getChildAt(index);
            if (childView instanceof ImageView) {
                selectedView = (ImageView)childView;
                if (!hasNoneItem || index != 0) {
                    selectedView.setImageResource(R.mipmap.gr_color_select);
                }

                scrollToView(selectedView);
            }
        }
    }

    /**
     * Scrolls by one swatch width when the swatch, plus one more width, would pass the screen
     * edge. Swatches that are further off screen are not fully revealed.
     */
    private void scrollToView(View view){

        int toScroll = view.getWidth();

        // 超出屏幕右侧时向右滚动一个颜色宽度
        if (view.getRight() + toScroll - scrollView.getScrollX() > DensityUtil.getScreenWidth(getContext())) {
            // For example, with a width of 100, a right edge of 1000, no scroll and a 1080 screen,
            // 1100 > 1080, so the strip scrolls right by 100.
            scrollView.smoothScrollBy(toScroll, 0);
        }
        // 超出左侧时向左滚动一个颜色宽度
        else if(view.getLeft() - toScroll - scrollView.getScrollX() < 0){
            scrollView.smoothScrollBy(-toScroll, 0);
        }
    }

    private void rebuildItems(){
        int colorIndex;
        int size = colorItems.size();
        // Rebuilding drops all old views and resets the selection to the default index.
        container.removeAllViews();
        // Index 0 is the None swatch when there is one. Otherwise index 2 is the palette's third
        // entry.
        if (hasNoneItem) {
            colorIndex = 0;
        } else {
            // 默认选中第3个
            colorIndex = 2;
        }
        for(int i = 0; i < size; i ++){
            ImageView imageView = new ImageView(getContext());
            // -- Click Event
            imageView.setTag(i);
            // Each tag is the item's index, and the click listener uses it to look up colorItems.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(itemClickListener);

            ColorItem itemColor = colorItems.get(i);

            // -- Picked Item
            if (i == colorIndex){
                // When the None swatch is the default, the None icon set below replaces this mark.
                imageView.setImageResource(R.mipmap.gr_color_select);
                selectedView = imageView;
            }

            // The padding is 20 pixels, not dp.
            if(ColorPalette.isNone(itemColor)){
                // None 项显示为白底图标
                imageView.setPadding(20, 20, 20, 20);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setBackgroundColor(Color.WHITE);
                imageView.setImageResource(R.mipmap.gr_color_none);
            }else {
                // A normal swatch is plain background color with no image until it is selected.
                imageView.setBackgroundColor(itemColor.getColor());
            }

            // Every swatch gets the same itemWidth and fills the strip's height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);

            container.addView(imageView, params);
        }
    }

    // listener

    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Ignores views that are not swatches, or whose tag is not an index.
            if (!(v instanceof ImageView)) {
                return;
            }
            if (!(v.getTag() instanceof Integer)) {
                return;
            }

            // The old None icon is kept, the same way as in setColorSelected.
            if(selectedView != null){
                // None 项的图标不清除
                if (!hasNoneItem || (int)selectedView.getTag() != 0) {
                    selectedView.setImageBitmap(null);
                }
            }
            // Taps on the None swatch still become the selection, so clearSelection will not clear
            // it later.
            selectedView = (ImageView)v;
            int tag = (int)v.getTag();

            if (!hasNoneItem || tag != 0) {
                selectedView.setImageResource(R.mipmap.gr_color_select);
            }

            DebugLog2.logMessage("ColorClicked:" + tag);
            // The listener gets the color and its index in colorItems. With a None swatch the
            // indexes are shifted by one against ColorPalette.colors.
            if (tag < colorItems.size() && listener != null) {
                ColorItem cItem = colorItems.get(tag);
                listener.onColorSelected(cItem.getColor(), tag);
            }

            // Taps also keep the swatch in view.
            scrollToView(selectedView);
        }
    };

    private void init(Context context){
        // Inflates into this view, so findViewById can find the scroll view and container.
        View.inflate(context, R.layout.view_color_selector, this);
        scrollView = findViewById(com.vellaria.ad.admob.R.id.scroll_view);
        container = findViewById(R.id.layout_color_container);
        // The stored width is already in pixels; the default of 38 dp is converted when read.

        colorItems = new ArrayList<>();
        // Copies the shared list, so adding the None item below leaves ColorPalette unchanged.
        colorItems.addAll(ColorPalette.getInstance().colors);

        // Adds the None item only when the first entry is not already None, so it is never added
        // twice.
        if (hasNoneItem) {
            if (!ColorPalette.isNone(colorItems.get(0))) {
                ColorItem noneItem = ColorPalette.getInstance().createNoneItem();
                colorItems.add(0, noneItem);
            }
        }

        // hasNoneItem must already be set here, so each two-argument and three-argument
        // constructor reads the attributes before calling init.
        rebuildItems();
    }


    /**
     * This constructor reads no attributes, so itemWidth stays 0 and hasNoneItem stays false.
     */
    public ColorScrollView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ColorScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray ra = context.obtainStyledAttributes(attrs, R.styleable.ColorScrollView);
        // Styleable index 0 is the width, 38 dp by default. Index 1 is the None flag, false by
        // default.
        this.itemWidth = ra.getDimensionPixelSize(0, DensityUtil.dp2px(context, 38));
        this.hasNoneItem = ra.getBoolean(1, false);
        ra.recycle();
        init(context);
    }

    public ColorScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray ra = context.obtainStyledAttributes(attrs, R.styleable.ColorScrollView);
        this.itemWidth = ra.getDimensionPixelSize(0, DensityUtil.dp2px(context, 38));
        this.hasNoneItem = ra.getBoolean(1, false);
        ra.recycle();
        init(context);
    }

    /**
     * Rebuilding drops the current selection and marks the default swatch again, without telling
     * the listener.
     */
    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
        rebuildItems();
    }


    /**
     * With no listener set, taps still move the mark and scroll.
     */
    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }


    /**
     * index is the position in this view's list, which includes the None item if there is one.
     */
    public interface OnColorSelectedListener{
        void onColorSelected(int color, int index);
    }
}
