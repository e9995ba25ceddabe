/*
 * Shows a horizontally scrolling strip of pattern icons and reports the one the user taps. The
 * outer view owns the pattern list and fills it through setDataList, and the inner adapter reads
 * that same list to bind each icon. A tap records the selected index in the adapter, calls the
 * registered listener, and rebinds every row so only the chosen icon shows as selected. About 100
 * ms after a tap it scrolls the strip by roughly one icon if the tapped icon sits near either
 * edge.
 */
package com.velritia.collage.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collagemaker.R;

import java.util.ArrayList;

public class BrushScrollView extends FrameLayout {

    private final String tag = "BrushScrollView";

    private ArrayList<PatternInfo> patternList;

    private RecyclerView recyclerView;

    private BrushAdapter adapter;

    private OnPatternSelectedListener listener;

    public BrushScrollView(Context context) {
        super(context);
        initView();
    }

    public BrushScrollView(Context context,
                         AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BrushScrollView(Context context,
                         AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Called by all three constructors, so the list, adapter and horizontal layout manager exist
     * before any public method can run.
     */
    private void initView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 初始化布局
        inflater.inflate(R.layout.brush_resource_scroll_view, this, true);

        recyclerView = findViewById(R.id.recycler_view);
        patternList = new ArrayList<>();
        adapter = new BrushAdapter();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * A null argument is ignored and the current items stay. Otherwise the items are copied into
     * this view's own list, so later changes to the caller's list are not shown until this is
     * called again. The selected index is not reset.
     */
    public void setDataList(ArrayList<PatternInfo> patternInfoList) {
        if (patternInfoList != null) {
            patternList.clear();
            patternList.addAll(patternInfoList);
            DebugLog2.logMessage("setDataList count:" + patternInfoList.size());
            adapter.notifyDataSetChanged();
        }
    }

    private class BrushAdapter extends RecyclerView.Adapter<BrushViewHolder> {

        /**
         * Index of the highlighted icon, compared with each row's position in onBindViewHolder. It
         * starts at 0, so the first item shows as selected before any tap.
         */
        private int selectedPosition = 0;

        /**
         * Checks each edge separately using positions taken at tap time. Example at 2 px per dp:
         * iconWidth is 116, and a tapped icon with left 50 gives 50 - 116 < 0, so the strip
         * scrolls 118 px to the left.
         */
        private void scrollIntoView(int left, int iconWidth, int right,
                                    int recyclerWidth) {

            if (left - iconWidth < 0) {// more in left direction
                recyclerView.smoothScrollBy(-iconWidth - 2, 0);
            }

            if (right + iconWidth > recyclerWidth) {// more in right direction
                recyclerView.smoothScrollBy(iconWidth + 2, 0);
            }
        }

        /**
         * The listener is called before the scroll and the rebind, and is given the pattern at the
         * tapped index of the shared list.
         */
        private void onItemClick(int position, View v) {

            selectedPosition = position;

            if (listener != null) {
                listener.onPatternSelected(patternList.get(position));
            }

            // Only the icon's parent layout is measured, so the edge check uses the parent's left
            // and right within the strip.
            if (v.getParent() != null && v.getParent() instanceof FrameLayout) {// 上层的FrameLayout
                int frameLeft = ((FrameLayout) v.getParent()).getLeft();
                int frameRight = ((FrameLayout) v.getParent()).getRight();
                int recyclerWidth = recyclerView.getWidth();
                int iconWidth = DensityUtil.dp2px(58f);
                // The Handler is tied to the thread handling the click. Bounds are read now and
                // used 100 ms later.
                new Handler().postDelayed(() -> scrollIntoView(frameLeft, iconWidth, frameRight, recyclerWidth), 100);
            }

            // Rebinds every row so the old selection is cleared and the new one is set.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            if (patternList != null) {
                return patternList.size();
            }
            return 0;
        }

        /**
         * 将数据绑定到Item子View上
         */
        @Override
        public void onBindViewHolder(BrushViewHolder holder, int position) {

            PatternInfo patternInfo = patternList.get(position);
            holder.iconView.setImageBitmap(patternInfo.getIconBitmap());
            holder.iconView.setSelected(selectedPosition == position);
            // The lambda keeps the position given at bind time. That position is refreshed
            // whenever the adapter rebinds.
            holder.iconView.setOnClickListener(v -> onItemClick(position, v));
        }

        /**
         * 创建Item对应的ViewHolder
         */
        @Override
        public BrushViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(getContext())
                    .inflate(R.layout.view_item_brush_res, parent, false);

            return new BrushViewHolder(itemView);
        }
    }

    private class BrushViewHolder extends RecyclerView.ViewHolder {

        ImageView iconView;

        public BrushViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_main_view);
        }
    }

    public interface OnPatternSelectedListener {
        void onPatternSelected(PatternInfo patternInfo);
    }

    public void setListener(OnPatternSelectedListener listener) {
        this.listener = listener;
    }


}
