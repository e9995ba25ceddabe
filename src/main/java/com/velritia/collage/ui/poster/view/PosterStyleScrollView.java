/*
 * Shows a horizontal strip of poster style thumbnails that a caller fills with setPosterData and
 * highlights with setSelectInfoId. setPosterData copies the list into photoInfos and builds a
 * matching StyleItem list, whose size the adapter reports as its item count, while binding reads
 * thumbnails, sizes and ids from photoInfos. The adapter's selectedId decides which row shows its
 * selection marker. Tapping a thumbnail updates that id, reports the item and its position to the
 * listener, and rebinds every row. Both lists must stay the same length, since positions counted
 * from styleItems index into photoInfos.
 */
package com.velritia.collage.ui.poster.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.EResType;
import com.velritia.collage.ui.custom.filter.view.FilterItemView;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.BitmapUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class PosterStyleScrollView extends FrameLayout {
    public interface OnStyleSelectedListener {
        void onStyleSelected(TPhotoComposeInfo photoInfo, int pos);
    }
    private StyleAdapter adapter;
    private ArrayList<TPhotoComposeInfo> photoInfos = new ArrayList<>();
    private ArrayList<StyleItem> styleItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private OnStyleSelectedListener listener;


    public PosterStyleScrollView(Context context) {
        super(context);
        init();
    }

    public PosterStyleScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PosterStyleScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    /**
     * Scans linearly and returns the first index whose resId matches. An unknown id falls back to
     * 0, so selecting a missing style scrolls to the first item instead of failing.
     */
    private int findPositionById(int groupId) {
        for (int i = 0; i < photoInfos.size(); i++) {
            TPhotoComposeInfo info = photoInfos.get(i);
            if (groupId == info.resId) {
                return i;
            }

        }
        return 0;
    }

    private void initExtra() {
    }

    /**
     * The inflated layout must contain recycler_view, since every later call uses it. The
     * decoration pads each item by 5dp on both sides, so neighbouring thumbnails end up 10dp
     * apart.
     */
    private void init() {
        inflate(getContext(), R.layout.view_poster_scroll, this);
        initExtra();
        adapter = new StyleAdapter();
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            int space = DensityUtil.dp2px(getContext(), 5.0F);
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, 0, space, 0);
            }
        });
    }


    public void setListener(OnStyleSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Clears both lists before copying, so a null argument leaves an empty strip. The adapter's
     * selectedId is kept, so a style with the same resId in the new data shows as selected again.
     */
    public void setPosterData(ArrayList<TPhotoComposeInfo> posterInfo) {
        photoInfos.clear();
        styleItems.clear();
        if (posterInfo != null) {
            photoInfos.addAll(posterInfo);
            int sz = posterInfo.size();
            for (int i = 0; i < sz; i++) {
                BaseResInfo info = posterInfo.get(i);
                // The network flag is true only for resources of type NETWORK. The name is passed
                // in but not stored by StyleItem.
                StyleItem item = new StyleItem(info.resId, info.getName(), info.getIcon(), info.getResType() == EResType.NETWORK);
                styleItems.add(item);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if(recyclerView!=null){
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Rebinds every row so the marker moves to rows whose resId equals styleId. Scrolling happens
     * only for positive ids, so 0 or a negative id changes the highlight without moving the strip.
     */
    public void setSelectInfoId(int styleId) {
        if (adapter != null) {
            adapter.selectedId = styleId;
            adapter.notifyDataSetChanged();
        }
        if (recyclerView != null && styleId > 0) {
            int position = findPositionById(styleId);
            recyclerView.scrollToPosition(position);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // An offset of 0 aligns the chosen item with the strip's leading edge. The cast relies
            // on the LinearLayoutManager set in init.
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }


    /**
     * Holds the id, icon path and network flag for one style. In the code shown, the adapter reads
     * only the count of these items.
     */
    private class StyleItem {
        private int resId;
        private String icon;
        private boolean network = false;
        public StyleItem(int filterId, String name, String icon, boolean network) {
            this.resId = filterId;
            this.icon = icon;
            this.network = network;
        }

        public String getIcon() {
            return icon;
        }

        public boolean isNetwork() {
            return network;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setNetwork(boolean isNetwork) {
            this.network = isNetwork;
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView selectedView;
        ImageView downloadView;
        FrameLayout styleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_icon_image);
            iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            selectedView = itemView.findViewById(R.id.iv_selected);
            downloadView = itemView.findViewById(R.id.iv_download);
            styleView = itemView.findViewById(R.id.style_view);
        }

        /**
         * Uses the supplied bitmap if there is one, otherwise loads the icon path as an asset.
         * With neither, it clears the image so a recycled holder does not keep an old picture.
         */
        public void bindIcon(StyleItem itemHolderInfo, Bitmap bmp) {

            if (bmp != null) {
                iconView.setImageBitmap(bmp);
            } else if (itemHolderInfo.getIcon() != null && !itemHolderInfo.getIcon().isEmpty()) {
                Bitmap bitmap = BitmapUtils.loadAssetBitmap(itemHolderInfo.getIcon());
                iconView.setImageBitmap(bitmap);
            } else {
                iconView.setImageBitmap(null);
            }
        }



    }

    private class StyleAdapter extends RecyclerView.Adapter<ItemViewHolder> {
        int selectedId = 0;
        /**
         * The 100dp base size in pixels, which sets each thumbnail's height. iconHeight is three
         * quarters of it, so 300px gives 225px.
         */
        final int iconSize = DensityUtil.dp2px(100.0F);
        final int iconHeight = (int) (iconSize * 3 / 4f);


        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            TPhotoComposeInfo photoInfo = photoInfos.get(position);
            Bitmap  iconBitmap = photoInfo.getIconBitmap();
            // INVISIBLE rather than GONE keeps the marker's space, so a row's size does not change
            // when it is selected.
            holder.selectedView.setVisibility(selectedId ==  photoInfo.resId ? View.VISIBLE : View.INVISIBLE);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.styleView.getLayoutParams();
            float width = photoInfo.width;
            float height = photoInfo.height;
            // fixed height, width follows the poster's aspect ratio
            layoutParams.width = width == height ? iconSize : (int) (iconSize * width / height);
            layoutParams.height = iconSize;
            holder.styleView.requestLayout();
            holder.iconView.setImageBitmap(iconBitmap);
            holder.iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The captured photoInfo belongs to this bind. The position is read at click
                    // time, so it reflects any reordering since the row was bound.
                    selectedId = photoInfo.resId;
                    if (view instanceof FilterItemView) {
                        ((FilterItemView) view).showSelected();
                    }
                    if (listener != null) {
                        int pos =  holder.getAdapterPosition();
                        listener.onStyleSelected(photoInfo,pos);
                    }
                    // Rebinds all rows so the old marker hides and the new one shows, which a
                    // single-item refresh would miss.
                    notifyDataSetChanged();
                }
            });

        }

        @NotNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.view_item_poster_style, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public int getItemCount() {
            // The count comes from styleItems, which setPosterData keeps in step with photoInfos.
            if (styleItems != null) {
                return styleItems.size();
            }
            return 0;
        }
    }
}
