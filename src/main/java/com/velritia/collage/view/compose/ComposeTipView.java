/*
 * Full-size tip overlay that inflates view_compose_tip into itself and wires click handlers on
 * four of its child views. Taps on the mask, the module corner or the close image hide the
 * overlay. Taps on the corner background are consumed and do nothing.
 */
package com.velritia.collage.view.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.velritia.collagemaker.R;

public class ComposeTipView extends FrameLayout {
    View layoutMask;
    View composeModuleCorner;
    View closeButton;
    View moduleCornerBg;

    public ComposeTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated views to this FrameLayout. initListeners needs that,
        // because its findViewById calls would otherwise return null.
        inflater.inflate(R.layout.view_compose_tip, this, true);
        initListeners();
    }

    private void initListeners(){
        layoutMask = findViewById(R.id.layout_mask);
        layoutMask.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTipBox();
            }
        });
        composeModuleCorner = findViewById(R.id.layout_compose_module_cornor);
        composeModuleCorner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTipBox();
            }
        });
        closeButton = findViewById(R.id.img_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeTipBox();
            }
        });
        moduleCornerBg = findViewById(R.id.module_cornor_bg);
        // Giving this view a listener makes it clickable, so a tap on it stops here and the tip
        // stays open.
        moduleCornerBg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 当点击这个区域时, 不关闭
            }
        });
    }

    private void closeTipBox(){
        // INVISIBLE hides the overlay but keeps it in the layout, so setVisibility can show it
        // again.
        setVisibility(INVISIBLE);
    }
}
