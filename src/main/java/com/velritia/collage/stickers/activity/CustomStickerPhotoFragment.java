/*
 * Lets the user place stickers over a loaded photo and exports the composite. setupViews loads the
 * source bitmap, builds the views, sizes the image container to fit the screen, then fills the
 * sticker categories from a bundled asset and afterwards from remote config. Sticker picks from
 * the page scroll view, the library activity or a pending id all route through selectSticker,
 * which adds a cached sticker to the compose view or downloads it first. Completing renders the
 * photo plus stickers at full resolution on a background thread and passes the result to the base
 * class, whose result callbacks forward to the delegate.
 */
package com.velritia.collage.stickers.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.jetbrains.annotations.NotNull;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.download.StickerParser;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.view.StickerComposeView;
import com.velritia.collage.stickers.view.StickerPageScrollView;
import com.velritia.collage.stickers.view.StickerScrollDelegate;
import com.velritia.collage.stickers.view.StickerSectionAdapter;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collagemaker.R;
import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as delegate for the sticker page scroll view, as the sticker click target and as a billing
 * listener registered in initViews and removed in onDestroy.
 */
public class CustomStickerPhotoFragment extends BaseImageFragment
        implements StickerScrollDelegate, StickerSectionAdapter.OnStickerClickListener, BillingHelper.BillingListener {

    private FrameLayout imageContainer;
    private StickerComposeView stickerComposeView;
    private StickerPageScrollView stickerPageScrollView;
    private NativeViewMulti bannerAdView;
    private ImageView closeButton;
    private FrameLayout stickerBar;
    private AVLoadingIndicatorView loadingIndicator;
    private ImageView previewImage;
    private ImageView cancelButton;
    private ImageView completeButton;
    /**
     * Holds the downloaded category at index 0 when one exists, followed by the parsed config
     * categories; rebuilt on each successful parse.
     */
    private ArrayList<StickerCategoryInfo> categoryList = new ArrayList<>();
    /**
     * Shared with the download path, which prepends each newly downloaded sticker to its items.
     */
    private StickerCategoryInfo selectedCategory = null;
    private Bitmap sourceBitmap;
    /**
     * Starts as a mutable ARGB_8888 copy of the source and is replaced by the composite on save.
     */
    private Bitmap resultBitmap;
    private FilterSelectListener delegate;
    /**
     * Intentionally empty listener; sticker changes need no reaction here.
     */
    private StickerComposeView.StickerViewActionListener stickerViewActionListener = new StickerComposeView.StickerViewActionListener() {

        @Override
        public void onStickerChanged(StickerInfo selectedInfo) {
        }
    };
    /**
     * Zero means nothing is pending; both this and pendingListId must be positive for a pending
     * selection to apply.
     */
    private int pendingRid = 0;
    private int pendingListId = 0;
    private boolean stickerBarExpanded = false;
    /**
     * Ratio of source pixel width to displayed width, computed in layoutImage; a 3000 px wide
     * photo shown 1080 px wide gives about 2.78, which maps on-screen sticker positions back to
     * full resolution.
     */
    private float scale = 1;
    private float imageAspectRatio = 1;
    private float containerRatio = 1;
    /**
     * Captured once on the first layoutImage call so that later relayouts start from the XML
     * margins instead of accumulating previous centering offsets.
     */
    private int[] baseMargins;

    public static CustomStickerPhotoFragment newInstance() {
        CustomStickerPhotoFragment frag = new CustomStickerPhotoFragment();
        frag.setSaveToTemp(true);
        return frag;
    }

    public static int getLayoutId() {
        return R.layout.fragment_custom_sticker;
    }

    /**
     * Must run before initViews, because layoutImage reads the source bitmap's dimensions.
     */
    private void initBitmaps() {
        sourceBitmap = loadBitmap();
        resultBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        selectedCategory = StickerManager.getInstance().getDownloadedCategory();
    }

    /**
     * Returns early when already collapsed so the 136dp margin shift is never applied twice;
     * expandStickerBar applies the opposite shift, so the two must stay paired through the flag.
     */
    private void collapseStickerBar() {
        if (!stickerBarExpanded) {
            return;
        }
        stickerBarExpanded = false;
        stickerPageScrollView.setArrowRotated(false);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickerBar.getLayoutParams();
        ViewAnimUtils.translateBottomMargin(stickerBar, params, -DensityUtil.dp2px(136));
    }

    private void expandStickerBar() {
        if (stickerBarExpanded) {
            return;
        }
        stickerBarExpanded = true;
        stickerPageScrollView.setArrowRotated(true);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickerBar.getLayoutParams();
        ViewAnimUtils.translateBottomMargin(stickerBar, params, DensityUtil.dp2px(136));
    }

    /**
     * An empty string leaves the list untouched; a null parse result keeps the old list but still
     * pushes it to the view, and parse failures are swallowed.
     */
    private void applyCategoryConfig(String jsonText) {
        if (TextUtils.isEmpty(jsonText)) {
            return;
        }
        try {
            ArrayList<StickerCategoryInfo> items = StickerParser.parseCategories(jsonText);
            if (items != null) {
                categoryList.clear();
                if (selectedCategory != null) {
                    categoryList.add(selectedCategory);
                }
                categoryList.addAll(items);
            }
            stickerPageScrollView.setCategoryListInfo(categoryList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs usage, then downloads stickers not yet in StickerManager (the download adds them on
     * success) or adds the manager's stored instance for that id rather than the passed object.
     */
    private void selectSticker(StickerInfo stickerInfo) {
        if (stickerInfo == null) {
            return;
        }
        try {
            Analytics.logEvent("Sticker_Use", "stickerId", String.valueOf(stickerInfo.resId));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!StickerManager.getInstance().containsSticker(stickerInfo.resId)) {
            downloadSticker(stickerInfo);
        } else {
            StickerInfo sticker = StickerManager.getInstance().findStickerById(stickerInfo.resId);
            if (stickerComposeView != null) {
                stickerComposeView.addSticker(sticker, true);
            }
        }
    }

    /**
     * Called from the remote config callback; clears the pending ids in every case so a later
     * config arrival cannot reapply them.
     */
    private void applyPendingSelection() {
        if (pendingRid > 0 && pendingListId > 0) {
            StickerInfo stickerInfo = StickerManager.getInstance().findStickerById(pendingRid);
            if (stickerInfo != null) {
                stickerPageScrollView.setSelectedListId(pendingListId);
            }
        }
        pendingRid = 0;
        pendingListId = 0;
    }

    /**
     * Does not clear the pending ids; applyPendingSelection does that after remote config returns.
     * The post defers selectSticker to the UI message queue so it runs after setup has finished.
     */
    private void selectPendingSticker() {
        if (pendingRid > 0 && pendingListId > 0) {
            final StickerInfo stickerInfo = StickerManager.getInstance().findStickerById(pendingRid);
            if (stickerInfo != null) {
                stickerPageScrollView.setSelectedListId(pendingListId);
                stickerComposeView.post(new Runnable() {
                    @Override
                    public void run() {
                        selectSticker(stickerInfo);
                    }
                });
            }
        }
    }

    /**
     * Asset config gives the scroll view categories immediately; remote config may replace them
     * later via applyCategoryConfig.
     */
    private void loadLocalConfig() {
        try {
            String json = AssetUtils.readAssetText(getContext(), "json_home_sticker_config.json");
            applyCategoryConfig(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: the pending sticker is selected first, and the callback then re-selects its
     * list once categories may have changed and clears the pending ids.
     */
    private void loadRemoteConfig() {
        selectPendingSticker();
        RemoteConfigManager.getInstance().fetchConfig("home_sticker_config", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult result) throws Exception {
                if (result.success) {
                    applyCategoryConfig(result.value);
                }
                applyPendingSelection();
                return null;
            }
        });
    }

    private void startForResultStub() {
        StickerLibActivity.startForResult(this);
    }

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
    }

    private void hideLoading() {
        loadingIndicator.setVisibility(View.INVISIBLE);
        loadingIndicator.hide();
    }

    /**
     * Shows the spinner before starting; onSuccess and onError both hide it, including the early
     * return for incomplete info.
     */
    private void downloadSticker(StickerInfo stickerInfo) {
        if (stickerInfo == null) {
            DebugLog2.logMessage("info selected is null");
            return;
        }
        showLoading();
        StickerDownloadManager.getInstance().downloadSticker(stickerInfo, new StickerDownloadManager.DownloadListener() {
            @Override
            public void onStart(StickerInfo stickerInfo) {
                DebugLog2.logMessage("downloadStart rid = " + stickerInfo.resId);
            }

            @Override
            public void onProgress(StickerInfo stickerInfo, float progress) {
            }

            @Override
            public void onSuccess(StickerInfo info) {
                DebugLog2.logMessage("downloadFinished ");
                // A result lacking icon or src is not added anywhere, so the sticker stays
                // uncached and a later selection downloads again.
                if (info == null || info.icon == null || info.src == null) {
                    DebugLog2.logMessage("downinfo is null");
                    hideLoading();
                    return;
                }
                DebugLog2.logMessage("downloadFinished rid = " + info.resId);
                StickerManager.getInstance().addSticker(info);
                // Also marked recent, then prepended to the downloaded category so it appears
                // first after refreshStickerPages.
                StickerManager.getInstance().markRecentUsed(info.resId);
                // Prepends the sticker so it appears first in the downloaded category after
                // refreshStickerPages.
                if (selectedCategory != null && selectedCategory.items != null) {
                    selectedCategory.items.add(0, info);
                }

                if (stickerComposeView != null) {
                    stickerComposeView.addSticker(info, true);
                }
                hideLoading();
                stickerPageScrollView.refreshStickerPages();
            }

            @Override
            public void onError(StickerInfo info) {
                DebugLog2.logMessage("downloadFailed rid = " + info.resId);
                hideLoading();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setLayoutId(getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews(ViewGroup root) {
        initBitmaps();
        initViews();
        loadRemoteConfig();
    }

    /**
     * The banner view is looked up before layoutImage because layoutImage queries whether an ad
     * has loaded; the scroll view must exist before loadLocalConfig pushes categories to it.
     */
    private void initViews() {
        imageContainer = (FrameLayout) findView(R.id.image_container);
        loadingIndicator = (AVLoadingIndicatorView) findView(R.id.avi_loading);
        closeButton = (ImageView) findView(R.id.btn_close);
        closeButton.setOnClickListener(clickListener);
        stickerBar = (FrameLayout) findView(R.id.lsq_sticker_bar);
        initBannerAd();
        getCancelButton();
        getCompleteButton();
        layoutImage();
        initStickerPageScrollView();

        loadLocalConfig();
        BillingHelper.getInstance().addListener(this);
    }

    /**
     * With ads disabled the banner is hidden and no callback is set, so layoutImage keeps
     * reserving no banner height.
     */
    private void initBannerAd() {
        bannerAdView = (NativeViewMulti) findView(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked", "in", "Sticker");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow", "in", "Sticker");
                    // Re-running layout after the first ad shows shrinks the image to leave 60dp
                    // for the banner.
                    layoutImage();
                    updateBannerAd();
                }
            });
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    private void initStickerPageScrollView() {
        stickerPageScrollView = (StickerPageScrollView) findView(R.id.sticker_page_scroll_view);
        stickerPageScrollView.setDelegate(this);
        stickerPageScrollView.showMoreButton();
    }

    /**
     * Only reveals and animates the banner on the transition from not visible, so repeated calls
     * do not replay the slide.
     */
    private void updateBannerAd() {
        if (bannerAdView.hasLoaded()) {
            if (bannerAdView.getVisibility() != View.VISIBLE) {
                bannerAdView.setVisibility(View.VISIBLE);
                if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                    ViewAnimUtils.slideHorizontal(bannerAdView, 0);
                }
            }
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Fits the image into the screen minus margins, the 88dp toolbar and the banner, preserving
     * aspect ratio. Example at 3 px per dp on 1080x1920 with zero margins: container 1080x1656
     * (ratio 0.652); a 3000x2000 photo (ratio 1.5) is wider, so it gets 1080x720, scale 2.78, and
     * 468 px added to top and bottom margins.
     */
    private void layoutImage() {

        boolean hasAd = bannerAdView.hasLoaded();
        int bannerHeight = (hasAd ? 60 : 0);

        // Assumes a non-zero source height.
        imageAspectRatio = (float) sourceBitmap.getWidth() / sourceBitmap.getHeight();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        if (baseMargins == null) {
            baseMargins = new int[]{lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin};
        }
        // Resetting to the captured base margins makes this method safe to call repeatedly.
        lp.leftMargin = baseMargins[0];
        lp.topMargin = baseMargins[1];
        lp.rightMargin = baseMargins[2];
        lp.bottomMargin = baseMargins[3];

        float containerWidth = DensityUtil.getScreenWidth(getContext()) - (lp.leftMargin + lp.rightMargin);
        // 88dp for the tool bar, plus the banner height when an ad is shown
        int toolHeight = 88;
        float containerHeight = (float) DensityUtil.getScreenHeight(getContext()) - (lp.topMargin + lp.bottomMargin) - DensityUtil.dp2px(getContext(), toolHeight + bannerHeight);

        containerRatio = containerWidth / containerHeight;

        float newWidth;
        float newHeight;

        // A wider image fills the container width; otherwise it fills the height.
        if (imageAspectRatio > containerRatio) {
            newWidth = containerWidth;
            newHeight = containerWidth / imageAspectRatio;

        } else {
            newHeight = containerHeight;
            newWidth = containerHeight * imageAspectRatio;
        }

        scale = sourceBitmap.getWidth() / newWidth;

        lp.width = (int) newWidth;
        lp.height = (int) newHeight;
        // Centers the fitted image by splitting the leftover space equally between opposite
        // margins.
        lp.topMargin += (containerHeight - newHeight) / 2;
        lp.leftMargin += (containerWidth - newWidth) / 2;
        lp.bottomMargin += (containerHeight - newHeight) / 2;
        lp.rightMargin += (containerWidth - newWidth) / 2;

        imageContainer.setLayoutParams(lp);

        // The preview and compose views are created on the first call and only resized afterwards,
        // so the compose view keeps its placed stickers across relayouts.
        if (previewImage == null) {
            FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(lp.width, lp.height);
            previewParams.gravity = Gravity.CENTER;

            previewImage = new ImageView(getContext());
            imageContainer.addView(previewImage, previewParams);
            previewImage.setImageBitmap(sourceBitmap);
        } else {
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) previewImage.getLayoutParams();
            lp2.width = lp.width;
            lp2.height = lp.height;
            previewImage.requestLayout();
        }

        if (stickerComposeView == null) {
            FrameLayout.LayoutParams composeParams = new FrameLayout.LayoutParams(lp.width, lp.height);
            composeParams.gravity = Gravity.CENTER;

            stickerComposeView = new StickerComposeView(getContext());
            stickerComposeView.setStickerViewActionLisener(stickerViewActionListener);
            imageContainer.addView(stickerComposeView, composeParams);
        } else {
            FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) stickerComposeView.getLayoutParams();
            lp2.width = lp.width;
            lp2.height = lp.height;
            stickerComposeView.requestLayout();
        }
    }

    /**
     * Returns null if the bitmap cannot be allocated or if drawing the stickers throws. Both
     * cases are recorded to Crashlytics.
     */
    private Bitmap createResultBitmap(int width, int heigth) {
        // Draws the source unscaled at the origin, then the stickers scaled by scale, so they land
        // where they appeared on screen but in full-resolution pixels.
        Bitmap bitmap = null;
        DebugLog2.logMessage(":scale " + scale);
        try {
            bitmap = Bitmap.createBitmap(width, heigth, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4);
            canvas.drawBitmap(sourceBitmap, 0, 0, paint);
            stickerComposeView.drawStickers(canvas, scale, paint);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            bitmap = null;
        } catch (OutOfMemoryError e){
            FirebaseCrashlytics.getInstance().recordException(e);
            bitmap = null;
        }
        return bitmap;
    }

    private void notifyFilterSelected(AdjustResult result) {
        if (delegate != null) {
            delegate.onFilterSelected(CustomStickerPhotoFragment.this, result);
        }
    }

    protected ImageView getCancelButton() {
        if (cancelButton == null) {
            cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
            if (cancelButton != null) {
                cancelButton.setOnClickListener(clickListener);
            }
        }
        return cancelButton;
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

    protected void onCancelClicked() {
        close();
    }

    /**
     * Rendering a full-size bitmap runs off the UI thread.
     */
    protected void onCompleteClicked() {
        //保存结果图片
        new Thread(this::saveResultBitmap).start();
    }

    /**
     * On render failure it returns without delivering any result, leaving resultBitmap unchanged.
     */
    protected void saveResultBitmap() {
        AdjustResult result = new AdjustResult();
        Bitmap bitmap = createResultBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight());
        if (bitmap == null) {
            return;
        }
        resultBitmap = bitmap;
        result.bitmap = resultBitmap;
        handleResult(result);
    }

    @Override
    protected void onImageResult(AdjustResult adjustResult) {
        DebugLog2.logMessage("CustomStickerPhotoFragment asyncNotifyProcessing");
        postTask(() -> notifyFilterSelected(adjustResult));
    }

    @Override
    protected void onTempResult(AdjustResult result) {
        DebugLog2.logMessage("CustomStickerPhotoFragment notifyProcessing");
        if (delegate != null) {
            delegate.onFilterSelected(CustomStickerPhotoFragment.this, result);
        }
    }

    @Override
    public void onDataLoaded() {
        if (!stickerBarExpanded) {
            expandStickerBar();
        } else {
            collapseStickerBar();
        }
    }

    @Override
    public void onCategorySelected(StickerCategoryInfo stickerCategoryInfo) {
        collapseStickerBar();
    }

    @Override
    public void onDismissed() {
        startForResultStub();
    }

    @Override
    public void onStickerSelected(StickerInfo info) {
        selectSticker(info);
    }

    /**
     * Dispatches by view id for the cancel, complete and close buttons that share clickListener.
     */
    protected void onClick2(View v) {
        if (v.getId() == getCancelButton().getId()) {
            onCancelClicked();
        } else if (v.getId() == getCompleteButton().getId()) {
            onCompleteClicked();
        } else if (v.getId() == closeButton.getId()) {
            if (stickerBarExpanded) {
                collapseStickerBar();
            } else {
                expandStickerBar();
            }
        }
    }

    /**
     * Debounced so rapid taps do not start several saves or toggle the bar repeatedly.
     */
    protected View.OnClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            onClick2(v);
        }
    };

    public void setDelegate(FilterSelectListener listener) {
        delegate = listener;
    }

    @Override
    public void onStickerClicked(StickerInfo stickerInfo) {
        DebugLog2.logMessage("select sticker info :" + stickerInfo.resId);
        selectSticker(stickerInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog2.logMessage("onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        if (resultCode == Activity.RESULT_OK && requestCode == 1001 && data != null) {
            int categoryListId = data.getIntExtra("group_key", 0);
            int rid = data.getIntExtra("rid_key", 0);
            stickerPageScrollView.setSelectedListId(categoryListId);
            stickerPageScrollView.refreshCategoryItems();

            StickerInfo sticker = StickerManager.getInstance().findStickerById(rid);
            selectSticker(sticker);
        }
    }

    /**
     * Takes effect only if set before setupViews runs, since the pending ids are consumed during
     * config loading.
     */
    public void setPendingListId(int listId) {
        this.pendingListId = listId;
    }

    public void setPendingRid(int rid) {
        this.pendingRid = rid;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onInitResult(boolean success, String s) {

    }

    @Override
    public void onQueryResult(boolean success, ArrayList<String> skuItemList, String s) {

    }

    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> details, String s) {

    }

    /**
     * A successful remove_ad purchase broadcasts the event, stores VIP type 1 and hides the banner
     * at once; other SKUs and failures are ignored.
     */
    @Override
    public void onPurchaseResult(boolean success, String skuId, String errorMsg) {
        if (success) {

            if ("remove_ad".equalsIgnoreCase(skuId)) {
                RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                PreferenceHelper.setVipType(getContext(), 1);
                bannerAdView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onConsumeResult(boolean success, String skuId, String errorMsg) {

    }

    /**
     * Clearing the delegate means results that finish after detach are dropped by the null checks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        delegate = null;
    }
}
