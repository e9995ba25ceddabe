/*
 * Shows a horizontally scrolling row of icon views, one per resource info, inside a single
 * LinearLayout that setData rebuilds. Each icon's click handler uses the shared selectedView field
 * to keep one icon at most in the selected state, then passes that icon's info to the listener if
 * one is set.
 */
package com.velritia.collage.view.compose.frames;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.util.DensityUtil;

import java.util.List;

/**
 * Horizontal row of collage templates, each shown by its icon. A tap marks the template selected
 * and reports it to the ItemClickedListener.
 */
public class FrameStyleScrollView extends HorizontalScrollView {

    public interface ItemClickedListener {
        void onItemClicked(BaseResInfo info);
    }

    /**
     * The only child of the scroll view, which takes just one direct child; all icons are added
     * here.
     */
    private LinearLayout container;
    /**
     * The icon last tapped, or null; setData resets it along with the row.
     */
    private View selectedView;
    private ItemClickedListener itemClickedListener;

    public FrameStyleScrollView(Context context) {
        super(context);
        initView();
    }

    public FrameStyleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        // A wrap-content width lets the row grow wider than the view, which is what makes it
        // scroll.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the row with these templates (TPhotoCollageComposeInfo items); nothing is selected
     * afterwards.
     */
    public void setData(List<? extends BaseResInfo> infos) {
        container.removeAllViews();
        // The old views are gone, so their reference is dropped; a null list leaves the row empty.
        selectedView = null;
        if (infos == null) {
            return;
        }
        int size = DensityUtil.dp2px(getContext(), 60);
        int margin = DensityUtil.dp2px(getContext(), 4);
        for (final BaseResInfo info : infos) {
            ImageView itemView = new ImageView(getContext());
            itemView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            itemView.setImageBitmap(info.getIconBitmap());
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the previous icon first keeps a single selection; tapping the same
                    // icon again re-selects it and reports it again.
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    v.setSelected(true);
                    selectedView = v;
                    if (itemClickedListener != null) {
                        // The listener is read at tap time, so one set after setData still hears
                        // taps.
                        itemClickedListener.onItemClicked(info);
                    }
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            container.addView(itemView, params);
        }
    }

    public void setItemClickedListener(ItemClickedListener listener) {
        this.itemClickedListener = listener;
    }
}
