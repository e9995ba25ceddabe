/*
 * Lets the user place a photo inside a picture-in-picture template, apply filters to either the
 * framed photo or its blurred backdrop, and export the result. readIntentData picks the template
 * and obtains the source photo. A file path is decoded at once; a Uri is loaded later through
 * PhotoLoadTask. initViews then wires the views and filter lists to the shared state: srcBitmap,
 * previewBitmap, the filtered bitmaps, pipResInfo and editMode. Filter renders and the final
 * composite run on a cached thread pool and hand their results back to the UI thread. Saving draws
 * the backdrop, the masked photo and the template overlay into one square bitmap and opens the
 * share screen.
 */
package com.velritia.collage.pip.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.Nullable;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.vellaria.ad.manager.BidIntersAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collage.model.PIPResInfo;
import com.velritia.collage.pip.view.PIPInfoScrollView;
import com.velritia.collage.pip.view.PipLibFragment;
import com.velritia.collage.pip.PipResourceManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.ConfirmDialog;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.filter.view.CVFilterFolderScrollView;
import com.velritia.collage.ui.custom.filter.view.CVFilterWithGroupScrollView;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.ui.photoselector.PhotoLoadTask;
import com.velritia.collage.ui.poster.view.MaskImageView;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.ui.smudge.StackBlur;
import com.velritia.collage.util.BitmapUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.view.TextButton;
import com.velritia.collagemaker.R;

import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;

import org.json.JSONObject;

/**
 * Acts as the listener for its own buttons, for photo loading, for template picks from both the
 * strip and the library fragment, for filter detail actions and for billing callbacks, so every
 * flow reports back into this one object.
 */
