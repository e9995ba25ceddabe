/*
 * A two-part sticker picker: a horizontal strip of category tabs built from a category list, and a
 * horizontal RecyclerView showing the stickers of the selected tab. setCategoryListInfo copies the
 * list and rebuilds the tabs, which marks the tab at selectedIndex and loads its stickers. A tab
 * click switches the sticker list and scrolls the strip so the tab stays in view. Sticker taps
 * reach the delegate through the inner adapter, and setDelegate forwards the delegate to whichever
 * adapter is current.
 */
package com.velritia.collage.stickers.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class StickerScrollView extends FrameLayout {

    private final String logTag = "StickerScrollView";
    private LinearLayout categoryContainer;
    private HorizontalScrollView categoryScroll;
    private RecyclerView recyclerView;

    /**
     * Null while initViews runs in the constructor, so the adapter has no delegate until
     * setDelegate is called.
     */
    private StickerScrollDelegate delegate;

    /**
     * Private copies: the public setters clear and refill these lists, so later changes to a
     * caller's list do not reach the view.
     */
    private ArrayList<StickerCategoryInfo> categoryInfos = new ArrayList<>();
    private ArrayList<StickerInfo> stickerInfos = new ArrayList<>();

    private StickerInfoAdapter adapter;

    /**
     * The tab currently marked selected. It is assigned in populateCategories and replaced on each
     * tab click, so the previous tab can be unmarked.
     */
    private StickerCategoryItemView selectedCategory;
    /**
     * Survives setCategoryListInfo, so rebuilding the tabs keeps the same index selected. It is
     * range-checked before its stickers are shown.
     */
    private int selectedIndex = 0;

    public RecyclerView getRecycleView(){
        return recyclerView;
    }

    /**
     * Rebinding every row re-runs each cell's StickerManager check, which updates the marker on
     * stickers that have been stored since the last bind.
     */
    public void refreshStickers(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }


    public StickerScrollView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public StickerScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StickerScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public StickerScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private View.OnClickListener categoryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only tab views carry an Integer tag, their index set in populateCategories; any
            // other view is ignored.
            if (!(v instanceof StickerCategoryItemView) || !(v.getTag() instanceof Integer)){
                return;
            }
            int categoryIndex = (int)v.getTag();
            selectedIndex = categoryIndex;
            StickerCategoryInfo categoryInfo = categoryInfos.get(categoryIndex);
            // 切换贴纸列表
            showStickers(categoryInfo.items);
            // 切换选中变量
            selectedCategory.setSelected(false);
            v.setSelected(true);

            selectedCategory = (StickerCategoryItemView) v;
            int vWidth = v.getWidth();
            int vLeft = v.getLeft();
            int vRight = v.getRight();

            //左右滑动时, 保证标题选择完整, 使类别进入屏幕中
            int scrollX = categoryScroll.getScrollX();
            // Scrolls by one tab width when the tab's right edge plus one more width passes the
            // screen's right edge, or its left edge minus one width passes the left edge. Example:
            // screen 1080, scrollX 0, tab left 900, width 120, right 1020. Then
            // 1020+120-0=1140>1080, so the strip scrolls right by 120. With scrollX 300 and a tab
            // at left 360, 360-120-300=-60<0, so it scrolls left by 120.
            if (vRight + vWidth - scrollX > DensityUtil.getScreenWidth(getContext())){
                categoryScroll.smoothScrollBy(vWidth, 0);
            }else if ((vLeft - vWidth - scrollX) < 0){
                categoryScroll.smoothScrollBy(-vWidth, 0);
            }
        }
    };

    private void initViews() {
        View.inflate(getContext(), R.layout.scroll_view_sticker, this);
        categoryContainer = findViewById(R.id.ly_category);
        categoryScroll = findViewById(R.id.hsv_category);
        recyclerView = findViewById(R.id.sticker_recycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false));
        adapter =  new StickerInfoAdapter();
        adapter.setDelegate2(delegate);
        recyclerView.setAdapter(adapter);
    }

    private void populateCategories(){
        // Tabs are rebuilt from scratch on every call, so the old views and their listeners are
        // discarded.
        categoryContainer.removeAllViews();
        if (categoryInfos != null){
            int count = categoryInfos.size();
            DebugLog2.logMessage("stickerCategoryInfos.size = " + count);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            for (int i = 0; i < count; i++) {
                StickerCategoryInfo info = categoryInfos.get(i);
                StickerCategoryItemView categoryItemView = new StickerCategoryItemView(getContext());
                categoryItemView.setNormalColor(getResources().getColor(R.color.ui_font_color));
                categoryItemView.setSelectedColor(getResources().getColor(R.color.ui_font_color));

                categoryItemView.setSelected(selectedIndex == i);
                categoryItemView.setTitle(info.getGroupName());
                // The click listener reads this index tag back to find the category.
                categoryItemView.setTag(i);
                categoryItemView.setOnClickListener(categoryClickListener);
                categoryContainer.addView(categoryItemView, layoutParams);

                if (i == selectedIndex){
                    selectedCategory = categoryItemView;
                }
            }

            // Guards against a selectedIndex kept from a longer earlier list. In that case no tab
            // is marked and showStickers is not called.
            if (selectedIndex < categoryInfos.size()){
                showStickers(categoryInfos.get(selectedIndex).items);
            }
        }
    }

    /**
     * Copies the category's items into stickerInfos and passes them to the adapter, which copies
     * them again and refreshes. It then jumps back to the first sticker. A null list leaves the
     * row empty.
     */
    private void showStickers(List<StickerInfo> stickerInfos){
        this.stickerInfos.clear();
        if (stickerInfos != null){
            this.stickerInfos.addAll(stickerInfos);
        }
        adapter.setStickers(this.stickerInfos);
        recyclerView.scrollToPosition(0);
    }

    public void setCategoryListInfo(List<StickerCategoryInfo> categoryInfos) {
        this.categoryInfos.clear();
        if (categoryInfos != null){
            this.categoryInfos.addAll(categoryInfos);
        }
        populateCategories();
    }

    /**
     * A null argument is ignored. The new adapter keeps whatever delegate it already had, and
     * setDelegate reaches it only when called after this.
     */
    public void setDataAdapter(StickerInfoAdapter stickerInfoAdapter){
        if(stickerInfoAdapter != null){
            this.adapter = stickerInfoAdapter;
            if(recyclerView != null){
                recyclerView.setAdapter(adapter);
            }
        }
    }

    public void setDelegate(StickerScrollDelegate delegate) {
        this.delegate = delegate;
        this.adapter.setDelegate2(delegate);
    }


    /**
     * sticker显示Adapter
     */
    private class StickerInfoAdapter extends RecyclerView.Adapter<StickerResViewHolder> {

        /**
         * Package-private and set only through setDelegate2. It is read at click time, so a
         * delegate set after binding still receives clicks.
         */
        StickerScrollDelegate delegate;

        private ArrayList<StickerInfo> stickers = new ArrayList<>();
        public StickerInfoAdapter(ArrayList<StickerInfo> arrayList){
            if(arrayList != null){
                this.stickers.addAll(arrayList);
            }
        }
        public StickerInfoAdapter(){
        }

        @Override
        public void onBindViewHolder(StickerResViewHolder holder, int position) {
            // Declared final so the click listener below captures this row's sticker.
            final StickerInfo info = stickers.get(position);
            holder.bind(info);
            // A fresh listener replaces the one from the holder's previous binding, so a recycled
            // cell reports its current sticker.
            holder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DebugLog2.logMessage("setOnClickedListener info = " + info.resId);
                    if(delegate != null){
                        delegate.onStickerSelected(info);
                    }
                }
            });
        }

        @Override
        public StickerResViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_sticker_res_holder, parent, false);
            StickerResViewHolder holder = new StickerResViewHolder(root);
            return holder;
        }

        public void setDelegate2(StickerScrollDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        public int getItemCount() {
            if(stickers != null){
                return stickers.size();
            }
            return 0;
        }

        /**
         * Copies the given list instead of keeping it, then redraws every row.
         */
        public void setStickers(ArrayList<StickerInfo> stickerInfos) {
            if(this.stickers == null){
                stickers = new ArrayList<>();
            }

            this.stickers.clear();
            if(stickerInfos != null){
                this.stickers.addAll(stickerInfos);
            }
            notifyDataSetChanged();
        }
    }
}
