// Stand-in for com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter of Matisse
// (com.zhihu.android:matisse), which the registry does not serve: the photo grid over an album's media
// cursor. As in the app's own build of Matisse, every tap on a photo goes to the OnMediaClickListener;
// the screen decides what picking it means. Picked photos show their place in the selection.
package com.zhihu.matisse.internal.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.SelectedItemCollection;

public class AlbumMediaAdapter extends RecyclerView.Adapter<AlbumMediaAdapter.MediaViewHolder> {

    private final SelectedItemCollection mSelectedCollection;
    private final SelectionSpec mSelectionSpec;
    private Cursor mCursor;
    private OnMediaClickListener mOnMediaClickListener;
    private int mImageResize;

    public AlbumMediaAdapter(Context context, SelectedItemCollection selectedCollection) {
        mSelectionSpec = SelectionSpec.getInstance();
        mSelectedCollection = selectedCollection;
    }

    /**
     * Shows newCursor and closes the one shown before.
     */
    public void swapCursor(Cursor newCursor) {
        if (newCursor == mCursor) {
            return;
        }
        Cursor old = mCursor;
        mCursor = newCursor;
        notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
    }

    public void registerOnMediaClickListener(OnMediaClickListener listener) {
        mOnMediaClickListener = listener;
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        FrameLayout cell = new FrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // square cells
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            }
        };
        ImageView thumbnail = new ImageView(context);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumbnail, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView checkNum = new TextView(context);
        checkNum.setTextColor(Color.WHITE);
        checkNum.setBackgroundColor(0x990D9EE8);
        checkNum.setGravity(Gravity.CENTER);
        cell.addView(checkNum, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return new MediaViewHolder(cell, thumbnail, checkNum);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        mCursor.moveToPosition(position);
        Item item = Item.valueOf(mCursor);
        mSelectionSpec.imageEngine.loadThumbnail(holder.itemView.getContext(), getImageResize(holder.itemView),
                null, holder.thumbnail, item.getContentUri());
        int checkedNum = mSelectedCollection.checkedNumOf(item);
        if (mSelectionSpec.countable && checkedNum != SelectedItemCollection.CHECK_NUM_UNCHECKED) {
            holder.checkNum.setText(String.valueOf(checkedNum));
            holder.checkNum.setVisibility(View.VISIBLE);
        } else {
            holder.checkNum.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(v -> {
            if (mOnMediaClickListener != null) {
                mOnMediaClickListener.onMediaClick(null, item, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    private int getImageResize(View cell) {
        if (mImageResize == 0) {
            int screenWidth = cell.getResources().getDisplayMetrics().widthPixels;
            mImageResize = (int) (screenWidth / mSelectionSpec.spanCount * mSelectionSpec.thumbnailScale);
        }
        return mImageResize;
    }

    public interface CheckStateListener {
        void onUpdate();
    }

    public interface OnMediaClickListener {
        void onMediaClick(Album album, Item item, int adapterPosition);
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView checkNum;

        MediaViewHolder(View itemView, ImageView thumbnail, TextView checkNum) {
            super(itemView);
            this.thumbnail = thumbnail;
            this.checkNum = checkNum;
        }
    }
}
