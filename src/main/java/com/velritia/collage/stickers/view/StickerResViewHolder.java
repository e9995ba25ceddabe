package com.velritia.collage.stickers.view;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import b.b.a.u.h_2;

import com.velritia.collage.App;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.model.EResType;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collagemaker.R;

/**
 * One sticker cell. The image shows the local bitmap or a remote preview, and a badge covers
 * online stickers.
 */
public class StickerResViewHolder extends RecyclerView.ViewHolder {

    private ImageView imageView;

    private StickerInfo stickerInfo;

    private View onlineView;

    public StickerResViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView)itemView.findViewById(R.id.iv_image);
        onlineView = itemView.findViewById(R.id.view_online);
    }

    public void setClickListener(View.OnClickListener listener){
        imageView.setOnClickListener(listener);
    }

    public void bind(StickerInfo info){
        stickerInfo = info;
        if (info != null){
            if(info.getResType() == EResType.ONLINE) {
                // Cleared first so a recycled cell doesn't show the previous sticker while the
                // preview loads.
                imageView.setImageBitmap(null);
                b.b.a.u.m.c_2 crossFadeFactory = new b.b.a.u.m.c_2.a_2().b(true).a();
                b.b.a.d_2.D(App.getInstance().getApplicationContext())
                        .q(info.previewUrl)
                        .H1(com.bumptech.glide.load.resource.drawable.c_2.m(crossFadeFactory))
                        .a(h_2.p1(R.mipmap.gr_sticker_holder).i())
                        .m1(imageView);
            }else {
                imageView.setImageBitmap(info.getIconBitmap());
            }
        }else {
            imageView.setImageBitmap(null);
        }
        // The badge shows only for a non-null info whose resId StickerManager doesn't contain. A
        // null info always hides it.
        onlineView.setVisibility(info == null || StickerManager.getInstance().containsSticker(info.resId) ? View.GONE : View.VISIBLE);
    }
}
