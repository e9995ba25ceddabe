/*
 * Horizontal scrolling strip whose content is a single horizontal LinearLayout created at
 * construction; clearItems empties it and selectItem marks one child selected and remembers it. A
 * listener for chosen items can be stored through setCallback.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.velritia.collage.model.BaseResInfo;

public class TCollageStyleScrollView extends HorizontalScrollView {

    private static final String TAG = "TCollageStyleScrollView";
    private LinearLayout container;
    private View selectedView;
    private OnStyleSelectedListener callback;

    public TCollageStyleScrollView(Context context) {
        super(context);
        initView();
    }

    public TCollageStyleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private final void initView() {
        container = new LinearLayout(this.getContext());
        // -2 and -1 are WRAP_CONTENT and MATCH_PARENT: the row grows with its items and fills the
        // strip's height.
        container.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
        container.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(container);
    }

    public void clearItems() {
        container.removeAllViews();
    }

    public void selectItem(int position, Boolean selected) {
        // Positions at or past the child count are ignored; other children's selected state is not
        // touched.
        if (position < container.getChildCount()) {
            View view = container.getChildAt(position);
            view.setSelected(selected);
            selectedView = view;
        }
    }

    public void setCallback(OnStyleSelectedListener callback) {
        this.callback = callback;
    }

    public interface OnStyleSelectedListener {
        void onSelected(BaseResInfo aItemData);
    }
}
