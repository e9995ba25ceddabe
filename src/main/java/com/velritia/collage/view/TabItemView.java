/*
 * Tab cell that inflates its own layout into itself and, on selection, restyles the title and its
 * container: the selected text color and background resource when selected, the normal text color
 * and no background otherwise. The color and background setters store resource ids only, so they
 * show at the next setSelected; setTextSize applies at once.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collagemaker.R;

public class TabItemView extends FrameLayout {

    private FrameLayout container;
    private TextView titleView;

    private int selBackgroundRes = R.drawable.bg_round_blue;
    private int textColorRes = R.color.ui_font_color;
    private int selTextColorRes = R.color.white;
    private int textSize = 17;

    public TabItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    public TabItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TabItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated with this view as parent and attached, so findViewById finds the layout's tab
        // container and title.
        LayoutInflater.from(getContext()).inflate(R.layout.view_item_tab, this, true);
        container = findViewById(R.id.btn_tab);
        titleView = findViewById(R.id.tv_tab_title);
    }

    public TextView getTitleView() {
        return titleView;
    }


    public void setSelBackground(int resid) {
        this.selBackgroundRes = resid;
    }

    public void setSelTextColor(int colorid) {
        this.selTextColorRes = colorid;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            // Colors are looked up from resource ids each time, so the setters above must be given
            // color resources, not color values.
            titleView.setTextColor(getContext().getResources().getColor(selTextColorRes));
            container.setBackgroundResource(selBackgroundRes);
        } else {
            titleView.setTextColor(getContext().getResources().getColor(textColorRes));
            container.setBackground(null);
        }
    }

    public void setTextColor(int colorid) {
        this.textColorRes = colorid;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        // Applied in sp, so the size follows the user's font scale.
        getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }
}
