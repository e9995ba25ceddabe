/*
 * Shows a sticker library as a row of type tabs above a four-column grid of the selected type's
 * categories, opening the photo selector for a stored sticker and downloading any other one first.
 * Types are parsed first from a bundled asset JSON and then from a Firebase Remote Config string.
 * Each successful parse replaces typeList, appends StickerManager's local type last, refills
 * categoryList from the selected tab and rebuilds the tabs. categoryList is the very list the
 * adapter was built with, so it is cleared and refilled, never replaced. After a remote fetch, a
 * positive inherited position selects and scrolls to the category with that group id.
 */
package com.velritia.collage.ui.main.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.recycler.grid.GridSpanSizeLookup;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.download.StickerParser;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.info.StickerTypeInfo;
import com.velritia.collage.stickers.view.StickerAdapter;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.tusdk.custom.EditorModes;
import com.velritia.collage.view.TabItemView;
import com.velritia.collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerLibFragment extends BaseLibFragment implements SwipeRefreshLayout.OnRefreshListener, StickerAdapter.Callback {
    private LinearLayout titleContainer;
    private RecyclerView recyclerView;
    private StickerAdapter adapter;
    private FrameLayout loadingContainer;
    private AVLoadingIndicatorView loadingIndicator;
    private SwipeRefreshLayout refreshLayout;
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Ordered sticker types, one tab each; after any successful parse the last entry is
     * StickerManager's local type, which the download callback swaps out.
     */
    private ArrayList<StickerTypeInfo> typeList = new ArrayList<>();
    /**
     * Categories of the selected type only, shared by reference with the adapter, so it is cleared
     * and refilled in place.
     */
    private ArrayList<StickerCategoryInfo> categoryList = new ArrayList<>();
    /**
     * Index into typeList of the tab whose categories fill categoryList; if a later config has no
     * type at this index, refreshCategoryList leaves the grid empty.
     */
    private int selectedTab = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sticker_lib, container, false);
        initViews(view);
        // The bundled asset fills the tabs and grid at once, so something is shown while the
        // remote fetch below is pending; a remote result later overwrites it.
        loadStickerJson();
        fetchRemoteConfig();
        // The spinner runs until the fetch's completion callback turns it off, whether or not the
        // fetch succeeded.
        refreshLayout.setRefreshing(true);
        return view;
    }

    private void initViews(View view) {
        titleContainer = view.findViewById(R.id.ly_sticker_title_container);
        recyclerView = view.findViewById(R.id.recycler_view);
        adapter = new StickerAdapter(categoryList);
        adapter.setCallback(this);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setSpanSizeLookup(new GridSpanSizeLookup(adapter, layoutManager));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadingContainer = view.findViewById(R.id.ly_loading_container);
        loadingIndicator = view.findViewById(R.id.avi_loading);
        // The download overlay starts hidden; showLoading and hideLoading toggle it around each
        // sticker download.
        loadingContainer.setVisibility(View.GONE);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.mid_blue);
        refreshLayout.setRefreshing(true);
        // Pull-to-refresh calls onRefresh, which repeats the remote fetch.
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Rebuilds every tab from typeList and marks the one at selectedTab, so it must run again
     * whenever typeList or selectedTab changes other than by a tab click.
     */
    private void renderTabs() {
        titleContainer.removeAllViews();
        int minWidth = DensityUtil.dp2px(90.0f);
        for (int i = 0; i < typeList.size(); i++) {
            StickerTypeInfo info = typeList.get(i);
            TabItemView tabItemView = new TabItemView(getContext());
            tabItemView.getTitleView().setText(info.typeNameEN);
            tabItemView.setSelected(i == selectedTab);
            // The tab's index is stored as its tag and read back in the click handler, so the
            // handler needn't capture the loop variable.
            tabItemView.setTag(i);
            tabItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click only flips selection on the existing views and swaps the grid data;
                    // the tabs aren't rebuilt.
                    clearTabSelection();
                    v.setSelected(true);
                    int selectedTabIndex = (int)v.getTag();
                    selectCategory(selectedTabIndex);
                }
            });

            tabItemView.setMinimumWidth(minWidth);
            // Zero width with weight 1 splits the container's width equally among the tabs, while
            // the 90dp minimum set above keeps each one at least that wide.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1.0f;
            titleContainer.addView(tabItemView, params);
        }
    }

    /**
     * Casts every child to TabItemView, which holds because renderTabs adds nothing else to
     * titleContainer.
     */
    private void clearTabSelection() {
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View view = titleContainer.getChildAt(i);
            ((TabItemView)view).setSelected(false);
        }
    }

    private void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
        // The callback runs on both success and failure; a failed fetch only stops the spinner and
        // keeps the current list.
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                DebugLog2.logMessage("requestStickers onComplete");
                refreshLayout.setRefreshing(false);
                // isAdded keeps the parse and view updates from running once the fragment has been
                // detached during the fetch.
                if (StickerLibFragment.this.isAdded() && task.isSuccessful()) {
                    // The fetched values become the active ones only after activateFetched, so
                    // getString below reads the new config rather than the earlier one.
                    remoteConfig.activateFetched();
                    String configJson = remoteConfig.getString("json_sticker_category_array");
                    parseStickerConfig(configJson);
                    // Runs after the remote list has replaced typeList, so the search covers the
                    // remote categories.
                    scrollToSavedCategory();
                }
            }
        });
    }

    private void loadStickerJson() {
        try {
            // If reading the asset throws, the exception is printed and the list stays as it was,
            // empty on first load.
            String json = AssetUtils.readAssetText(getContext(), "sticker_json.json");
            parseStickerConfig(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Treats the inherited position as a group id, where 0 or below means no request; only the
     * first matching category in typeList order is used.
     */
    private void scrollToSavedCategory() {
        try {
            if (position > 0) {
                // Find the tab holding the category with the requested list id and its adapter position
                int target = -1;
                int listindex = 0;
                for (int i = 0; i < typeList.size(); i++) {
                    StickerTypeInfo typeInfo = typeList.get(i);
                    if (typeInfo.typeArray != null) {
                        listindex = 0;
                        for (int j = 0; j < typeInfo.typeArray.size(); j++) {
                            StickerCategoryInfo categoryInfo = typeInfo.typeArray.get(j);
                            if (categoryInfo.groupId == position) {
                                target = i;
                                break;
                            }

                            // Counts adapter positions as one per category plus one per entry in
                            // items. Example: two earlier categories with 3 and 5 entries give
                            // (1+3)+(1+5)=10. The count restarts for each type because the adapter
                            // only ever holds the selected type's categories.
                            listindex++;
                            listindex += categoryInfo.items.size();
                        }

                        if (target > -1) {
                            break;
                        }
                    }
                }

                DebugLog2.logMessage("listindex = " + listindex);

                // When nothing matched, listindex holds a count from the last scanned type, but it
                // is ignored because target stays -1.
                if (target > -1) {
                    // selectCategory sets selectedTab before renderTabs, so the rebuilt tabs
                    // highlight the target; the scroll calls then place the category at the top
                    // with no offset.
                    selectCategory(target);
                    renderTabs();
                    recyclerView.scrollToPosition(listindex);
                    ((GridLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(listindex, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset even after an exception or no match, so later fetches from pull-to-refresh don't
        // jump back to this category.
        position = -1;
    }

    /**
     * Used after parsing: unlike selectCategory it also rebuilds the tabs, because the number and
     * names of types may have changed.
     */
    private void refreshCategoryList() {
        categoryList.clear();
        if (typeList != null && typeList.size() > selectedTab) {
            categoryList.addAll(typeList.get(selectedTab).typeArray);
        }
        adapter.setData(categoryList);
        renderTabs();
    }

    /**
     * Called by tab clicks and by the saved-category scroll; it leaves tab views untouched, so
     * callers that need the highlight moved do so themselves.
     */
    private void selectCategory(int index) {
        selectedTab = index;
        categoryList.clear();
        if (typeList != null && typeList.size() > index) {
            categoryList.addAll(typeList.get(index).typeArray);
        }
        adapter.setData(categoryList);
    }

    /**
     * A null or empty string returns before refreshing anything. A JSON error is printed and,
     * since refreshCategoryList still runs, the grid is redrawn from the old typeList.
     */
    private void parseStickerConfig(String configJson) {
        DebugLog2.logMessage("receiveConfig");
        if (configJson == null || configJson.isEmpty()) {
            return;
        }

        try {
            JSONArray typeArray = new JSONArray(configJson);
            // Parsed into a new list, so on any failure the previously shown list stays.
            ArrayList<StickerTypeInfo> parsed = new ArrayList<>();

            for (int i = 0; i < typeArray.length(); i++) {
                JSONObject typeObj = typeArray.getJSONObject(i);
                StickerTypeInfo type = StickerParser.parseType(typeObj);
                parsed.add(type);
            }

            // The local type goes after all configured types; the download success callback
            // replaces typeList's last entry on that basis.
            StickerTypeInfo myDownloadType = StickerManager.getInstance().getLocalType();
            parsed.add(myDownloadType);
            typeList.clear();
            typeList.addAll(parsed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        refreshCategoryList();
    }

    private void showLoading() {
        loadingIndicator.show();
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.INVISIBLE);
        loadingIndicator.hide();
    }

    @Override
    public void onStickerClick(StickerInfo item) {
        // A sticker StickerManager already holds, matched by resId, opens straight away; any other
        // one is downloaded first.
        if (StickerManager.getInstance().containsSticker(item.resId)) {
            openPhotoSelector(item);
        } else {
            downloadSticker(item);
        }
    }

    private void openPhotoSelector(StickerInfo item) {
        // Opens the single-photo selector in sticker mode, passing the sticker's resId.
        NewSinglePhotoSelectorActivity.launch(getActivity(), EditorModes.STICKER_MODE, item.resId);
    }

    private void downloadSticker(StickerInfo item) {
        if (item == null) {
            DebugLog2.logMessage("info selected is null");
            return;
        }

        // The overlay is shown only after the null check, so a null item never leaves it up.
        showLoading();
        StickerDownloadManager downloader = StickerDownloadManager.getInstance();
        downloader.downloadSticker(item, new StickerDownloadManager.DownloadListener() {
            @Override
            public void onStart(StickerInfo info) {
                DebugLog2.logMessage("downloadStart rid = " + info.resId);
            }

            @Override
            public void onProgress(StickerInfo info, float progress) {
            }

            @Override
            public void onSuccess(StickerInfo info) {
                DebugLog2.logMessage("downloadFinished ");
                // Hidden before the completeness check, so the overlay goes away even when the
                // result lacks icon or src.
                hideLoading();
                if (info == null || info.icon == null || info.src == null) {
                    DebugLog2.logMessage("downinfo is null");
                    return;
                }

                DebugLog2.logMessage("downloadFinished rid = " + info.resId);
                // The selector isn't opened here; the sticker is stored so that a later tap finds
                // it through containsSticker and opens it.
                StickerManager.getInstance().addSticker(info);
                StickerManager.getInstance().markRecentUsed(info.resId);
                // Swaps the last entry, the local type, for one freshly built by StickerManager
                // after the add above.
                typeList.remove(typeList.size() - 1);
                typeList.add(StickerManager.getInstance().getLocalType());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(StickerInfo info) {
                DebugLog2.logMessage("downloadFailed rid = " + info.resId);
                // Only the overlay is hidden; the tapped sticker stays undownloaded until tapped
                // again.
                hideLoading();
            }
        });
    }

    @Override
    public void onRefresh() {
        // The swipe spinner is already showing; the fetch callback stops it.
        fetchRemoteConfig();
    }
}
