/*
 * A FrameLayout that inflates a layout holding a circular icon view into itself, and can show a
 * sticker's icon in that view through Glide.
 */
package com.velritia.collage.stickers.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.view.CircleImageView;
import com.velritia.collagemaker.R;

public class StickerScrollItemView extends FrameLayout {

    private CircleImageView iconView;

    private StickerInfo stickerInfo;

    /**
     * Every constructor ends in initViews, so the child views exist whether the view is built in
     * code or from XML.
     */
    public StickerScrollItemView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public StickerScrollItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StickerScrollItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StickerScrollItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Passing this as the root attaches the inflated children directly to this view, which is
        // why iv_icon can be found here afterwards.
        View.inflate(getContext(), R.layout.sticker_scroll_item_view, this);
        iconView = findViewById(R.id.iv_icon);
    }

    /**
     * A null info clears the icon instead of starting a load. Otherwise Glide loads info.getIcon()
     * using this view's context.
     */
    private void setStickerInfo(StickerInfo info) {
        stickerInfo = info;
        if (info != null){
            com.bumptech.glide.Glide.with(getContext()).load(info.getIcon()).into(iconView);
        }else {
            iconView.setImageBitmap(null);
        }
    }
}
