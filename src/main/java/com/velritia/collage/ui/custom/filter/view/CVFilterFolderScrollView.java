/*
 * Shows filter groups as a horizontal strip of tiles and always ends a non-null group list with a
 * "more" tile. setGroupInfos copies the caller's groups into groupInfos, appends the marker entry
 * and redraws. onBindViewHolder reads that same list by position and chooses, for each group, the
 * icon source, the title background and a rate, lock or download badge. Taps reach the
 * FolderItemClickListener as onGroupClick for a group or onMoreClick for the marker. scrollToGroup
 * finds a group's position in the list and pins it to the left edge.
 */
package com.velritia.collage.ui.custom.filter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.model.EResType;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

import java.util.ArrayList;

public class CVFilterFolderScrollView extends FrameLayout {

    private final String TAG = "CVFilterFolderScrollView";

    private FolderAdapter adapter;

    private RecyclerView recyclerView;
    private ArrayList<Bitmap> thumbnails = new ArrayList<>();

    /**
     * Backing list for the adapter, owned by this view. setGroupInfos refills it by copying, so
     * later edits to the caller's list don't show until it is called again.
     */
    private ArrayList<FilterGroup> groupInfos = new ArrayList<>();

    private FolderItemClickListener itemClickListener;

    public CVFilterFolderScrollView(Context context) {
        super(context);
        initAdapter();
    }

    // Appends the trailing "more" entry, marked by id -200.
    private void addMoreItem() {
        FilterGroup more = new FilterGroup();
        more.groupId = -200;
        groupInfos.add(more);
    }

    /**
     * Linear scan by groupId that returns the first match. When nothing matches it returns 0, so
     * an unknown id scrolls to the first tile instead of failing.
     */
    private int indexOfGroup(int id) {
        for (int i = 0; i < groupInfos.size(); i++) {
            FilterGroup fg = groupInfos.get(i);
            if (id == fg.groupId) return i;
        }

        return 0;
    }

