/*
 * Holds the views of one poster list row. They are looked up once by id in the constructor, so the
 * adapter reaches them through getters and sets the new flag and online icon without searching
 * again.
 */
package com.velritia.collage.ui.poster.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collagemaker.R;

public class PosterItemHolder extends RecyclerView.ViewHolder {

    private ImageView imageView;
    private ImageView onlineIcon;
    private CardView cardView;
    private FrameLayout container;
    private ProgressBar progressBar;
    private ImageView newFlagView;

    public PosterItemHolder(View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.iv_image);
        onlineIcon = itemView.findViewById(R.id.view_online);
        cardView = itemView.findViewById(R.id.poster_card_view);
        container = itemView.findViewById(R.id.ly_container);
        progressBar = itemView.findViewById(R.id.pb_load);
        newFlagView = itemView.findViewById(R.id.iv_new_flag);
    }

    public CardView getCardView() {
        return cardView;
    }

    public FrameLayout getContainer() {
        return container;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public View getOnlineIcon() {
        return onlineIcon;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Hiding uses INVISIBLE, so the flag keeps its layout space and the rest of the row doesn't
     * shift.
     */
    public void setNewFlagVisible(boolean visible) {
        if(visible) {
            newFlagView.setVisibility(View.VISIBLE);
        }else{
            newFlagView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only the download, lock and rate icons are accepted. Any other resource id, zero included,
     * shows the download icon.
     */
    public void setOnlineIconResource(int resource) {
        if(resource != R.mipmap.gr_download && resource != R.mipmap.gr_lock && resource != R.mipmap.gr_rate) {
            onlineIcon.setImageResource(R.mipmap.gr_download);
        }else {
            onlineIcon.setImageResource(resource);
        }
    }
}
