/*
 * Hosts the photo filter screen, where the user opens a filter group, picks a filter, adjusts its
 * intensity and returns the filtered bitmap. setupViews loads the bitmaps and groups, wires the
 * views, then replaces the groups from a bundled JSON file and again from remote config, and
 * finally opens any pending group. Selecting a filter renders a fresh copy of originalBitmap on a
 * new thread, and only the newest thread's result becomes processedBitmap. Completing hands
 * processedBitmap to handleResult on a background thread, and results reach the delegate through
 * onImageResult or onTempResult. The fragment registers as a billing listener in initViews and
 * unregisters in onDestroy.
 */
package com.velritia.collage.ui.custom.filter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.filter.view.CVFilterFolderScrollView;
import com.velritia.collage.ui.custom.filter.view.CVFilterScrollView;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.BitmapUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.CommonFilterInfo;
import jp.co.cyberagent.android.gpuimage.filter.preset.factory.BaseFilter;

import org.json.JSONObject;

/**
 * Full-featured filter photo processor fragment
 * with filter selection, intensity control, and material management.
 */
public class CustomFilterPhotoFragment extends BaseImageFragment
        implements SeekBar.OnSeekBarChangeListener, OnFilterSelectedListener,
        CVFilterFolderScrollView.FolderItemClickListener,
        FilterDetailItemView.OnFilterActionListener,
        BillingHelper.BillingListener {

    /**
     * Shared by the cancel, complete and back buttons, which onButtonClick tells apart by view id.
     */
    protected View.OnClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            onButtonClick(v);
        }
    };

    // UI Components
    private ImageView imageView;
    /**
     * Draws the filtered result over imageView, and onImageTouch hides it while the image is
     * pressed so the original shows through.
     */
    private ImageView processImageView;
    private ImageView completeButton;
    private ImageView cancelButton;
    /**
     * Shown or hidden by tapping the filter that is already selected, and hidden when position 0
     * is picked or the back button closes the panel.
     */
    private FrameLayout filterConfigView;
    private TextSeekBar intensitySeekBar;
    private CVFilterScrollView filterScrollView;
    private CVFilterFolderScrollView folderScrollView;
    /**
     * Receives every AdjustResult from onTempResult and onImageResult, and results are dropped
     * while it is null.
     */
    private FilterSelectListener delegate;
    private RelativeLayout imageWrapView;
    private FrameLayout loadingContainer;
    private AVLoadingIndicatorView loadingIndicator;
    private FilterDetailItemView filterDetailView;
    private FrameLayout backButton;
    private NativeViewMulti bannerAdView;

    /**
     * Made visible when a group's filters are loaded and hidden again by the back button.
     */
    private FrameLayout subFilterContainer;

    // State
    private ArrayList<FilterGroup> filterGroups = new ArrayList<>();
    /**
     * Filters of the group currently open, indexed by the positions that filterScrollView reports,
     * and currentIndex points into this list.
     */
    private ArrayList<FilterInfo> filterInfos = new ArrayList<>();
    private ArrayList<Bitmap> filterBitmaps = new ArrayList<>();
    /**
     * Source image that filtering never writes to, because every render and the original preset
     * start from a copy of it.
     */
    private Bitmap originalBitmap;
    /**
     * Latest rendered image, which is the bitmap returned on complete; it starts as an unfiltered
     * copy, so completing without choosing a filter returns the original.
     */
    private Bitmap processedBitmap;
    private Bitmap thumbnail;
    /**
     * Newest render thread: a finished render compares itself with this field and is discarded if
     * a later apply replaced it, and it is nulled when the original preset is chosen.
     */
    private volatile Thread filterThread;

    /**
     * Intensity in the range 0 to 1, set from the seek bar as progress divided by 100, so a
     * progress of 65 gives 0.65.
     */
    private float filterLevel = 0.8f;
    /**
     * Position in filterInfos of the selected filter, reset to 0 each time a group is loaded.
     */
    private int currentIndex = 0;
    private int currentFilterId = 0;
    /**
     * Group to open once setup finishes; restoreSelection only acts when it is above 0, and then
     * clears it.
     */
    private int pendingGroupId = 0;

    private AlphaAnimation fadeAnimation = null;

    /**
     * Marks the fragment to save its result to a temporary file before it is returned.
     */
    public static CustomFilterPhotoFragment newInstance() {
        CustomFilterPhotoFragment fragment = new CustomFilterPhotoFragment();
        fragment.setSaveToTemp(true);
        return fragment;
    }

    public static int getLayoutId() {
        return R.layout.fragment_layout_custom_filter;
    }

    private void doNothing() {
        // No operation
    }

    private void showSubFilterContainer() {
        subFilterContainer.setVisibility(View.VISIBLE);
    }

    private void setSeekProgress(int progress) {
        intensitySeekBar.setProgress(progress);
    }

    /**
     * Either argument may be null, but not both; when a render filter is given,
     * processFilterInBackground uses it instead of the preset.
     */
    private void applyFilter(final CommonFilterInfo commonFilterInfo, final BaseFilter renderFilter) {
        if (commonFilterInfo == null && renderFilter == null) {
            return;
        }
        try {
            // When e is set, the original is shown directly without starting a thread.
            // processedBitmap is reset to a copy of the original here.
            if (commonFilterInfo != null && commonFilterInfo.isOrigin) {
                filterThread = null;
                processedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                processImageView.setImageBitmap(originalBitmap);
                return;
            }
            // The loading overlay stays up until the posted onProcessEnded runs after the worker
            // finishes.
            showLoading();
            // Each apply starts its own thread. Only the newest thread's result is written to
            // processedBitmap and shown, on the UI thread through postTask.
            Thread thread = new Thread(() -> {
                processFilterInBackground(renderFilter, commonFilterInfo);
            });
            // Assigned before start so that even a render finishing at once still matches
            // filterThread in its posted check.
            filterThread = thread;
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the selected position again only shows or hides the config panel, without a new
     * render. Position 0 hides the panel. Any other position moves the seek bar to the filter's
     * stored level, for example 0.8 becomes a progress of 80.
     */
    private void onFilterSelected2(FilterInfo filterInfo, int position) {
        if (filterInfo == null) {
            return;
        }

        if (currentIndex == position) {
            // Toggle config panel
            toggleFilterConfig();
            return;
        }

        // Update selection
        currentIndex = position;
        currentFilterId = filterInfo.getFilterId();
        filterLevel = filterInfo.getFilterLevel();

        // Hide config for the first filter (index 0)
        if (position == 0) {
            filterConfigView.setVisibility(View.INVISIBLE);
        } else {
            setSeekProgress((int) (filterLevel * 100f));
        }

        // Apply filter effect
        FilterInfo currentSelectedInfo = filterInfos.get(position);
        Analytics.logEvent("Filter_Use_Event", "resid", String.valueOf(currentSelectedInfo.getFilterId()));
        applyFilter(currentSelectedInfo.getCommonFilterInfo(),
                currentSelectedInfo.getGlitchProgram(filterLevel));
    }

    /**
     * Any read or parse exception is swallowed, which leaves the groups loaded from FilterManager
     * in loadInitialData.
     */
    private void loadFilterConfig() {
        try {
            String jsonContent = AssetUtils.readAssetText(
                    getContext(), "json_filters_config.json");
            if (!TextUtils.isEmpty(jsonContent)) {
                parseFilterConfig(jsonContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeFilterPanel() {
        hideSubFilterContainer();
        filterConfigView.setVisibility(View.INVISIBLE);
    }

    /**
     * filterInfos is cleared even when the group id is unknown, so the sub-filter panel then opens
     * with no filters. Resetting currentIndex to 0 means a tap on position 0 only toggles the
     * config panel, and any other position renders.
     */
    private void loadGroupFilters(int groupId) {
        FilterGroup group = FilterManager.getInstance().findGroupById(groupId);
        filterInfos.clear();
        if (group != null) {
            filterScrollView.setTextbgColor(group.hexColor);
            filterInfos.addAll(group.filterInfos);
            filterScrollView.setFilterData(filterInfos);
            filterScrollView.setFilterThumbData(thumbnail);
        }
        currentIndex = 0;
        showSubFilterContainer();
    }

    private void hideFilterDetail() {
        filterDetailView.setVisibility(View.INVISIBLE);
    }

    private void hideLoading() {
        loadingIndicator.hide();
        loadingContainer.setVisibility(View.INVISIBLE);
    }

    private void hideSubFilterContainer() {
        subFilterContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * When ads are enabled, the banner is only revealed after the first ad is shown; when they are
     * disabled, it is removed from layout.
     */
    private void initBannerAd() {
        bannerAdView = (NativeViewMulti) findView(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked", "in", "Filter");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow", "in", "Filter");
                    showBannerAd();
                }
            });
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    private void initFilterDetailView() {
        filterDetailView = (FilterDetailItemView) findView(R.id.filter_detail_view);
        filterDetailView.setListener(this);
        hideFilterDetail();
    }

    private void initFolderScrollView() {
        folderScrollView = (CVFilterFolderScrollView) findView(R.id.filter_group_scroll_view);
        folderScrollView.setItemClickListener(this);
    }

    private void initFilterScrollView() {
        filterScrollView = (CVFilterScrollView) findView(R.id.filter_scroll_view);
        filterScrollView.setListener(this);
        hideSubFilterContainer();
    }

    /**
     * The getters look up their views once and attach the shared listeners, so later calls return
     * the cached views.
     */
    private void initViews() {
        getImageWrapView();
        getCancelButton();
        getCompleteButton();
        imageView = (ImageView) findView(R.id.iv_image);
        if (imageView != null && loadBitmap() != null) {
            imageView.setImageBitmap(loadBitmap());
        }
        processImageView = (ImageView) findView(R.id.iv_process_image);
        filterConfigView = (FrameLayout) findView(R.id.filter_config_view);
        filterConfigView.setVisibility(View.INVISIBLE);
        getIntensitySeekBar();
        loadingContainer = (FrameLayout) findView(R.id.ly_loading_container);
        loadingContainer.setVisibility(View.INVISIBLE);
        loadingIndicator = (AVLoadingIndicatorView) findView(R.id.avi_loading);
        backButton = (FrameLayout) findView(R.id.btn_filter_back);
        backButton.setOnClickListener(clickListener);
        subFilterContainer = (FrameLayout) findView(R.id.sub_filter_container);
        initBannerAd();
        // Paired with removeListener in onDestroy.
        BillingHelper.getInstance().addListener(this);
    }

    private void notifyDelegateResult(AdjustResult result) {
        if (delegate != null) {
            delegate.onFilterSelected(this, result);
        }
    }

    /**
     * Runs on the UI thread from processFilterInBackground, only for the newest render.
     */
    private void showProcessedImage() {
        processImageView.setImageBitmap(processedBitmap);
        hideLoading();
    }

    private void onProcessEnded() {
        hideLoading();
    }

    /**
     * Runs on the worker thread and always filters a fresh mutable copy of originalBitmap. A
     * render filter is applied at strength 1.0 because its intensity was already built in by
     * getGlitchProgram, while a preset is applied with filterLevel. The result is posted to the UI
     * thread and kept only if this thread is still filterThread. The finally block posts
     * onProcessEnded whether the render succeeded or threw.
     */
    private void processFilterInBackground(BaseFilter renderFilter, CommonFilterInfo commonFilterInfo) {
        try {
            Bitmap bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap result;
            if (renderFilter != null) {
                result = FilterUtils.applyFilter(
                        getContext(), bitmap, renderFilter, 1.0f);
            } else {
                result = FilterUtils.applyPreset(
                        getContext(), bitmap, commonFilterInfo, filterLevel);
            }
            Thread current = Thread.currentThread();
            postTask(() -> {
                if (current == filterThread) {
                    processedBitmap = result;
                    showProcessedImage();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            postTask(() -> onProcessEnded());
        }
    }

    /**
     * Pressing hides the filtered overlay to reveal the original beneath it, and releasing shows
     * it again. Returning true keeps the touch stream, so the ACTION_UP arrives.
     */
    private boolean onImageTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                processImageView.setVisibility(View.INVISIBLE);
                break;
            case MotionEvent.ACTION_UP:
                processImageView.setVisibility(View.VISIBLE);
                break;
        }
        return true;
    }

    private void finishWithResult() {
        returnProcessedResult();
    }

    private void preloadGlitchPreviews() {
        String[] glitchNames = {"glitchnew"};
        int[] groupIds = {109};
        for (int i = 0; i < glitchNames.length; i++) {
            FilterGroup group = FilterManager.getInstance().findGroupById(groupIds[i]);
            Bitmap sampleBitmap = BitmapUtils.loadAssetBitmap(String.format("%s.png", glitchNames[i]));
            for (int j = 1; j < group.filterInfos.size(); j++) {
                FilterInfo info = group.filterInfos.get(j);
                float level = 0.45f;
                if (j == 1) {
                    level = 0.5f;
                } else if (j == 3) {
                    level = 0.3f;
                } else if (j == 4 || j == 5) {
                    level = 0.45f;
                } else if (j == 7) {
                    level = 0.89f;
                } else if (j == 6) {
                    level = 0.79f;
                } else if (j == 10) {
                    level = 0.9f;
                } else {
                    level = 1.0f;
                }
                processedBitmap = FilterUtils.applyFilter(
                        getContext(), sampleBitmap, info.getGlitchProgram(level), 1.0f);
            }
        }
    }

    /**
     * Must run before the views are set up, since loadGroupFilters hands thumbnail to the filter
     * list and rendering copies originalBitmap. The thumbnail is a 150 by 150 centre crop of the
     * source.
     */
    private void loadInitialData() {
        if (FilterManager.getInstance().getGroups() != null) {
            filterGroups.addAll(FilterManager.getInstance().getGroups());
        }
        // Without any groups, filterInfos starts empty, and onStopTrackingTouch's bounds check
        // then skips rendering.
        if (filterGroups.size() > 0) {
            filterInfos.addAll(filterGroups.get(0).filterInfos);
        }
        originalBitmap = loadBitmap();
        processedBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        thumbnail = BitmapUtils.centerCrop(
                originalBitmap, 150, 150);
    }

    /**
     * Invalid JSON leaves jsonObject null, and a null parse result keeps the current groups, so
     * the list is only replaced by a successful parse. folderScrollView must already be
     * initialised, which setupViews ensures by calling initFolderScrollView first.
     */
    private void parseFilterConfig(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (jsonObject != null) {
            ArrayList<FilterGroup> parsedGroups = FilterGroupParser.parseFilterGroups(jsonObject);
            if (parsedGroups != null) {
                filterGroups.clear();
                filterGroups.addAll(parsedGroups);
                folderScrollView.setGroupInfos(filterGroups);
            }
        }
    }

    /**
     * A successful remote fetch replaces the groups taken from the bundled file, while a failed
     * one leaves them in place.
     */
    private void fetchRemoteFilterConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_filters_config_new",
                remoteConfigResult -> {
                    if (remoteConfigResult.success) {
                        parseFilterConfig(remoteConfigResult.value);
                    }
                    return null;
                });
    }

    /**
     * Returns early when the banner is already visible, so the slide animation does not replay; a
     * banner that has not loaded is kept out of the layout.
     */
    private void showBannerAd() {
        if (bannerAdView.hasLoaded()) {
            if (bannerAdView.getVisibility() == View.VISIBLE) {
                // Already visible
                return;
            }
            bannerAdView.setVisibility(View.VISIBLE);
            if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                ViewAnimUtils.slideHorizontal(
                        bannerAdView, 0);
            }
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    private void toggleFilterConfig() {
        if (filterConfigView.getVisibility() == View.VISIBLE) {
            filterConfigView.setVisibility(View.INVISIBLE);
        } else {
            filterConfigView.setVisibility(View.VISIBLE);
        }
    }

    private void showFilterDetail(FilterGroup groupInfo) {
        filterDetailView.setVisibility(View.VISIBLE);
        filterDetailView.setGroupInfo(groupInfo);
    }

    /**
     * The 300 ms delay posts the work to run after setup completes. The group opens only if
     * FilterManager has it, and its second filter is selected at position 1. Because
     * loadGroupFilters resets currentIndex to 0, position 1 renders a preview instead of toggling
     * the panel. pendingGroupId is cleared either way.
     */
    private void restoreSelection() {
        if (pendingGroupId > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (FilterManager.getInstance().hasGroup(pendingGroupId)) {
                        folderScrollView.scrollToGroup(pendingGroupId);
                        loadGroupFilters(pendingGroupId);
                        FilterGroup group = FilterManager.getInstance()
                                .findGroupById(pendingGroupId);
                        FilterInfo info = group.getSecondFilterInfo();
                        filterScrollView.setSelectInfoId(info.getFilterId());
                        onFilterSelected2(info, 1);
                    }
                    pendingGroupId = 0;
                }
            }, 300);
        }
    }

    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
        loadingIndicator.show();
    }

    /**
     * Only a successful remove_ad purchase acts: it broadcasts the event, stores VIP type 1,
     * refreshes the group list and hides the banner.
     */
    @Override
    public void onPurchaseResult(boolean success, String productId, String msg) {
        if (success && "remove_ad".equalsIgnoreCase(productId)) {
            RxBus.getInstance().post(new AppEvent(
                    "APP_EVENT_PURCHASE_REMOVE_AD"));
            PreferenceHelper.setVipType(getContext(), 1);
            folderScrollView.refresh();
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on the background thread started by onCompleteClicked and passes the current
     * processedBitmap to the base class through handleResult.
     */
    protected void returnProcessedResult() {
        AdjustResult result = new AdjustResult();
        result.bitmap = processedBitmap;
        handleResult(result);
    }

    protected void onButtonClick(View v) {
        if (v.getId() == getCancelButton().getId()) {
            onCancelClicked();
        } else if (v.getId() == getCompleteButton().getId()) {
            onCompleteClicked();
        } else if (v.getId() == backButton.getId()) {
            closeFilterPanel();
        }
    }

    /**
     * Looks up the button on the first call only and attaches the shared click listener once.
     */
    protected ImageView getCancelButton() {
        if (cancelButton == null) {
            cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(clickListener);
            }
        }
        return cancelButton;
    }

    /**
     * A group FilterManager already has opens its filter list; any other group shows the detail
     * view, whose download and purchase actions come back through onDownloadResult and
     * onProRequested.
     */
    @Override
    public void onGroupClick(FilterGroup filterGroup) {
        if (filterGroup == null) {
            return;
        }
        if (FilterManager.getInstance().hasGroup(filterGroup.groupId)) {
            DebugLog2.logMessage("open folder");
            loadGroupFilters(filterGroup.groupId);
        } else {
            showFilterDetail(filterGroup);
        }
    }

    public ImageView getCompleteButton() {
        if (completeButton == null) {
            completeButton = (ImageView) findView(R.id.lsq_completeButton);
            if (completeButton != null) {
                completeButton.setOnClickListener(clickListener);
            }
        }
        return completeButton;
    }

    @SuppressLint("ClickableViewAccessibility")
    public RelativeLayout getImageWrapView() {
        if (imageWrapView == null) {
            imageWrapView = (RelativeLayout) findView(R.id.lsq_imageWrapView);
            imageWrapView.setOnTouchListener((view, event) -> onImageTouch(view, event));
        }
        return imageWrapView;
    }

    /**
     * The delegate is reached through postTask rather than directly on the thread that delivered
     * the result.
     */
    @Override
    protected void onImageResult(AdjustResult result) {
        postTask(() -> notifyDelegateResult(result));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    /**
     * Max 100 matches the divide-by-100 conversion in onStopTrackingTouch, so the full range maps
     * to levels 0 to 1.
     */
    public TextSeekBar getIntensitySeekBar() {
        if (intensitySeekBar == null) {
            intensitySeekBar = (TextSeekBar) findView(R.id.filter_seek_bar);
            intensitySeekBar.setProgress(100);
            intensitySeekBar.setMax(100);
            intensitySeekBar.setOnSeekBarChangeListener(this);
        }
        return intensitySeekBar;
    }

    protected void onCancelClicked() {
        close();
    }

    /**
     * Runs finishWithResult off the UI thread, and the result later returns through onImageResult.
     */
    protected void onCompleteClicked() {
        new Thread(() -> finishWithResult()).start();
    }

    // ==================== Delegate Callbacks ====================

    @Override
    public void onDownloadResult(boolean success, int groupId) {
        if (success) {
            hideFilterDetail();
            if (folderScrollView != null) {
                folderScrollView.refresh();
            }
            loadGroupFilters(groupId);
        }
    }

    @Override
    public void onClose() {
        hideFilterDetail();
    }

    @Override
    protected void onTempResult(AdjustResult result) {
        if (delegate != null) {
            delegate.onFilterSelected(this, result);
        }
    }

    @Override
    public void onFilterClick(int groupId, boolean cached) {
    }

    @Override
    public void onFilterUsed(int groupId) {
        hideFilterDetail();
    }

    @Override
    public void onFilterSelected(FilterInfo filterInfo, int position) {
        onFilterSelected2(filterInfo, position);
    }

    /**
     * The chosen group comes back through onActivityResult, which only acts on request code 1003.
     */
    @Override
    public void onMoreClick() {
        CustomFilterMaterialActivity.startForResult(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the group list is refreshed, and if a GroupId extra is present, that group
        // is scrolled to and opened; the default of 100 is never used, because hasExtra is checked
        // first.
        if (requestCode == 1003
                && resultCode == Activity.RESULT_OK) {
            folderScrollView.refresh();
            if (data.hasExtra("GroupId")) {
                int groupId = data.getIntExtra("GroupId", 100);
                folderScrollView.scrollToGroup(groupId);
                loadGroupFilters(groupId);
            }
        }
    }

    @Override
    public void onInitResult(boolean success, String msg) {
    }

    @Override
    public void onQueryResult(boolean success, ArrayList<String> products, String msg) {
    }

    /**
     * The purchase outcome arrives in onPurchaseResult; a failed cast of the context or a billing
     * error is caught and only logged.
     */
    @Override
    public void onProRequested() {
        try {
            Analytics.logEvent("Buy_Event", "in", "FilterDetail");
            BillingHelper.getInstance().buyProduct((BaseActivity) getContext(), "remove_ad");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConsumeResult(boolean success, String productId, String msg) {
    }

    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> list, String msg) {
    }

    /**
     * The layout id must be set before super.onCreateView inflates it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setLayoutId(getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        DebugLog2.logMessage("onStartTrackingTouch getProgress = " + seekBar.getProgress());
    }

    /**
     * Filters are re-rendered only when the drag ends, not on every progress change. A progress of
     * 40 gives 0.4 and re-applies the selected filter at that level. The bounds check skips
     * rendering when filterInfos is empty.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        DebugLog2.logMessage("onProgressChanged getProgress = " + seekBar.getProgress() + "");
        filterLevel = seekBar.getProgress() / 100f;
        if (currentIndex < filterInfos.size()) {
            FilterInfo info = filterInfos.get(currentIndex);
            applyFilter(info.getCommonFilterInfo(), info.getGlitchProgram(filterLevel));
        }
    }

    public void setDelegate(FilterSelectListener delegate) {
        this.delegate = delegate;
    }

    public void setPendingGroupId(int groupId) {
        pendingGroupId = groupId;
    }

    /**
     * Cancels any fade still running, fades the view from opaque to transparent, and at the end
     * restores alpha 1 and makes it invisible so it appears fully opaque when shown again. A
     * negative duration is ignored, but zero is allowed.
     */
    public void fadeOut(View target, int durationMs) {
        if (target == null || durationMs < 0) {
            return;
        }
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
        fadeAnimation = new AlphaAnimation(1, 0);
        fadeAnimation.setDuration(durationMs);
        fadeAnimation.setFillAfter(false);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setAlpha(1);
                target.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(fadeAnimation);
    }

    /**
     * Order matters: data loads before views so thumbnails and bitmaps exist, the folder view is
     * initialised before config parsing writes groups into it, and restoreSelection runs last.
     */
    @Override
    protected void setupViews(ViewGroup rootView) {
        DebugLog2.logMessage("CustomFilterPhotoFragment loadView");
        loadInitialData();
        initViews();
        initFolderScrollView();
        initFilterScrollView();
        initFilterDetailView();
        loadFilterConfig();
        fetchRemoteFilterConfig();
        restoreSelection();
    }
}