    /**
     * Called from every constructor. The inflated layout must contain folder_recycler_view, and
     * the horizontal LinearLayoutManager set here is what scrollToGroup later casts to.
     */
    private void initAdapter() {
        inflate(getContext(), R.layout.view_folder_filter_scroll, this);
        onInflateComplete();

        adapter = new FolderAdapter();
        recyclerView = findViewById(R.id.folder_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Each tile gets 5dp on its left and right, so neighbouring tiles sit 10dp apart and
            // the ends of the list get 5dp.
            int spacing = DensityUtil.dp2px(getContext(), 5);

            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.set(spacing, 0, spacing, 0);
            }
        });
    }

    /**
     * Rebinds every tile. Download state is read from FilterManager at bind time, so calling this
     * is how badges catch up after a group is downloaded.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToGroup(int groupId) {
        // Ids of zero or below are ignored, which includes the -200 marker.
        if (recyclerView != null && groupId > 0) {
            int index = indexOfGroup(groupId);
            // scrollToPosition only brings the tile into view. The offset call then places it
            // exactly at the left edge (offset 0).
            recyclerView.scrollToPosition(index);

            LinearLayoutManager lm = ((LinearLayoutManager) recyclerView.getLayoutManager());
            lm.scrollToPositionWithOffset(index, 0);
        }
    }

    public void setGroupInfos(ArrayList<FilterGroup> groupInfos) {
        this.groupInfos.clear();
        // Null input leaves the list empty with no more tile. An empty non-null list shows only
        // the more tile.
        if (groupInfos != null) {
            this.groupInfos.addAll(groupInfos);
            addMoreItem();
        }
        refresh();
    }

    private void onInflateComplete() {

    }


    public void setItemClickListener(FolderItemClickListener folderItemClickListener) {
        this.itemClickListener = folderItemClickListener;
    }

    public CVFilterFolderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter();
    }


    public CVFilterFolderScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAdapter();
    }


    private class FolderViewHolder extends RecyclerView.ViewHolder {
        FilterItemView itemView;

        public FolderViewHolder(View root) {
            super(root);
            itemView = root.findViewById(R.id.item_filter);
            // CENTER_CROP makes icons of any aspect ratio fill the square tile.
            itemView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }


    private class FolderAdapter extends RecyclerView.Adapter<FolderViewHolder> {


        private boolean isLocked(FilterGroup filterGroupInfo) {

            return filterGroupInfo.isLockedForUser();
        }

        /**
         * Returns false for a downloaded or null group. It returns true when the group needs a
         * rating and shouldShowRate reports false. Otherwise the locked state decides. Example:
         * needRate true and shouldShowRate false gives true, even for an unlocked group.
         */
        private boolean showRateIcon(FilterGroup groupInfo, boolean isDownload) {
            if (isDownload) {
                return false;
            }

            if (groupInfo == null) return false;

            if (groupInfo.needRate && !PreferenceHelper.RateMePrefs.shouldShowRate(getContext()))
                return true;

            return isLocked(groupInfo);
        }


        @Override
        public void onBindViewHolder(final FolderViewHolder holder, int position) {
            final FilterGroup group = groupInfos.get(position);
            if (group.groupId == -200) {
                holder.itemView.showBtnMore();
                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onMoreClick();
                        }
                    }
                });
            } else {

                boolean isDownloaded = FilterManager.getInstance().hasGroup(group.groupId);
                holder.itemView.hideBtnMore();
                // groupSmallIcon must be non-null, because startsWith runs before resType is
                // checked. Remote icons load through Glide with a placeholder.
                if (group.groupSmallIcon.startsWith("http") || group.resType == EResType.ONLINE) {
                    Glide
                            .with(holder.itemView.getImageView())
                            .load(group.groupSmallIcon)
                            .apply(RequestOptions.placeholderOf(R.mipmap.gr_filter_holder_small))
                            .into(holder.itemView.getImageView());
                } else {
                    // Clearing Glide on this ImageView first cancels any load still pending from a
                    // previous binding. Without it, that load could overwrite the local bitmap.
                    Glide
                            .with(holder.itemView.getImageView())
                            .clear(holder.itemView.getImageView());
                    holder.itemView.getImageView().setImageBitmap(group.getBitmap());
                }
                // Folder tiles never show a selection mark.
                holder.itemView.hideSelected();
                holder.itemView.getTitleView().setText(group.groupName);
                if (TextUtils.isEmpty(group.hexColor)) {
                    holder.itemView.getTitleView().setBackgroundResource(R.mipmap.gr_bg_text);
                } else {
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse.
                    holder.itemView.getTitleView().setBackgroundColor(Color.parseColor(group.hexColor));
                }
                // A downloaded group shows no badge. Otherwise it shows either the rate/lock badge
                // or the download badge, never both.
                if (isDownloaded) {
                    holder.itemView.getIvRate().setVisibility(View.INVISIBLE);
                    holder.itemView.getIvDownload().setVisibility(View.INVISIBLE);
                } else {
                    if (showRateIcon(group, isDownloaded)) {
                        holder.itemView.getIvRate().setVisibility(View.VISIBLE);
                        holder.itemView.getIvDownload().setVisibility(View.INVISIBLE);

                        // The lock image takes precedence over the rate image when both conditions
                        // hold.
                        if (isLocked(group)) {
                            holder.itemView.getIvRate().setImageResource(R.mipmap.gr_lock);
                        } else {
                            holder.itemView.getIvRate().setImageResource(R.mipmap.gr_rate);
                        }
                    } else {
                        holder.itemView.getIvRate().setVisibility(View.INVISIBLE);
                        holder.itemView.getIvDownload().setVisibility(View.VISIBLE);
                    }
                }

                holder.itemView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onDebouncedClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onGroupClick(group);
                        }
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            if (groupInfos != null) {
                return groupInfos.size();
            }

            return 0;
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.filter_folder_item_view, null);
            FolderViewHolder viewHolder = new FolderViewHolder(itemView);
            return viewHolder;
        }
    }


    /**
     * Callbacks for tile taps: onGroupClick receives the tapped real group, and onMoreClick fires
     * for the marker tile.
     */
    public interface FolderItemClickListener {
        void onGroupClick(FilterGroup groupInfo);

        void onMoreClick();
    }
}
