/*
 * Shows the filters of one set as a horizontal strip, each tile previewing a source bitmap with
 * its filter applied. setFilterData rebuilds the position-indexed lists filterInfos and itemInfos
 * and clears thumbBitmaps. setFilterThumbData then fills thumbBitmaps with the source image. On
 * bind, a row that has a source thumbnail but no preview starts a background thread, which renders
 * the filter and posts the result to the handler to store back in thumbBitmaps. A tap records
 * selectedId, notifies the OnFilterSelectedListener, nudges the scroll and redraws.
 */
package com.velritia.collage.ui.custom.filter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velritia.collage.App;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.BitmapUtils;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;

import java.util.ArrayList;

public class CVFilterScrollView extends FrameLayout {

	private FilterAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Hex color string for the title backgrounds. Null or empty selects the default background
	 * image.
	 */
	private String textBgColor;
	private ArrayList<Bitmap> bitmaps = new ArrayList<>();
	private Bitmap placeholderBitmap;
	private ArrayList<FilterInfo> filterInfos = new ArrayList<>();
	private ArrayList<FilterItemInfo> itemInfos = new ArrayList<>();

	/**
	 * Empty until setFilterThumbData runs. After that it holds one slot per row: first the raw
	 * source, then that row's rendered preview.
	 */
	private ArrayList<Bitmap> thumbBitmaps = new ArrayList<>();

	private OnFilterSelectedListener itemClickListener;

