/*
 * Shows a sticker library as a row of type tabs above a four-column sectioned grid of categories.
 * Tapping a sticker opens the photo selector, or downloads the sticker first if it is not held
 * yet. Types come first from the bundled sticker_json.json asset and then from a remote config
 * value. Both pass through parseConfig, which appends StickerManager's local type last and
 * rebuilds the tabs and grid. After a successful remote fetch, scrollToGroup jumps once to the
 * group given by selectedId.
 */
package com.velritia.collage.ui.main.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;
import io.reactivex.functions.Function;

import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.download.StickerParser;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.stickers.view.StickerSectionAdapter;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.adjust.EditActionIds;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.view.TabItemView;
import com.velritia.collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerLibFragment extends SelectableBaseFragment implements
		StickerSectionAdapter.OnStickerClickListener, SwipeRefreshLayout.OnRefreshListener {

	private RecyclerView recyclerView;
	private LinearLayout tabContainer;
	private StickerSectionAdapter stickerAdapter;
	private SwipeRefreshLayout refreshLayout;
	private FrameLayout loadingContainer;

	private AVLoadingIndicatorView loadingIndicator;

	/**
	 * Sticker types in tab order; after a successful parse, the last entry is the local type,
	 * which the download callback replaces by position.
	 */
	private ArrayList<StickerTypeInfo> typeList = new ArrayList<>();
	/**
	 * Categories of the selected type, given to the adapter in initViews and again through
	 * setCategories after each refill.
	 */
	private ArrayList<StickerCategoryInfo> categoryList = new ArrayList<>();

	private int selectedTypeIndex = 0;

	private void scrollToGroup() {
		try {
			// selectedId is consumed once: it is reset to -1 at the end whether a group matched,
			// none did, or an exception was caught.
			if (selectedId > 0) {
				// scroll to the selected group
				int groupIndex = -1;
				int listindex = 0;
				for (int i = 0; i < typeList.size(); i++) {
					StickerTypeInfo sti = typeList.get(i);
					if (sti.typeArray == null) {
						continue;
					}
					// listindex counts adapter positions within one type, where each earlier
					// category adds one header plus its items; with earlier categories of 3 and 5
					// stickers, the target header is at 1+3+1+5 = 10.
					listindex = 0;
					for (int j = 0; j < sti.typeArray.size(); j++) {
						StickerCategoryInfo stc = sti.typeArray.get(j);
						if (stc.groupId == this.selectedId) {
							groupIndex = i;
							break;
						}
						listindex += 1;
						listindex += stc.items.size();
					}
					if (groupIndex > -1) {
						break;
					}
				}
				DebugLog2.logMessage("listindex = " + listindex);
				if (groupIndex > -1) {
					selectType(groupIndex);
					clearTabSelection();
					// The tab row is made to match the chosen type. An offset of 0 puts the group
					// header at the top edge instead of merely somewhere on screen.
					tabContainer.getChildAt(groupIndex).setSelected(true);
					recyclerView.scrollToPosition(listindex);
					GridLayoutManager lm = (GridLayoutManager)recyclerView.getLayoutManager();
					lm.scrollToPositionWithOffset(listindex, 0);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		selectedId = -1;
	}

	private void selectType(int index) {
		selectedTypeIndex = index;
		categoryList.clear();
		// An index beyond typeList leaves categoryList empty, so the grid shows nothing.
		if (typeList != null && typeList.size() > index) {
			categoryList.addAll(typeList.get(index).typeArray);
		}
		stickerAdapter.setCategories(categoryList);
	}

	private void clearTabSelection() {
		for (int i = 0; i < tabContainer.getChildCount(); i++) {
			TabItemView itemView = (TabItemView) tabContainer.getChildAt(i);
			itemView.setSelected(false);
		}
	}

	private void downloadSticker(final StickerInfo info) {
		if (info == null) {
			DebugLog2.logMessage("info selected is null");
			return;
		}
		showLoading();
		StickerDownloadManager.getInstance().downloadSticker(info,
				new StickerDownloadManager.DownloadListener() {
					@Override
					public void onSuccess(StickerInfo downinfo) {
						DebugLog2.logMessage("downloadFinished ");
						hideLoading();
						// A result missing icon or src is dropped without touching the library;
						// the overlay was already hidden, as it is on error too.
						if (downinfo == null || downinfo.icon == null
								|| downinfo.src == null) {
							DebugLog2.logMessage("downinfo is null");
							return;
						}
						DebugLog2.logMessage("downloadFinished rid = "
								+ downinfo.resId);
						// add sticker to library
						StickerManager.getInstance().addSticker(downinfo);
						StickerManager.getInstance()
								.markRecentUsed(downinfo.resId);
						// refresh data
						typeList.remove(typeList.size() - 1);
						typeList.add(StickerManager.getInstance()
								.getLocalType());
						// refresh ui
						stickerAdapter.notifyDataSetChanged();
					}

					@Override
					public void onError(StickerInfo downinfo) {
						DebugLog2.logMessage("downloadFailed rid = "
								+ downinfo.resId);
						hideLoading();
					}

					@Override
					public void onProgress(StickerInfo downinfo, float progress) {
					}

					@Override
					public void onStart(StickerInfo downinfo) {
						DebugLog2.logMessage("downloadStart rid = "
								+ downinfo.resId);
					}
				});

	}

	private void loadLocalConfig() {
		// A missing or unreadable asset is caught and printed, and the types stay as they were.
		try {
			String configJson = AssetUtils
					.readAssetText(getContext(), "sticker_json.json");
			parseConfig(configJson);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void openPhotoSelector(StickerInfo info) {
		NewSinglePhotoSelectorActivity.startWithFunction(getActivity(), EditActionIds.ACTION_ID, info.resId);
	}

	private void refreshCategories() {
		categoryList.clear();
		// Unlike selectType, this keeps selectedTypeIndex and also rebuilds the tabs so their
		// count matches typeList.
		if (typeList != null && typeList.size() > selectedTypeIndex) {
			categoryList.addAll(typeList.get(selectedTypeIndex).typeArray);
		}
		stickerAdapter.setCategories(categoryList);
		// adjust tabs
		buildTabs();
	}

	private void buildTabs() {
		tabContainer.removeAllViews();
		// Width 0 with weight 1 gives every tab an equal share of the row, and the minimum width
		// keeps each at least 90dp.
		int tabWidth = DensityUtil.dp2px(90.0f);
		for (int i = 0; i < typeList.size(); i++) {
			StickerTypeInfo game = typeList.get(i);
			TabItemView itemView = new TabItemView(getContext());
			itemView.getTitleView().setText(game.typeNameEN);
			itemView.setSelected(i == selectedTypeIndex);
			// The tag holds the tab's index, which the click handler reads back to pick the type.
			itemView.setTag(i);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearTabSelection();
					v.setSelected(true);
					int tabIndex = (int) v.getTag();
					selectType(tabIndex);
				}
			});
			itemView.setMinimumWidth(tabWidth);
			LinearLayout.LayoutParams ipr = new LinearLayout.LayoutParams(0, -1);
			ipr.weight = 1.0f;
			tabContainer.addView(itemView, ipr);
		}
	}

	private void hideLoading() {
		this.loadingContainer.setVisibility(View.INVISIBLE);
		this.loadingIndicator.hide();
	}

	private void initViews(View maincontainer) {
		this.tabContainer = maincontainer
				.findViewById(R.id.ly_sticker_title_container);
		this.recyclerView = maincontainer
				.findViewById(R.id.recycler_view);
		this.stickerAdapter = new StickerSectionAdapter(categoryList);
		this.stickerAdapter.setOnStickerClickListener(this);
		GridLayoutManager layoutManager = new GridLayoutManager(
				getContext(), 4);
		// The span lookup lets section headers fill a whole row of the four-column grid instead of
		// a single cell.
		layoutManager
				.setSpanSizeLookup(new SectionedSpanSizeLookup(stickerAdapter, layoutManager));
		this.recyclerView.setLayoutManager(layoutManager);
		this.recyclerView.setAdapter(stickerAdapter);
		this.loadingContainer = maincontainer
				.findViewById(R.id.ly_loading_container);
		this.loadingIndicator = maincontainer
				.findViewById(R.id.avi_loading);
		// The overlay starts GONE, while hideLoading later sets it INVISIBLE.
		this.loadingContainer.setVisibility(View.GONE);
		this.refreshLayout = maincontainer
				.findViewById(R.id.refresh_layout);
		this.refreshLayout.setColorSchemeResources(R.color.mid_blue);
		this.refreshLayout.setRefreshing(true);
		this.refreshLayout.setOnRefreshListener(this);
	}

	private void parseConfig(String configJson) {
		DebugLog2.logMessage("receiveConfig");
		// Null or empty input changes nothing, not even the tabs.
		if (configJson != null && !configJson.isEmpty()) {
			try {
				JSONArray root = new JSONArray(configJson);
				// The new list is built apart from typeList, so a parse error midway leaves the
				// old types in place; refreshCategories still runs afterwards.
				ArrayList<StickerTypeInfo> parsed = new ArrayList<>();
				for (int i = 0; i < root.length(); i++) {
					JSONObject typeObj = root.getJSONObject(i);
					StickerTypeInfo typeInfo = StickerParser.parseType(typeObj);
					parsed.add(typeInfo);
				}
				parsed.add(StickerManager.getInstance().getLocalType());
				typeList.clear();
				typeList.addAll(parsed);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			refreshCategories();
		}
	}

	private void fetchRemoteConfig() {
		RemoteConfigManager.getInstance().fetchConfig("json_sticker_category_array",
				new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
					@Override
					public Boolean apply(RemoteConfigManager.RemoteConfigResult result)
							throws Exception {
						// The swipe spinner stops on any result; a failed fetch keeps the current
						// types and skips the scroll.
						refreshLayout.setRefreshing(false);
						if (result.success) {
							parseConfig(result.value);
							scrollToGroup();
						}
						return null;
					}
				});
	}

	private void showLoading() {
		this.loadingIndicator.show();
		this.loadingContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh() {
		// A swipe refetches the remote config; scrollToGroup runs again but acts only if
		// selectedId has been set positive since its last pass.
		fetchRemoteConfig();
	}

	@Override
	public void onStickerClicked(StickerInfo info) {
		// Stickers StickerManager already holds go straight to the photo selector with their
		// resId; others are downloaded first.
		if (StickerManager.getInstance().containsSticker(info.resId)) {
			openPhotoSelector(info);
		} else {
			downloadSticker(info);
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ViewGroup viewroot = (ViewGroup) inflater.inflate(
				R.layout.fragment_sticker_lib, container, false);
		// initViews must come first, because parseConfig fills the adapter and tab container it
		// creates. The bundled config fills the screen at once, and the remote result replaces it
		// later.
		initViews(viewroot);
		loadLocalConfig();
		fetchRemoteConfig();
		refreshLayout.setRefreshing(true);
		return viewroot;
	}

}
