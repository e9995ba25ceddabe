package com.velritia.collage.stickers.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of StickerPageScrollView's pager: a grid of up to 12 stickers, six to a row. A tap on a
 * sticker goes to the delegate.
 */
public class StickerPageItemView extends FrameLayout {

    public interface StickerItemClickListener {
        void onStickerClicked(StickerInfo stickerInfo);
    }

    private RecyclerView recyclerView;
    private PageStickerAdapter adapter;
    private StickerItemClickListener delegate;
    private ArrayList<StickerInfo> stickerInfos = new ArrayList<>();

    public StickerPageItemView(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.view_sticker_page_item, this);
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 6));
        adapter = new PageStickerAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * The stickers are copied, so later changes to the caller's list don't reach the page. Null
     * empties it.
     */
    public void setStickerInfos(List<StickerInfo> infos) {
        stickerInfos.clear();
        if (infos != null) {
            stickerInfos.addAll(infos);
        }
        adapter.notifyDataSetChanged();
    }

    public void setDelegate(StickerItemClickListener delegate) {
        this.delegate = delegate;
    }

    private class PageStickerAdapter extends RecyclerView.Adapter<StickerResViewHolder> {

        @NonNull
        @Override
        public StickerResViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_sticker_res_holder, parent, false);
            return new StickerResViewHolder(root);
        }

        @Override
        public void onBindViewHolder(@NonNull StickerResViewHolder holder, int position) {
            // The listener captures this position's sticker, so a recycled holder reports the
            // sticker it now shows.
            final StickerInfo info = stickerInfos.get(position);
            holder.bind(info);
            holder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (delegate != null) {
                        delegate.onStickerClicked(info);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return stickerInfos.size();
        }
    }
}