	public CVFilterScrollView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.view_filter_scroll, this);
		// loadFilters runs before adapter and recyclerView exist, so on this first call
		// setFilterData skips both its notify and its scroll.
		loadFilters();

		adapter = new FilterAdapter();
		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		recyclerView.setAdapter(adapter);

		recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			int spacing = DensityUtil.dp2px(getContext(), 5);

			@Override
			public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
				outRect.set(spacing, 0, spacing, 0);
			}
		});
	}

	private void loadFilters() {
		setFilterData(FilterManager.getInstance().getAllFilters());
	}

	public void setFilterData(ArrayList<FilterInfo> filterData) {
		// Thumbnails are cleared as well, so a new filter set shows the filters' own icons until
		// setFilterThumbData is called again.
		thumbBitmaps.clear();
		filterInfos.clear();
		itemInfos.clear();

		if(filterData != null) {
			this.filterInfos.addAll(filterData);
			int size = filterData.size();
			for (int i = 0; i < size; i++) {
				FilterInfo filterInfo = filterData.get(i);
				// Each row starts unrendered. Its index matches the same index in filterInfos.
				FilterItemInfo filterItemInfo = new FilterItemInfo(filterInfo.getFilterId(), filterInfo.getName(), filterInfo.getIcon(), false);
				itemInfos.add(filterItemInfo);
			}
		}


		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		if (recyclerView != null) {
			// A new set always starts at the first tile.
			recyclerView.scrollToPosition(0);
		}
	}

	/**
	 * The one source bitmap is repeated once per filter, so thumbBitmaps matches filterInfos in
	 * size, and every row renders its thumbnail from it again. A null bitmap keeps the current
	 * thumbnails but still redraws.
	 */
	public void setFilterThumbData(Bitmap thumbData) {
		if(thumbData != null) {

			thumbBitmaps.clear();

			// itemInfos was built alongside filterInfos in setFilterData, so both lists have the
			// same size and get(i) stays in range.
			for (int i = 0; i < filterInfos.size(); i++) {
				thumbBitmaps.add(thumbData);
				itemInfos.get(i).setFiltered(false);
			}
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}



	}

	public void setListener(OnFilterSelectedListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Only records the id; the highlight changes on the next bind or refresh.
	 */
	public void setSelectInfoId(int filterInfoId) {
		if (adapter != null) {
			adapter.selectedId = filterInfoId;
		}
	}

	public void setTextbgColor(String textBgcolor){
		this.textBgColor = textBgcolor;
	}

	public CVFilterScrollView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}


	public CVFilterScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	/**
	 * Per-row display state. filtered means the row's slot in thumbBitmaps already holds what the
	 * tile should show.
	 */
	private class FilterItemInfo {
		private int filterId;
		private String name;
		private String icon;
		private boolean network = false;
		private boolean filtered = false;

		public FilterItemInfo(int filterId, String name, String icon, boolean filtered){
			this.filterId = filterId;
			this.name = name;
			this.icon = icon;
			this.filtered = filtered;
		}

		public String getIcon() {
			return icon;
		}

		public boolean isNetwork() {
			return network;
		}

		public String getName() {
			return name;
		}

		public boolean isFiltered() {
			return filtered;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setNetwork(boolean network) {
			this.network = network;
		}

		public void setFiltered(boolean filtered) {
			this.filtered = filtered;
		}
	}

		private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {

		/**
		 * filterId of the highlighted tile, compared against each row's filterId rather than its
		 * position.
		 */
		int selectedId = 0;
			/**
			 * Created with no looper argument, so it posts to the looper of the thread that built
			 * the adapter. The posted write-back below relies on that being the thread that binds
			 * rows.
			 */
			Handler handler = new Handler();

			@Override
		public void onBindViewHolder(final FilterViewHolder holder, final int position) {
			final FilterItemInfo itemInfo = itemInfos.get(position);
				// The filter's own icon image, shown while no preview is ready.
				Bitmap basemap = filterInfos.get(position).getIconImage();
				Bitmap thumbnail = basemap;
				boolean apply = false;

				// A source thumbnail exists for this row only after setFilterThumbData has filled
				// thumbBitmaps.
				if(position < thumbBitmaps.size()){
					thumbnail = thumbBitmaps.get(position);
					apply = true;
				}

				// Row 0 is always marked filtered, so it is never rendered and shows the raw
				// source as is.
				if(position == 0){itemInfo.setFiltered(true);}
				// Render the filtered thumbnail off the UI thread and cache it.
				if (apply && thumbnail != null && !itemInfo.isFiltered()){
					final Bitmap filterBaseMap = thumbnail;
					final FilterInfo filterInfo = filterInfos.get(position);

					// One thread per bind of an unrendered row. A row rebound before its render
					// finishes starts another, because filtered is only set once rendering
					// completes.
					Thread thread = new Thread(new Runnable() {
						private int p = position;

						@Override
						public void run() {

							Bitmap map = applyFilter(filterInfo, filterBaseMap);

							itemInfo.setFiltered(true);

							// A null result from applyFilter falls back to the unfiltered source.
							if(map == null) map = filterBaseMap;
							final Bitmap tmp = map;
							// The result is used on the handler's thread, where the lists change,
							// and only while row p still holds this filter: it is written back
							// into the same slot, so later binds reuse it instead of rendering
							// again, and shown while the holder still shows row p.
							handler.post(() -> {
								if (p < itemInfos.size() && itemInfos.get(p) == itemInfo && p < thumbBitmaps.size()) {
									thumbBitmaps.remove(p);
									thumbBitmaps.add(p, tmp);
									if (holder.getAdapterPosition() == p) {
										holder.itemView.getImageView().setImageBitmap(tmp);
									}
								}
							});
						}
					});
					thread.start();
				}

			// While a render is pending the tile shows basemap, not the raw source. Once filtered,
			// it shows the thumbBitmaps slot.
			holder.bind(itemInfo, itemInfo.isFiltered() ? thumbnail : basemap);

			if (selectedId == itemInfo.filterId) {
				holder.itemView.showSelected();
			}else{
				holder.itemView.hideSelected();
			}
			holder.setTextBackground(textBgColor);

			// position is captured at bind time, so the listener receives the FilterInfo at the
			// position this row was last bound to.
			holder.itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedId = itemInfo.filterId;
					final View t = v;
					if (t instanceof FilterItemView) {
						((FilterItemView) t).showSelected();
					}
					if (itemClickListener != null) {
						itemClickListener.onFilterSelected(filterInfos.get(position), position);
					}

					// Scroll the list toward the side of the tapped item.
					final int left = v.getLeft();
					final int right = v.getRight();
					final int width = recyclerView.getWidth();
					final int DELTA = DensityUtil.dp2px(getContext(), 50);
					final int SPACING = DensityUtil.dp2px(getContext(), 5);

					// Runs 100 ms after the tap. A tile whose right edge is past the middle
					// scrolls the list forward by 55dp in pixels; otherwise it scrolls back by the
					// same amount. Example: width 1080, tile right edge at 700 > 540, so forward.
					handler.postDelayed(() -> {
						if (right > width / 2) {
							recyclerView.smoothScrollBy(DELTA + SPACING, 0);
						}else if (left < width / 2){
							recyclerView.smoothScrollBy(-DELTA - SPACING, 0);
						}
					}, 100);
					// A full redraw clears the highlight from the previously selected tile.
					notifyDataSetChanged();
				}

			});
		}

		@Override
		public int getItemCount() {
			if (itemInfos != null) {
				return itemInfos.size();
			}

			return 0;
		}

			/**
			 * Runs on the worker thread. Groups 110 and 109 use the glitch program at the filter's
			 * level with strength 1.0; every other group applies its preset at 0.9. The result may
			 * be null.
			 */
			private Bitmap applyFilter(final FilterInfo filterInfo, final Bitmap filteredBitmap) {
				Bitmap result = null;

				if (filterInfo.getGroupId() == 110 || filterInfo.getGroupId() == 109) {
					result = FilterUtils.applyFilter(getContext(), filteredBitmap, filterInfo.getGlitchProgram(filterInfo.getFilterLevel()), 1.0f);
				} else {
					result = FilterUtils.applyPreset(getContext(), filteredBitmap, filterInfo.getCommonFilterInfo(), 0.9f);
				}

				return result;
			}

		@Override
		public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View itemView = LayoutInflater.from(getContext()).inflate(R.layout.filter_item_view, parent, false);
			FilterViewHolder viewHolder = new FilterViewHolder(itemView);
			return viewHolder;
		}
	}

	private class FilterViewHolder extends RecyclerView.ViewHolder {
		FilterItemView itemView;

		public FilterViewHolder(View root) {
			super(root);
			itemView = root.findViewById(R.id.item_filter);
			itemView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		/**
		 * The image falls back in order: the given bitmap, then the asset icon (loaded
		 * synchronously on this thread), then no image.
		 */
		public void bind(FilterItemInfo itemHolderInfo, Bitmap bitmap) {
			itemView.getTitleView().setText(itemHolderInfo.getName());

			if (bitmap != null) {
				itemView.getImageView().setImageBitmap(bitmap);
			} else if (itemHolderInfo.getIcon() != null && !itemHolderInfo.getIcon().isEmpty()) {
				Bitmap iconbitmap = BitmapUtils.loadAssetBitmap(itemHolderInfo.getIcon());
				itemView.getImageView().setImageBitmap(iconbitmap);
			} else {
				itemView.getImageView().setImageBitmap(null);
			}
		}

		public void setTextBackground(String textBgColor) {
			if (TextUtils.isEmpty(textBgColor)) {
				itemView.getTitleView().setBackgroundResource(R.mipmap.gr_bg_text);
			} else {
				// Color.parseColor throws IllegalArgumentException on an unparseable string.
				itemView.getTitleView().setBackgroundColor(Color.parseColor(textBgColor));
			}
		}
	}
}
