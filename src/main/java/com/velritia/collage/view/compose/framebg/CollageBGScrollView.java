/*
 * A horizontal, scrollable strip of pattern thumbnails, built from a RecyclerView inflated into
 * this FrameLayout. The outer view owns the pattern list and the inner adapter reads it directly
 * by position, so setData only swaps the reference and triggers a full rebind. Selection is a
 * single index kept in the adapter. It is set by setSelectedId (looked up by resId), by
 * setSelectedIndex, or by a tap. A tap also informs the listener and, 100 ms later, nudges the
 * list if the tapped item sits close to either edge.
 */
package com.velritia.collage.view.compose.framebg;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.StatusImageView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

public class CollageBGScrollView extends FrameLayout {
    private BgAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * Shared with the adapter, which indexes into it on every bind and click. Null is tolerated:
     * getItemCount reports 0 and setSelectedId skips the search.
     */
    List<PatternInfo> patterns = new ArrayList<>();

    public CollageBGScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the layout's views children of the FrameLayout, which the
        // findViewById call below depends on.
        inflater.inflate(R.layout.view_bg_scroll_view, this, true);

        recyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@androidx.annotation.NonNull Rect outRect, @androidx.annotation.NonNull View view, @androidx.annotation.NonNull RecyclerView parent, @androidx.annotation.NonNull RecyclerView.State state) {
                // Only the last item gets an 8 dp right inset, so the final thumbnail does not sit
                // flush against the end of the strip.
                if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount()-1) {
                    outRect.right = DensityUtil.dp2px(8);
                }
            }
        });

        adapter = new BgAdapter();

        recyclerView.setAdapter(adapter);
    }




    public void clearSelection() {
        // -1 matches no position; the full rebind is what clears the highlight on the previously
        // selected row.
        this.adapter.selectedIndex = -1;
        adapter.notifyDataSetChanged();
    }

    public void setData(List<PatternInfo> bgList) {
        // The caller's list is kept by reference, not copied, so later changes to it show up on
        // the next bind.
        this.patterns = bgList;
        adapter.notifyDataSetChanged();
    }

    public void setItemClickListener(BgItemClickListener l) {
        adapter.setListener(l);
    }

    /**
     * Resets to none first, so an id that is not found leaves nothing selected. The first match
     * wins: with resIds 5, 7, 7 and tid 7, the index becomes 1.
     */
    public void setSelectedId(int tid) {
        adapter.selectedIndex = -1;

        if (patterns != null) {
            for (int i=0; i<patterns.size(); i++) {
                if (patterns.get(i).resId == tid) {
                    adapter.selectedIndex = i;
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }


    public void setSelectedIndex(int index) {
        // No range check: an index outside the list matches no bound position, so no row appears
        // selected.
        this.adapter.selectedIndex = index;
        adapter.notifyDataSetChanged();
    }

    public void setViewHeight(int height) {
        // Requires the view to already have layout params from its parent, since they are read and
        // mutated in place.
        getLayoutParams().height = height;

        requestLayout();
    }

    public interface BgItemClickListener {
        void onItemClick(PatternInfo info);
    }

    public class BgViewHolder extends RecyclerView.ViewHolder {
        private StatusImageView image;

        public BgViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.collage_bg_view);
        }
    }

    public class BgAdapter extends RecyclerView.Adapter<BgViewHolder> {
        BgItemClickListener listener;
        /**
         * Each row is drawn selected only when its bound position equals this value.
         */
        int selectedIndex = -1; // -1:none

        @Override
        public void onBindViewHolder(@NonNull BgViewHolder holder, int position) {
            PatternInfo info = patterns.get(position);

            holder.image.setImageBitmap(info.getIconBitmap());
            holder.image.setSelected(this.selectedIndex == position);
            DebugLog2.logMessage("onBindViewHolder select = "+this.selectedIndex);

            holder.image.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(@NonNull View view) {
                    // The position is read at click time rather than captured at bind time,
                    // because rows may have moved since binding. NO_POSITION means a layout update
                    // is pending, and the tap is ignored.
                    int adapterPositon = holder.getAdapterPosition();
                    if (adapterPositon == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectedIndex = adapterPositon;

                    if (listener != null) {
                        listener.onItemClick(patterns.get(adapterPositon));
                    }

                    // The item's edges are read now, before the delay, so autoScroll works with
                    // where the item was at tap time. This relies on the item layout's root being
                    // a FrameLayout.
                    if (view.getParent() != null && view.getParent() instanceof FrameLayout) {
                        int left = ((FrameLayout)view.getParent()).getLeft();
                        int right = ((FrameLayout)view.getParent()).getRight();
                        int width = recyclerView.getWidth();
                        // 58 dp serves both as the edge margin that triggers a scroll and as the
                        // scroll distance.
                        int offsetToScroll = DensityUtil.dp2px(58);

                        // The Handler binds to the current thread's looper, which is the UI thread
                        // inside a click callback.
                        new Handler().postDelayed(()-> autoScroll(left, offsetToScroll, right, width), 100);
                    }

                    // A full rebind is needed so that both the old and the new selected rows
                    // redraw.
                    notifyDataSetChanged();
                }

                // Scrolls the list so that an item near either edge becomes fully visible
                private void autoScroll(int left, int offsetToScroll, int right, int width) {
                    // Example at density 2: offset = 116 px, so an item with left = 20 gives 20 -
                    // 116 < 0, and the list scrolls back 118 px. A narrow list can satisfy both
                    // checks and issue both scrolls.
                    if (left - offsetToScroll < 0) {
                        recyclerView.smoothScrollBy(-offsetToScroll-2, 0);
                    }

                    if (right + offsetToScroll > width) {
                        recyclerView.smoothScrollBy(offsetToScroll+2, 0);
                    }
                }
            });
        }

        @NonNull
        @Override
        public BgViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The item is inflated without attaching; RecyclerView adds it to the parent itself.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.view_holder_collage_bg, parent, false);
            BgViewHolder holder = new BgViewHolder(itemView);
            return holder;
        }

        public void setListener(BgItemClickListener l) {
            this.listener = l;
        }

        @Override
        public int getItemCount() {
            return patterns == null ? 0 : patterns.size();
        }
    }

}
