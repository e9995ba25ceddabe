/*
 * Wraps one category header row whose title and background are restyled by setLocked: locked shows
 * a lock icon before white title text on a red rounded background, and unlocked shows dark text
 * with no icon on a transparent background.
 */
package com.velritia.collage.stickers.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

public class StickerHeaderViewHolder extends RecyclerView.ViewHolder {

    private TextView titleView;
    private FrameLayout container;

    public StickerHeaderViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tv_title);
        container = itemView.findViewById(R.id.tv_bg_container);
    }

    public void setLocked(boolean need) {
        // The icon is loaded on every call. setCompoundDrawables draws nothing without bounds, so
        // the icon is sized to a 16dp square first.
        Drawable lockDrawable = container.getContext().getResources().getDrawable(R.mipmap.gr_ad_video_lock);
        int size = DensityUtil.dp2px(16.0F);
        lockDrawable.setBounds(0, 0, size, size);
        titleView.setCompoundDrawables(need ? lockDrawable : null, null, null, null);
        titleView.setTextColor(titleView.getContext().getResources().getColor(need ? R.color.white : R.color.black_22));
        if(need){
            container.setBackgroundResource(R.drawable.bg_corner_red);
        }else {
            container.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
