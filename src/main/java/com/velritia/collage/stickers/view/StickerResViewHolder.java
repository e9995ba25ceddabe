/*
 * Binds one sticker thumbnail cell. Online stickers are fetched by Glide from their preview URL
 * with a placeholder and a cross-fade, and other stickers show their bitmap directly. A marker
 * view is shown for stickers that StickerManager does not yet hold.
 */
package com.velritia.collage.stickers.view;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import com.velritia.collage.App;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collagemaker.R;

public class StickerResViewHolder extends RecyclerView.ViewHolder {

    private ImageView imageView;

    private StickerInfo stickerInfo;

    private View onlineView;

    public StickerResViewHolder(View itemView) {
        super(itemView);
        imageView = itemView.findViewById(R.id.iv_image);
        onlineView = itemView.findViewById(R.id.view_online);
    }

    /**
     * The listener goes on the image view, so only taps on the image trigger it.
     */
    public void setClickListener(View.OnClickListener listener){
        imageView.setOnClickListener(listener);
    }

    public void bind(StickerInfo info){
        stickerInfo = info;
        if (info != null){
            if(info.getResType() == EResType.ONLINE) {
                // Drops any bitmap left from an earlier binding of this recycled cell before the
                // request starts.
                imageView.setImageBitmap(null);
                DrawableCrossFadeFactory crossFadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                Glide.with(App.getInstance().getApplicationContext())
                        .load(info.previewUrl)
                        .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                        .apply(RequestOptions.placeholderOf(R.mipmap.gr_sticker_holder).centerCrop())
                        .into(imageView);
            }else {
                // Cancels any pending Glide load for this view, so an earlier online request
                // cannot later replace the local bitmap.
                Glide.with(App.getInstance().getApplicationContext()).clear(imageView);
                imageView.setImageBitmap(info.getIconBitmap());
            }
        }else {
            imageView.setImageBitmap(null);
        }
        // A null info short-circuits to GONE before resId is read. Otherwise the marker is visible
        // only when StickerManager lacks the sticker.
        onlineView.setVisibility(info == null || StickerManager.getInstance().containsSticker(info.resId) ? View.GONE : View.VISIBLE);
    }
}