public class PIPStyleActivity extends BaseActivity implements
        View.OnClickListener, PhotoLoadTask.PhotoSelectorListener, PIPInfoScrollView.ItemClickListener,
        FilterDetailItemView.OnFilterActionListener, PipLibFragment.ResSelectListener, BillingHelper.BillingListener {

    private static final String TAG = "PIPStyleActivity";

    private static final String EXTRA_RES_ID = "Res_ID"; // 指定资源Id
    /**
     * Holds either a file path or a Uri string; EXTRA_COME_FROM tells readIntentData which of the
     * two it is.
     */
    private static final String EXTRA_IMAGE_URI = "Image_Uri";
    /**
     * 0 means the image string is a file path and 1 means it is a Uri string; onSaveInstanceState
     * writes both values under these same keys.
     */
    private static final String EXTRA_COME_FROM = "Come_From";

    /**
     * Read once in readIntentData; the width sets the square content area and is the scale base
     * for laying out the mask and for exporting.
     */
    private int screenWidth, screenHeight;
    private FrameLayout contentLayout;
    private Bitmap srcBitmap; // 原图
    /**
     * The preview is a square centre crop whose side is half the source's shorter side, replaced
     * by 720 when that half exceeds 800.
     */
    private Bitmap previewBitmap; // 模糊后的背景图
    private ImageView bgImageView, fgImageView;
    private MaskImageView maskImageView; // 显示遮罩内的原图

    private FrameLayout backButton, saveButton, libraryButton; // 返回，保存，打开library
    private TextButton styleButton, fgButton, bgButton; // 切换至style，抠出来的图，背景图

    private View tipView; // 提示view
    private RelativeLayout filterViewContainer;
    private FrameLayout fgFilterContainer, bgFilterContainer; // 用于管理显示filter列表
    private CVFilterWithGroupScrollView fgGroupFilterView, bgGroupFilterView; // filter列表那一行

    private PIPInfoScrollView pipInfoScrollView;

    private FilterDetailItemView filterDetailView;

    private FrameLayout filterConfigView;

    private TextSeekBar filterSeekBar;

    /**
     * A null value means that layer currently shows no filter; saving falls back to previewBitmap
     * when the background one is null.
     */
    private Bitmap fgFilteredBitmap, bgFilteredBitmap; // 抠出来的图filter之后的，背景图filter之后的
    /**
     * Filter renders and saves both go through this pool, so two renders can run at once and
     * whichever finishes last is what the view shows.
     */
    private java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool();

    // filter分组列表
    private ArrayList<FilterGroup> groupInfos = new ArrayList<>();
    /**
     * The filter applied to the current layer, or null after the reset entry is chosen; the seek
     * bar re-renders it, and re-tapping the same instance toggles the strength panel instead.
     */
    private FilterInfo filterInfo;
    /**
     * Stays 1 when the intent carries no come-from extra, so the image string is then parsed as a
     * Uri.
     */
    private int comeFrom = 1; // 0: 图片路径, 1: 图片Uri
    /**
     * Filter strength from 0 to 1, taken from the seek bar progress divided by 100, or from the
     * chosen filter's own default level.
     */
    private float filterLevel = 0.7f;
    /**
     * Read by renderFilter, resetLayer, showFilteredBitmap and onDownloadResult to decide which
     * layer a filter action targets.
     */
    private int editMode = 0; // 0 : 抠出来的图， 1，背景图

    private PIPResInfo pipResInfo;
    private String imageUri;

    /**
     * When true, onResume reloads the template strip once from the resource manager and then
     * clears the flag.
     */
    private boolean needRefreshInfos = false;

    /**
     * Created once and registered in onCreate; it is unregistered in onDestroy.
     */
    private BroadcastReceiver resReceiver;

    private NativeViewMulti bannerNativeView;

    PhotoLoadTask photoSelector;


    /**
     * readIntentData must run before initViews, because initViews reads pipResInfo and shows
     * whatever bitmaps already exist. A path input is decoded by then; a Uri input arrives later
     * in onPhotosSelected.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pip_style);

        readIntentData(); // 获取图片，资源信息

        initViews();

        registerResReceiver();

        showInterstitialAd2();
    }


    @Override
    protected void onDestroy() {
        // Undoes the receiver registration from onCreate and the billing listener added in
        // initViews.
        super.onDestroy();

        unregisterReceiver(resReceiver);
        BillingHelper.getInstance().removeListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The strip is rebuilt only when the flag was raised; the flag is cleared first so the
        // next resume does not repeat the reload.
        if (needRefreshInfos) {
            needRefreshInfos = false;
            pipInfoScrollView.setInfos(PipResourceManager.getInstance().getInfos());
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The image string is stored only when one was received; the come-from mode is always
        // stored.
        if (imageUri != null) {
            outState.putString(EXTRA_IMAGE_URI, imageUri);
        }
        outState.putInt(EXTRA_COME_FROM, comeFrom);
    }


    /**
     * 以图片路径打开
     */
    public static void startFromLibrary(Activity act, String imagePath, int resId) {
        // With come-from 0, readIntentData decodes the path synchronously on the UI thread during
        // onCreate.
        Intent intent = new Intent(act, PIPStyleActivity.class);
        intent.putExtra(EXTRA_RES_ID, resId);
        intent.putExtra(EXTRA_IMAGE_URI, imagePath);
        intent.putExtra(EXTRA_COME_FROM, 0);
        act.startActivity(intent);
    }


    /**
     * 以图片Uri打开
     */
    public static void startFromPhoto(Activity act, String imagePath, int resId) {
        // With come-from 1, the string is parsed with Uri.parse and loaded in the background by
        // PhotoLoadTask.
        Intent intent = new Intent(act, PIPStyleActivity.class);
        intent.putExtra(EXTRA_RES_ID, resId);
        intent.putExtra(EXTRA_IMAGE_URI, imagePath);
        intent.putExtra(EXTRA_COME_FROM, 1);
        act.startActivity(intent);
    }


    @Override
    public void onClick(View v) {
        // All six ids handled here belong to the buttons that initViews registers with this
        // listener.
        switch (v.getId()) {
            case R.id.btn_back:
                closeActivity();
                break;
            case R.id.btn_save:
                onSaveClicked();
                break;
            case R.id.btn_library:
                DebugLog2.logMessage("PIPStyleActivity onClick btnLibrary");
                openLibrary();
                break;
            case R.id.btn_style:
                showStyleTab();
                break;
            case R.id.btn_fg:
                showFgTab();
                break;
            case R.id.btn_bg:
                showBgTab();
                break;
        }
    }


    /**
     * 关闭
     */
    private void closeActivity() {
        finish();
    }


    /**
     * 打开资源库
     */
    private void openLibrary() {
        // A pick made in the library fragment comes back through onResSelected.
        PipLibFragment fragment = PipLibFragment.newInstance(this);
        FragmentNavigator.show(this, fragment);
    }


    /**
     * 切换至style
     */
    private void showStyleTab() {
        // Unlike the fg and bg tabs, this tab leaves editMode unchanged, so the next filter action
        // still targets the layer last chosen.
        styleButton.setBackgroundResource(R.drawable.bg_corner_blue);
        styleButton.setTextColor(Color.WHITE);
        fgButton.setBackgroundResource(0);
        fgButton.setTextColor(getResources().getColor(R.color.ui_font_color));
        bgButton.setBackgroundResource(0);
        bgButton.setTextColor(getResources().getColor(R.color.ui_font_color));

        // Hides both the filter rows and the strength panel, which leaves only the template strip
        // in use.
        filterViewContainer.setVisibility(View.INVISIBLE);
        filterConfigView.setVisibility(View.INVISIBLE);

    }


    /**
     * 选择前景filter
     */
    private void showFgTab() {
        // editMode is set before any filter is picked, so later renders and resets act on the
        // masked photo.
        editMode = 0;
        fgButton.setBackgroundResource(R.drawable.bg_corner_blue); // 蓝色提示背景
        fgButton.setTextColor(Color.WHITE); // 变白
        styleButton.setBackgroundResource(0); // 不选中
        styleButton.setTextColor(getResources().getColor(R.color.ui_font_color)); // 不选中
        bgButton.setBackgroundResource(0); // 不选中
        bgButton.setTextColor(getResources().getColor(R.color.ui_font_color)); // 不选中

        filterViewContainer.setVisibility(View.VISIBLE); // 出现filter集合
        fgFilterContainer.setVisibility(View.VISIBLE); // 出现前景filter列表
        bgFilterContainer.setVisibility(View.INVISIBLE); // 隐藏背景filter列表
    }


    /**
     * 选择背景filter，动作和选择前景类似
     */
    private void showBgTab() {
        // Selects the blurred backdrop as the target for later renders and resets.
        editMode = 1;
        bgButton.setBackgroundResource(R.drawable.bg_corner_blue);
        bgButton.setTextColor(Color.WHITE);
        fgButton.setBackgroundResource(0);
        fgButton.setTextColor(getResources().getColor(R.color.ui_font_color));
        styleButton.setBackgroundResource(0);
        styleButton.setTextColor(getResources().getColor(R.color.ui_font_color));

        filterViewContainer.setVisibility(View.VISIBLE);
        fgFilterContainer.setVisibility(View.INVISIBLE);
        bgFilterContainer.setVisibility(View.VISIBLE);
    }


    @Override
    public void onResSelected(PIPResInfo resInfo) {
        // Also moves the strip's selection to match, because this pick came from the library
        // fragment rather than from the strip itself.
        applyPipInfo(resInfo);
        pipInfoScrollView.setSelectInfoId(resInfo.resId);
    }


    /**
     * 选择样式
     */
    @Override
    public void onItemClick(PIPResInfo item, int position) {
        // The strip already marks the clicked item, so only the template needs to be applied here.
        applyPipInfo(item);
    }


    /**
     * 保存图片
     */
    private void onSaveClicked() {
        saveImage();
    }


    /**
     * 加载Uri对应的图片
     */
    private void startPhotoSelector(Uri uri) {
        // Any exception is caught and printed, which leaves srcBitmap null; saveImage then returns
        // early and nothing is exported.
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);

            // A single-Uri list is loaded; the result arrives through onPhotosSelected.
            photoSelector = new PhotoLoadTask();
            photoSelector.setListener(this);
            photoSelector.setUris(uris);
            photoSelector.setMaxCount(10);
            photoSelector.setMaxSize(ImageSizeUtils.getDefaultImageSize());
            photoSelector.execute(new ArrayList[]{uris});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 图片加载完成的回调
     */
    @Override
    public void onPhotosSelected(ArrayList<Bitmap> bitmaps, int requestCode) {
        // The do/while(false) lets each failed check break straight out to the error dialog; when
        // the list is empty or its first entry is null, the dialog is shown.
        boolean isCropError = false;
        do {

            if (bitmaps == null || bitmaps.size() <= 0) {
                isCropError = true;
                break;
            }

            // 第一个图片
            srcBitmap = bitmaps.get(0);
            if (srcBitmap == null) {
                isCropError = true;
                break;
            }

            // 根据第一个图片创建预览图（背景）
            createPreviewBitmap();

            // 刷新界面
            refreshImages();

        } while (false);

        if (isCropError) {
            showCropErrorDialog();
        }
    }

    @Override
    public void onSelectCancelled(int requestCode) {

    }

    @Override
    public void onProcessFailed(int requestCode) {

    }

    /**
     * 创建模糊的背景预览图
     */
    private void createPreviewBitmap() {
        // The crop side is half the shorter edge. For 4000x3000 the shorter edge 3000 halves to
        // 1500, which is above 800, so the side becomes 720. For 1200x900 the side stays 450. The
        // crop is then blurred with radius 20.
        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        int min = w > h ? h : w;
        min = min / 2;
        if (min > 800) {
            min = 720;
        }
        Bitmap cropBitmap = BitmapUtils.centerCrop(srcBitmap, min, min);
        previewBitmap = StackBlur.stackBlur(cropBitmap, 20);
    }


    /**
     * 刷新画面，也就是进行第一次的显示，
     */
    private void refreshImages() {
        // This runs from initViews and again after an async load. For a Uri input the first call
        // finds srcBitmap null, so only the template overlay and mask are set at that point.
        if (srcBitmap != null) {
            bgImageView.setImageBitmap(previewBitmap); // 预览图
            maskImageView.setImageBitmap(srcBitmap); // 原图
        }

        if (pipResInfo != null) {
            fgImageView.setImageBitmap(pipResInfo.getFgBitmap()); // pip 前景
            maskImageView.setMask(pipResInfo.getMaskBitmap()); // pip 遮罩
        }
    }


    /**
     * 显示图片错误弹窗，确认后关闭本页
     */
    private void showCropErrorDialog() {

        // Confirming finishes the activity; cancelling keeps the screen open with no photo.
        String title = "Photo Error";
        String message = getString(R.string.photo_crop_error);

        ConfirmDialog.showWithoutClose(getSupportFragmentManager(), title, message, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
    }


    /**
     * filter分组的结果，刷新filter列表并选中该分组
     */
    @Override
    public void onDownloadResult(boolean success, int groupId) {
        // Both lists are refreshed so the downloaded group appears in each, but only the list for
        // the current editMode selects it.
        if (success) {
            hideFilterDetail();

            if (fgGroupFilterView != null) {
                fgGroupFilterView.refreshGroups();
                if (editMode == 0) {
                    fgGroupFilterView.setSelectGroupId(groupId);
                }
            }

            if (bgGroupFilterView != null) {
                bgGroupFilterView.refreshGroups();
                if (editMode == 1) {
                    bgGroupFilterView.setSelectGroupId(groupId);
                }
            }

        }
    }


    @Override
    public void onInitResult(boolean isSuc, String msg) {
    }


    /**
     * filter 列表里面的filter样式item被点击
     */
    private CVFilterFolderScrollView.FolderItemClickListener folderItemListener = new CVFilterFolderScrollView.FolderItemClickListener() {

        @Override
        public void onGroupClick(FilterGroup groupInfo) {

            // A null group is ignored, so the detail panel never opens without data.
            if (groupInfo == null) {
                return;
            }

            // 显示filter列表弹窗
            showGroupDetail(groupInfo);
        }

        @Override
        public void onMoreClick() {

        }

    };


    /**
     * 选中filter从selector中
     */
    private OnFilterSelectedListener filterListener = new OnFilterSelectedListener() {
        @Override
        public void onFilterSelected(FilterInfo filterInfo, int selectIndex) {

            // 恢复
            if (selectIndex == 0) {
                resetLayer(); // 相当于重置恢复
                PIPStyleActivity.this.filterInfo = null;
                filterConfigView.setVisibility(View.INVISIBLE);
                return;
            }

            if (filterInfo != null) {
                // The check compares references, so only the exact same FilterInfo instance counts
                // as a re-tap.
                if (PIPStyleActivity.this.filterInfo == null || PIPStyleActivity.this.filterInfo != filterInfo) {
                    // The seek bar is moved to the filter's own default level; for example, 0.7
                    // shows as 70.
                    filterLevel = filterInfo.getFilterLevel();

                    filterSeekBar.setProgress((int) (filterLevel * 100));

                    PIPStyleActivity.this.filterInfo = filterInfo;
                    applyFilterAsync(filterInfo);

                } else {
                    // A re-tap of the active filter only toggles the strength panel and does not
                    // render again.
                    if (filterConfigView.getVisibility() == View.VISIBLE) {
                        filterConfigView.setVisibility(View.INVISIBLE);
                    } else {
                        filterConfigView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };


    /**
     * 对滤镜进行设置，包括给背景添加滤镜，或者给前景添加滤镜，在editMode参考那边
     *
     * @param filterInfo
     */
    private void applyFilterAsync(final FilterInfo filterInfo) {
        // Only the render runs on the pool; renderFilter itself posts the result back to the UI
        // thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                renderFilter(filterInfo);
            }
        });
    }


    /**
     * 隐藏filter详情
     */
    @Override
    public void onFilterUsed(int fid) {
        hideFilterDetail();
    }


    /**
     * 关闭filter详情
     */
    @Override
    public void onClose() {
        hideFilterDetail();
    }


    /**
     * Loads the group into the detail panel before fading it in; hideFilterDetail fades it out
     * again.
     */
    private void showGroupDetail(FilterGroup fg) {
        filterDetailView.setGroupInfo(fg);
        ViewAnimUtils.fadeVisibility(filterDetailView, View.VISIBLE);
    }


    @Override
    public void onFilterClick(int groupId, boolean isExist) {
    }


    @Override
    public void onProRequested() {
        // The purchase outcome arrives later through onPurchaseResult; failures to start the
        // purchase are only printed.
        try {
            Analytics.logEvent("Buy_Event", "in", "FilterDetail");
            BillingHelper.getInstance().buyProduct(this, "remove_ad");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showInterstitialAd2() {
        // An ad is shown only when ads are enabled, the interstitial flag is set and the manager
        // reports that it can show one. Any exception is swallowed so that onCreate still
        // completes.
        try {
            if (AdConfigHelper.getInstance().isAdEnabled() && AdConfigHelper.getInstance().interstitialShowEnabled) {
                if (BidIntersAdManager.getInstance().canShow()) {
                    if (BidIntersAdManager.getInstance().canShow()) {

                        String where = "php_style";
                        BidIntersAdManager.getInstance().showInterstitialAd(this, where);
                        Analytics.logEvent("AD_INTERSTITIAL_SHOW_EVENT", "where", "PIPStyleActivity");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onQueryResult(boolean success, ArrayList<String> purchases, String msg) {

    }


    @Override
    public void onPurchaseResult(boolean success, String sku, String msg) {
        // Only a successful purchase of the matching product changes state. The purchase is
        // broadcast on the bus, VIP type 1 is stored, both filter lists are refreshed and the
        // banner is hidden.
        if (success && "remove_ad".equalsIgnoreCase(sku)) {
            RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));

            PreferenceHelper.setVipType(this, 1);

            fgGroupFilterView.refreshGroups();
            bgGroupFilterView.refreshGroups();
            bannerNativeView.setVisibility(View.GONE);
        }
    }


    @Override
    public void onConsumeResult(boolean success, String consumeId, String msg) {

    }


    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> skuDetails, String msg) {

    }


    /**
     * 把bitmap filter 背景图或者前景图
     *
     * @param filterInfo
     */
    private void renderFilter(FilterInfo filterInfo) {
        Bitmap bitmap;
        // editMode is read once, so the choice of source bitmap and the layer that receives the
        // result always agree.
        final int mode = editMode;

        if (mode == 0) { // 抠出来的图的filter
            // A foreground render filters the full-size source, while a background render filters
            // the smaller blurred preview.
            bitmap = srcBitmap;
        } else { // 背景图的filter
            bitmap = previewBitmap;
        }

        // For groups 110 and 109, the glitch program is built with filterLevel already applied and
        // is drawn at full strength 1.0. Every other group uses the preset scaled by filterLevel.
        Bitmap showBitmap = filterInfo.getGroupId() != 110 && filterInfo.getGroupId() != 109
                ? FilterUtils.applyPreset(PIPStyleActivity.this, bitmap, filterInfo.getCommonFilterInfo(), filterLevel)
                : FilterUtils.applyFilter(PIPStyleActivity.this, bitmap, filterInfo.getGlitchProgram(filterLevel), 1.0f);

        // The view must be updated on the UI thread. The layer is the one the render started for.
        runOnUiThread(() -> {
            if (mode == 0) {
                fgFilteredBitmap = showBitmap;
                maskImageView.setImageBitmap(showBitmap);
            } else {
                bgFilteredBitmap = showBitmap;
                bgImageView.setImageBitmap(showBitmap);
            }
        });

    }


    /**
     * Routes a bitmap by the live editMode rather than a captured one, so it must be called on the
     * UI thread.
     */
    private void showFilteredBitmap(Bitmap bitmap) {
        if (editMode == 0) {
            fgFilteredBitmap = bitmap;
            maskImageView.setImageBitmap(bitmap);
        } else {
            bgFilteredBitmap = bitmap;
            bgImageView.setImageBitmap(bitmap);
        }
    }


    /**
     * filterDetailView 隐藏
     */
    private void hideFilterDetail() {
        // Used after a filter download finishes, after a filter is used, and when the panel is
        // closed.
        ViewAnimUtils.fadeVisibility(filterDetailView, View.INVISIBLE);
    }

    private void initBannerAd() {
        // The view is always looked up; the callback is installed only when ads are enabled, so
        // without ads refreshBannerAd never runs from here.
        bannerNativeView = findViewById(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            bannerNativeView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked", "in", "PIP");
                }

                @Override
                public void onFirstShowAd() {

                    Analytics.logEvent("BannerADShow", "in", "PIP");
                    // The banner is revealed only once its first ad has been shown.
                    refreshBannerAd();
                }
            });
        }
    }

    /**
     * 初始化页面
     */
    private void initViews() {

        contentLayout = findViewById(R.id.ly_content);
        bgImageView = findViewById(R.id.iv_bg_view); // 背景图的View
        fgImageView = findViewById(R.id.iv_fg_view); // 前景图的view
        maskImageView = findViewById(R.id.mask_view); // 遮罩
        backButton = findViewById(R.id.btn_back);
        saveButton = findViewById(R.id.btn_save);
        libraryButton = findViewById(R.id.btn_library);
        DebugLog2.logMessage("PIPStyleActivity initViews btnLibrary");
        styleButton = findViewById(R.id.btn_style);
        fgButton = findViewById(R.id.btn_fg);
        bgButton = findViewById(R.id.btn_bg);
        tipView = findViewById(R.id.tip_view);
        // Starts hidden, and nothing in this screen shows it again.
        tipView.setVisibility(View.INVISIBLE);

        filterViewContainer = findViewById(R.id.filter_view_container);
        fgFilterContainer = findViewById(R.id.ly_fg_filter_container);
        bgFilterContainer = findViewById(R.id.ly_bg_filter_container);

        pipInfoScrollView = findViewById(R.id.info_scroll_view);
        // Depends on readIntentData having set pipResInfo, so initViews cannot run before it.
        pipInfoScrollView.setSelectInfoId(pipResInfo.resId);
        pipInfoScrollView.setItemClickListener(this);

        fgGroupFilterView = findViewById(R.id.fg_group_filter_view);
        bgGroupFilterView = findViewById(R.id.bg_group_filter_view);
        // Both filter lists share the same group listener and filter listener; editMode, not the
        // list itself, decides which layer is edited.
        fgGroupFilterView.setActivity(this);
        bgGroupFilterView.setActivity(this);

        fgGroupFilterView.setGroupItemListener(folderItemListener);
        bgGroupFilterView.setGroupItemListener(folderItemListener);
        fgGroupFilterView.setFilterItemListener(filterListener);
        bgGroupFilterView.setFilterItemListener(filterListener);

        filterDetailView = findViewById(R.id.filter_detail_view);
        filterDetailView.setListener(this);

        filterConfigView = findViewById(R.id.filter_config_view);
        filterSeekBar = findViewById(R.id.filter_seek_bar);

        // Starts at 100 until the first filter pick moves it to that filter's default level.
        filterSeekBar.setProgress(100);
        filterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The filter is re-rendered only when the finger lifts, so dragging does not queue
                // renders. For example, a progress of 45 gives a level of 0.45.
                int progress = seekBar.getProgress();
                filterLevel = progress / 100f;

                if (filterInfo != null) {
                    applyFilterAsync(filterInfo);
                }
            }
        });

        // Sizing the content area and the mask must happen before refreshImages sets their
        // bitmaps.
        layoutImageSize();

        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        libraryButton.setOnClickListener(this);
        styleButton.setOnClickListener(this);
        fgButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);

        initBannerAd();

        refreshImages();

        // Both sources feed parseFilterJson, and the last successful parse replaces the group
        // list. The asset is parsed synchronously here, while the remote result can arrive
        // afterwards and then replace it.
        loadRemoteFilterConfig();

        loadLocalFilterConfig();

        BillingHelper.getInstance().addListener(this);
    }


    /**
     * 给予大小，包括画布和照片，动态计算大小
     */
    private void layoutImageSize() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();

        // The canvas is a square as wide as the screen, which matches the square template and the
        // square export.
        lp.width = screenWidth;
        lp.height = screenWidth;

        contentLayout.requestLayout();

        updateMaskLayout();
    }


    /**
     * 根据模板的遮罩位置调整遮罩view
     */
    private void updateMaskLayout() {

        // Template units are converted to screen pixels. A 1080-wide template on a 720 px screen
        // gives a ratio of about 0.667, so a mask left edge of 300 becomes a margin of 200.
        float ratio = screenWidth * 1.0f / pipResInfo.getInfoSize().x;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) maskImageView.getLayoutParams();

        lp.leftMargin = (int) (pipResInfo.getMaskFrame().left * ratio);
        lp.topMargin = (int) (pipResInfo.getMaskFrame().top * ratio);

        lp.width = (int) (pipResInfo.getMaskFrame().width() * ratio);
        lp.height = (int) (ratio * pipResInfo.getMaskFrame().height());

        maskImageView.requestLayout();
    }


    private void readIntentData() {
        screenWidth = DensityUtil.getScreenWidth();
        screenHeight = DensityUtil.getScreenHeight();

        // The first available template is the default; a valid id from the intent replaces it,
        // while an unknown id keeps the default.
        pipResInfo = PipResourceManager.getInstance().getFirstAvailable(); // 默认资源信息

        Intent intent = getIntent();
        if (intent != null) {

            // 指定资源Id
            if (intent.hasExtra(EXTRA_RES_ID)) {
                int resId = intent.getIntExtra(EXTRA_RES_ID, 0);

                PIPResInfo resInfo = PipResourceManager.getInstance().findByResId(resId);
                if (resInfo != null) {
                    pipResInfo = resInfo;
                }
            }

            if (intent.hasExtra(EXTRA_COME_FROM)) {
                comeFrom = intent.getIntExtra(EXTRA_COME_FROM, 1);
            }

            if (intent.hasExtra(EXTRA_IMAGE_URI)) {
                imageUri = intent.getStringExtra(EXTRA_IMAGE_URI);
            }

            DebugLog2.logMessage("imageUri = " + imageUri);

            // A Uri is loaded asynchronously; otherwise the path is decoded now, and a failure
            // shows the error dialog.
            if (comeFrom == 1) {
                Uri uri = Uri.parse(imageUri);
                startPhotoSelector(uri);

            } else {
                srcBitmap = BitmapUtils.decodeBitmapFromPath(imageUri);
                if (srcBitmap != null) {
                    createPreviewBitmap();
                } else {
                    showCropErrorDialog();
                }
            }
        }
    }


    private void registerResReceiver() {

        // The receiver is built only once; each call registers it for the "pip_res_downloaded"
        // action.
        if (resReceiver == null) {
            resReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();

                        if ("pip_res_downloaded".equalsIgnoreCase(action)) {
                            // A finished template download reloads the strip from the resource
                            // manager.
                            pipInfoScrollView.setInfos(PipResourceManager.getInstance().getInfos());
                        }
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter("pip_res_downloaded");
        registerReceiver(resReceiver, filter);
    }


    private void loadLocalFilterConfig() {
        try {
            // Reads the bundled filter config; an empty or unreadable asset leaves the current
            // groups unchanged.
            String json = AssetUtils.readAssetText(this, "json_filters_config.json");

            if (!TextUtils.isEmpty(json)) {
                parseFilterJson(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void loadRemoteFilterConfig() {

        // The callback parses the value only when the fetch succeeds.
        RemoteConfigManager.getInstance().fetchConfig("json_filters_config_new", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                if (remoteConfigResult.success) {
                    parseFilterJson(remoteConfigResult.value);
                }

                return null;
            }
        });
    }


    private void parseFilterJson(String json) {
        if (!TextUtils.isEmpty(json)) {

            JSONObject root = null;
            try {
                // A parse error is printed and leaves root null, so the existing groups are kept.
                root = new JSONObject(json);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (root != null) {

                ArrayList<FilterGroup> groups = FilterGroupParser.parseFilterGroups(root);

                if (groups != null) {
                    // The list is cleared and refilled in place, so both views receive the same
                    // list instance and update together.
                    groupInfos.clear();
                    groupInfos.addAll(groups);

                    bgGroupFilterView.setGroupInfos(groupInfos);
                    fgGroupFilterView.setGroupInfos(groupInfos);
                }
            }
        }
    }


    /**
     * 重置当前编辑层的filter
     * 这里只是刷新图片
     */
    private void resetLayer() {
        // Clears only the current layer's filtered bitmap and shows that layer's unfiltered source
        // again.
        if (editMode == 0) { // 前景编辑模式，恢复抠出来的原图
            fgFilteredBitmap = null;
            maskImageView.setImageBitmap(srcBitmap);

        } else { // 背景编辑模式，恢复背景预览图
            bgFilteredBitmap = null;
            bgImageView.setImageBitmap(previewBitmap);
        }
    }


    /**
     * 应用选中的pip模板
     */
    private void applyPipInfo(PIPResInfo info) {
        // A null template is ignored, leaving the current one in place.
        if (info == null) {
            return;
        }
        pipResInfo = info;
        fgImageView.setImageBitmap(info.getFgBitmap());

        maskImageView.setMask(pipResInfo.getMaskBitmap());
        // The new mask is set and reloaded before updateMaskLayout, so the view is resized to the
        // new template's frame.
        maskImageView.reloadMask();
        updateMaskLayout();
    }


    /**
     * 保存图片
     */
    public void saveImage() {
        // Without a loaded photo there is nothing to compose, so saving does nothing.
        if (srcBitmap == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveCompositeImage();
            }
        });
    }


    /**
     * 合成图片，包括背景，前景，模板
     */
    private void saveCompositeImage() {

        // Uses the filtered backdrop when one exists, otherwise the unfiltered blurred preview.
        Bitmap bg = bgFilteredBitmap != null ? bgFilteredBitmap : previewBitmap; // 背景图

        int srcWidth = srcBitmap.getWidth(); // 原始图片的宽度
        // Maps template units to output pixels. For example, a source 3000 px wide and a template
        // 1080 wide give a ratio of about 2.78.
        float ratio = srcWidth / (float) pipResInfo.getInfoSize().x; // 缩放倍数，左边是原图的宽度，右边是PIP的宽度
        // The output is a square with the source width as its side, whatever the source's height.
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcWidth, Bitmap.Config.ARGB_8888);//创建新背景

        try {

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            if (!bg.isRecycled()) {

                // The preview is square, so this difference is 0 and the else branch is taken.
                int deltY = (int) ((bg.getHeight() - bg.getWidth()) / 2f); // 计算背景图变成正方形需要的边距
                Matrix m = new Matrix();
                // Scales the backdrop to fill the output. For example, a 720 px preview and a 3000
                // px source give a scale of about 4.17.
                float scaleRatio = srcWidth * 1.0f / bg.getWidth(); // 计算缩放倍数，把bg变成和srcBitmap一样的正方形大小
                if (deltY > 0) {
                    m.setTranslate(0, deltY);
                } else {
                    m.setTranslate(-deltY, 0);
                }

                m.setScale(scaleRatio, scaleRatio);
                canvas.drawBitmap(bg, m, paint);
            }

            // 处理maskImageView
            canvas.save();
            // The translation places the mask frame in output pixels. drawMask paints in the
            // view's own screen-pixel units, so the canvas is also scaled by the source width over
            // the screen width.
            canvas.translate(ratio * pipResInfo.getMaskFrame().left, ratio * pipResInfo.getMaskFrame().top);
            float scaleR = srcWidth * 1.0f / screenWidth;
            canvas.scale(scaleR, scaleR);
            maskImageView.drawMask(canvas); // 绘制了抠出来的图
            canvas.restore();

            // 绘制pip前景
            Bitmap fgBitmap = pipResInfo.getFgBitmap();
            // The template overlay is stretched over the whole output square, so it lines up with
            // the backdrop and the mask.
            if (fgBitmap != null && !fgBitmap.isRecycled()) {
                Rect srcRect = new Rect(0, 0, fgBitmap.getWidth(), fgBitmap.getHeight());
                Rect dstRect = new Rect(0, 0, srcWidth, srcWidth);
                canvas.drawBitmap(fgBitmap, srcRect, dstRect, paint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The file is written after the try block, so it is saved even if a drawing step threw. It
        // is then added to the media store.
        File file = PhotoFileUtils.saveBitmapToStorage(bitmap);
        PhotoFileUtils.refreshMediaStore(file.getAbsolutePath(), this);

        // The share screen has to be opened on the UI thread, not on the pool thread.
        runOnUiThread(() -> shareImage(file));

    }

    /**
     * 打开分享页
     */
    private void shareImage(File file) {

        PhotoShareActivity.start(this, Uri.fromFile(file));
    }


    private void refreshBannerAd() {

        // An ad that is already visible is left alone; a loaded ad is shown, with a slide
        // animation when the config enables it; with no loaded ad the banner is removed from
        // layout.
        if (bannerNativeView.hasLoaded()) {

            if (bannerNativeView.getVisibility() == View.VISIBLE) {
                return;
            }
            bannerNativeView.setVisibility(View.VISIBLE);
            if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                ViewAnimUtils.slideHorizontal(bannerNativeView, View.VISIBLE);
            }

        } else {
            bannerNativeView.setVisibility(View.GONE);
        }
    }
}
