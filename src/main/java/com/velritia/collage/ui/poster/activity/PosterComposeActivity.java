/*
 * Runs the poster editor screen. It loads the chosen photos into a PosterComposeView template and
 * lets the user pick another template, filter, replace and swap photos, and add text and image
 * stickers. It then draws everything into one saved image. Loaded photos go into two parallel
 * lists indexed by mask position: originalBitmaps keeps the unfiltered images and resultBitmaps
 * keeps what is shown. Bottom tabs switch between the style list, the photo float bar with
 * filters, the sticker bar and the text bar, with the sticker and text bars sharing one action
 * container and the mode field recording which is active. Filtering and saving run on plain
 * threads and post back to the UI with runOnUiThread.
 */
package com.velritia.collage.ui.poster.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.vellaria.ad.manager.NativeAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.poster.cache.PosterInfoManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.stickers.activity.StickerLibActivity;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.view.StickerComposeView;
import com.velritia.collage.stickers.view.StickerPageScrollView;
import com.velritia.collage.stickers.view.StickerScrollDelegate;
import com.velritia.collage.stickers.view.StickerSectionAdapter;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.download.StickerParser;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.filter.CustomFilterMaterialActivity;
import com.velritia.collage.ui.custom.filter.view.CVFilterFolderScrollView;
import com.velritia.collage.ui.custom.filter.view.CVFilterScrollView;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.ui.custom.text.TextFontScrollView;
import com.velritia.collage.ui.custom.text.TextStickerComposeView;
import com.velritia.collage.ui.custom.text.TextStickerView;
import com.velritia.collage.ui.custom.text.helpr.FontManager;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.photoselector.PhotoLoadTask;
import com.velritia.collage.ui.poster.model.TPhotoComposeInfo;
import com.velritia.collage.ui.poster.view.DecorateRender;
import com.velritia.collage.ui.poster.view.PosterComposeView;
import com.velritia.collage.ui.poster.view.PosterMaskView;
import com.velritia.collage.ui.poster.view.PosterStyleScrollView;
import com.velritia.collage.ui.poster.view.TextDecorateRender;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collage.view.compose.framebg.PatternGroupScrollView;
import com.velritia.collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;

import org.json.JSONObject;

/**
 * Implements the callback interfaces of its child views, the photo loader and billing, so every
 * child reports to this activity, which then updates the other views in response.
 */
public class PosterComposeActivity extends BaseActivity implements PhotoLoadTask.PhotoSelectorListener,
        PosterComposeView.PosterComposeDelegate,
        TextStickerComposeView.Delegate,
        TextFontScrollView.ItemClickedListener,
        StickerScrollDelegate,
        StickerSectionAdapter.OnStickerClickListener,
        CVFilterFolderScrollView.FolderItemClickListener,
        OnFilterSelectedListener,
        FilterDetailItemView.OnFilterActionListener,
        PosterStyleScrollView.OnStyleSelectedListener,
        CollageBGScrollView.BgItemClickListener,
        PatternGroupScrollView.GroupSelectListener,
        BillingHelper.BillingListener {

    private static final String LOG_TAG = "PosterComposeActivity";

    private static final int STATE_IDLE = 0;
    private static final int STATE_PHOTO = 1;
    private static final int STATE_FILTER = 2;
    private static final int STATE_TEXT = 3;
    private static final int STATE_STICKER = 4;

    // 当前底部功能栏 0 无 1 照片 2 贴纸 3 文字
    private int mode = 0;

    /**
     * Template currently on screen; its width and height give the aspect ratio used by
     * layoutPosterView, and when no valid id arrives it is picked at random by the number of
     * photos.
     */
    private TPhotoComposeInfo posterInfo;
    private PosterComposeView posterView;
    /**
     * Set in onDecorateSelected only when a text decoration is reported as selected, and reset to
     * null when any other decoration kind is reported.
     */
    private TextDecorateRender selectedTextDecorate;
    private AVLoadingIndicatorView loadingView;

    /**
     * 应用滤镜后的图片
     */
    public ArrayList<Bitmap> resultBitmaps = new ArrayList<>();
    /**
     * 原始图片
     * 含有替换的图片
     */
    private ArrayList<Bitmap> originalBitmaps = new ArrayList<>();

    /**
     * URI strings from the start intent; its size drives the template choice, the style list and
     * the loader's maximum image size, and a replaced photo overwrites its entry at currentIndex.
     */
    private ArrayList<String> photoPaths;

    // 替换的照片 index
    private int currentIndex = 0;
    private int postResId = 0;
    private int postImageCount = 0;
    /**
     * String form of the replacement photo URI, kept until cropLoader returns so onPhotosSelected
     * can write it into photoPaths.
     */
    private String requestUri;
    /**
     * Composite image built by composeAndSave on the save thread; text and stickers are painted
     * directly onto it.
     */
    private Bitmap resultBitmap = null;

    // 底部放置按钮的容器
    private FrameLayout bottomActionContainer;
    private ImageView closeIcon;
    private FrameLayout styleCloseButton;
    private FrameLayout backButton;
    private FrameLayout saveButton;

    private FrameLayout bgSpaceLayer;
    private FrameLayout composeContainer;

    // 是否包含banner ad protect margin
    private boolean hasBannerMargin = false;
    private NativeViewMulti bannerAdView;

    // -----------------------  底部界面切换按钮
    private ImageView styleButton;
    private ImageView btn_filter;
    private ImageView btn_sticker2;
    private ImageView btn_text;

    // ------------------------------     照片浮层 --------------------------
    private FrameLayout photoFloatBar;
    private ImageView photoReplaceButton;
    private ImageView photoRotateButton;
    private ImageView photoFlipHButton;
    private ImageView photoFlipVButton;
    private FrameLayout photoCloseButton;

    // ------------- 滤镜栏按钮 ---------------
    private FrameLayout filterConfigView;
    private FrameLayout filterBar;
    private FrameLayout subFilterContainer;
    private FrameLayout filterBackButton;
    private CVFilterScrollView filterScrollView;
    private CVFilterFolderScrollView filterGroupScrollView;
    private TextSeekBar filterSeekBar; // 滤镜栏 透明度 seekbar
    /**
     * Filter intensity from 0 to 1, set from the filter seek bar as progress / 100 or from a newly
     * chosen filter's default level.
     */
    private float filterLevel = 1.0F;
    private FilterDetailItemView filterDetailView;

    private ArrayList<FilterGroup> filterGroups = new ArrayList<>();

    // 当前选中的filterInfo
    private FilterInfo selectedFilter;

    // 每个tag的filter索引记录
    private HashMap<Integer, Integer> selectIndexFilterIds = new HashMap<>();

    // ------------------------------------ 贴纸风格 ---------------------------
    private FrameLayout styleContainer;
    private PosterStyleScrollView styleScrollView;

    // ------------- 文字button bar ----------
    private RelativeLayout layout_text_function_view;
    private FrameLayout inputLayer;
    private EditText textInputEdit;
    private ImageView textInputCompleteButton;
    private ImageView textInputCancelButton;
    private TextStickerComposeView textStickerComposeView;
    private ColorScrollView colorScrollView;
    private TextSeekBar shadow_seek_bar;
    private TextSeekBar stroke_seek_bar;
    private TextFontScrollView fontScrollView;
    private FrameLayout ly_font_container;
    private LinearLayout ly_color_container;
    private ColorScrollView color_text_bg_view;
    private CollageBGScrollView text_bg_page_view;
    private LinearLayout sub_text_bg_view_container;
    private PatternGroupScrollView text_bg_group_view;
    private ImageView btn_text_add;
    private ImageView btn_text_color;
    private ImageView btn_text_font;
    private ImageView btn_text_input;
    private FrameLayout ly_text_close;
    private ImageView btn_text_bg_color;
    private ImageView fontColorButton;
    private ImageView strokeColorButton;
    private ImageView shadowColorButton;

    // 文字颜色编辑类型 0 文字 1 描边 2 阴影
    private int currentComposeType = 0;

    // 选中的文字样式数据
    private int textColor; //颜色
    private int strokeColor; //描边颜色
    private int strokeWidth; //描边宽度
    private int shadowColor; //阴影颜色
    private int shadowProgress; //阴影偏移进度

    private FrameLayout ly_text_bg_color_view;
    private FrameLayout style_text_bg_backButton;

    // ---------------------------------- 贴纸compose -----------------------------
    private StickerComposeView stickerComposeView;

    // ------------------------------- 贴纸栏 ---------------------------
    private FrameLayout stickerBar;
    private StickerPageScrollView stickerPageScrollView;

    /**
     * Rebuilt by parseStickerConfig with the user's own downloaded category first, then the parsed
     * categories; the same list object is handed to stickerPageScrollView.
     */
    private ArrayList<StickerCategoryInfo> stickerCategories = new ArrayList<>();
    // 自己的sticker
    private StickerCategoryInfo ownStickerCategory = null;

    private FrameLayout actionContainer;

    /**
     * Last background chosen for text stickers, either a solid color from bgColorListener or null;
     * applyBgGroup reads its resId to preselect a pattern.
     */
    private PatternInfo textBgInfo;

    /**
     * collageLoader uses request code 0 for the initial photos and cropLoader uses request code 1
     * for a replacement; onDestroy clears both listeners so a late result does not reach a
     * destroyed activity.
     */
    PhotoLoadTask collageLoader;
    PhotoLoadTask cropLoader;

    /**
     * A solid background color replaces any pattern, so a fresh PatternInfo holding only bgColor
     * is built and both pattern pickers drop their selection, leaving only the color marked.
     */
    private ColorScrollView.OnColorSelectedListener bgColorListener = new ColorScrollView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color, int index) {
            textBgInfo = new PatternInfo();
            textBgInfo.bgColor = color;
            textStickerComposeView.setTextBGColor(textBgInfo);
            text_bg_group_view.setPositionSelected(-1);
            text_bg_page_view.clearSelection();
        }
    };

    /**
     * Applies the picked color to whichever property currentComposeType names: 0 text, 1 stroke, 2
     * shadow.
     */
    private ColorScrollView.OnColorSelectedListener textColorListener = new ColorScrollView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color, int index) {

            // The analytics call is wrapped so a logging failure cannot stop the color from being
            // applied.
            try {
                Analytics.logEvent("Text_Sticker_Color", String.format("Color_%d", currentComposeType), String.valueOf(index));
            } catch (Exception e) {
                e.printStackTrace();
            }

            int mode = currentComposeType;
            if (mode == 0) { // text color
                textColor = color;
                // Text color goes to the selected text sticker if there is one; otherwise it goes
                // to the poster's own text decoration.
                if (textStickerComposeView.isStickerSelected()) {
                    textStickerComposeView.setTextStickerColor(color);
                } else {
                    posterView.setTextColor(color);
                }

            } else if (mode == 1) {
                strokeColor = color;
                // Stroke width is reapplied with the color so the outline shows even if none was
                // set; a stored width of 10 becomes 2.
                textStickerComposeView.setTextStickerStrokeWidth(strokeWidth / 5);
                textStickerComposeView.setTextStickerStrokeColor(color);
            } else if (mode == 2){
                shadowColor = color;
                // Maps progress 0..100 to an offset of -10..10: progress 60 gives 60 / 100 * 20 -
                // 10 = 2.
                int offset = (int)((double)shadowProgress / 100 * 20 - 10);
                textStickerComposeView.setTextStickerShadowOffset(offset);
                textStickerComposeView.setTextShadowColor(color);
            }
            // Re-syncs the palette and the active seek bar with the stored values after the
            // change.
            syncTextColorSelection();

        }
    };

    /**
     * Shared by the shadow, stroke and text background seek bars; what a change does depends only
     * on currentComposeType, not on which bar sent it, and with type 0 it does nothing.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (currentComposeType == 2) {
                int offset = (int)((double)progress / 100 * 20 - 10);
                textStickerComposeView.setTextStickerShadowOffset(offset);
                shadowProgress = progress;
                // The label is centered on 50, so progress 60 shows as 10 and progress 0 as -50.
                shadow_seek_bar.setTextProgressString(String.valueOf(progress - 50));
            } else if (currentComposeType == 1) {
                // Stroke seek bar progress is divided by 5 before use, so progress 20 draws a
                // width of 4, while the raw progress is stored for syncTextColorSelection.
                int offset = progress / 5;
                textStickerComposeView.setTextStickerStrokeWidth(offset);
                strokeWidth = progress;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Screen point of the last tapped background group, used as the circle center by revealBgPanel
     * and revealHideBgPanel; onGroupSelected replaces the array.
     */
    private int[] lastClickLocation = {0,0};

    // 功能按钮点击
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            // Dispatches by comparing view ids with fields filled in initViews, so a click
            // delivered before initViews finishes would read null fields; tabs, text tools, photo
            // tools and the filter back button all route here.
            if (view.getId() == ly_text_close.getId()) {
                closeTextPanel();
            } else if (view.getId() == btn_text_color.getId()) { // 更换字体颜色
                showTextColorPanel();
            } else if (view.getId() == btn_text_font.getId()) { // 字体选择
                showTextFontPanel();
            } else if (view.getId() == btn_text_add.getId()) { // 文本添加
                resetTextDefaults();
            } else if (view.getId() == btn_text_input.getId()) { // 文本输入
                editSelectedText();
            } else if (view.getId() == R.id.lsq_fontColorButton) {
                showTextColorPicker(0);
            } else if (view.getId() == R.id.lsq_strokeColorButton) {
                showTextColorPicker(1);
            } else if (view.getId() == R.id.lsq_shadowColorButton) {
                showTextColorPicker(2);
            } else if (view.getId() == filterBackButton.getId()) {
                hideFilterBack();
            } else if (view.getId() == styleButton.getId()) {
                closePhotoFloatBar();
            } else if (view.getId() == btn_filter.getId()) {
                showPhotoReplace();
            } else if (view.getId() == btn_sticker2.getId()) {
                showStickerPanel();
            } else if (view.getId() == btn_text.getId()) {
                showTextPanel();
            } else if (view.getId() == photoReplaceButton.getId()) {
                pickReplacePhoto();
            } else if (view.getId() == photoRotateButton.getId()) {
                rotatePhoto();
            } else if (view.getId() == photoFlipHButton.getId()) {
                flipPhotoH();
            } else if (view.getId() == photoFlipVButton.getId()) {
                flipPhotoV();
            } else if (view.getId() == photoCloseButton.getId()) {
                closePhotoFloatBar();
            } else if (view.getId() == btn_text_bg_color.getId()) {
                showTextBgPanel();
            } else if (view.getId() == style_text_bg_backButton.getId()) {
                revealHideBgPanel(lastClickLocation);
            }
        }
    };

    private final int zeroIndex;
    private final int oneIndex;

    private DebouncedClickListener commonClickListener;

    /**
     * commonClickListener is built here and switches on fixed R.id constants, so it does not
     * depend on any view field being set.
     */
    public PosterComposeActivity() {
        zeroIndex = 0;
        oneIndex = 1;

        // 底部按钮点击
        commonClickListener = new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                switch (view.getId()) {
                    case R.id.ly_bg_space:
                        onBgSpaceClicked();
                        break;
                    case R.id.btn_style_close:
                        toggleBottomPanel();
                        break;
                    case R.id.btn_back:
                        onBackPressedAction();
                        break;

                    case R.id.btn_save:
                        saveClicked();
                        break;
                }
            }
        };
    }

    /**
     * Paths travel under the "CollageIds" extra, which readIntentExtras reads back; no template id
     * is passed, so the poster is chosen at random by photo count.
     */
    public static void start(Activity activity, ArrayList<String> paths) {
        Intent intent = new Intent(activity, PosterComposeActivity.class);
        intent.putStringArrayListExtra("CollageIds",paths);
        activity.startActivity(intent);
    }


    /**
     * Shows the spinner for the whole download, and hideLoading runs in every branch of success
     * and error so the spinner does not stay up.
     */
    private void downloadSticker(StickerInfo info) {
        if (info == null) {
            DebugLog2.logMessage("info selected is null");
            return;
        }

        showLoading();

        StickerDownloadManager.getInstance().downloadSticker(info, new StickerDownloadManager.DownloadListener() {
            @Override
            public void onSuccess(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadFinished ");
                // Success counts only when both icon and src came back; otherwise the sticker is
                // neither stored nor added to the canvas.
                if (downinfo != null && downinfo.icon!=null && downinfo.src!=null) {
                    DebugLog2.logMessage("downloadFinished rid = " + downinfo.resId);
                    // Stores the sticker and marks it recently used, prepends it to the user's own
                    // category so it appears first, and drops it on the canvas already selected.
                    StickerManager.getInstance().addSticker(downinfo);
                    StickerManager.getInstance().markRecentUsed(downinfo.resId);
                    if (ownStickerCategory != null &&
                            ownStickerCategory.items != null) {
                        // The requested info, not the returned downinfo, is inserted into the own
                        // category list.
                        ownStickerCategory.items.add(0,info);
                    }
                    if (stickerComposeView != null) {
                        stickerComposeView.addSticker(downinfo,true);
                    }
                    hideLoading();
                    // 刷新界面
                    stickerPageScrollView.refreshStickerPages();
                } else {
                    DebugLog2.logMessage("downinfo is null");
                    hideLoading();
                }
            }

            @Override
            public void onStart(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadStart rid = " + downinfo.resId);
            }

            @Override
            public void onError(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadFailed rid = " + downinfo.resId);
                hideLoading();
            }

            @Override
            public void onProgress(StickerInfo downinfo, float progress) {
            }
        });
    }

    /**
     * Entry point for every sticker pick; a sticker already held by StickerManager is placed at
     * once using the stored copy, otherwise it is downloaded first and placed when the download
     * succeeds.
     */
    private void applySticker(StickerInfo info) {
        if (info == null) {
            return;
        }

        Analytics.logEvent("Sticker_Use","stickerId", String.valueOf(info.resId));

        if (StickerManager.getInstance().containsSticker(info.resId)) {
            StickerInfo exist = StickerManager.getInstance().findStickerById(info.resId);
            if (stickerComposeView!=null) {
                stickerComposeView.addSticker(exist,true);
            }
        } else { // 未下载的sticker 先下载
            downloadSticker(info);
        }
    }

    /**
     * 底部面板模式切换
     */
    private void toggleBottomPanel() {
        // closeIcon's rotation doubles as the panel state: 0 means expanded and 180 means
        // collapsed.
        if (closeIcon==null) {
            return;
        }
        // 切换底部拉起状态
        int closeIconState = (int)closeIcon.getRotation();

        // 父布局中调整底部按钮的位置
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bottomActionContainer.getLayoutParams();
        // Expanded (rotation 0): the bar moves down by 122dp and the poster is laid out with 45dp
        // of bottom space. Collapsed (180): the margin returns to 0 and the bottom space to 165dp.
        params.bottomMargin = DensityUtil.dp2px(closeIconState == 0 ? -122 : 0);
        bottomActionContainer.requestLayout();

        // 修改poster 控件的布局
        layoutPosterView(DensityUtil.dp2px(closeIconState == 0 ? 45 : 165));

        // Relayout refreshes the poster content, so the photos are reassigned from
        // originalBitmaps, which drops any filter shown.
        refreshPosterBitmaps();

        // 切换closeIcon
        closeIcon.setRotation(180 - closeIconState);
    }

    /**
     * 重新计算出位置 布局 poster view
     * @param bottomHeight
     */
    private void layoutPosterView(int bottomHeight) {
        // Fits the poster to the screen width less 100 pixels, then shrinks it to the free height
        // if too tall. Example with a 3:4 poster on 1080x1920 where dp2px(55) is 165 and the
        // bottom is 495: free height 1260, width 980 gives height 1306, too tall, so width becomes
        // 1260 * 3 / 4 = 945 and height 1260.
        int topBarHeight = DensityUtil.dp2px(55);
        int ubbCenterHeight = DensityUtil.getScreenHeight() - topBarHeight - bottomHeight; // 中间显示区域的高度

        int ubbContainerWidth = DensityUtil.getScreenWidth() - 100;
        float posterHeight = posterInfo.height;
        float posterWidth = posterInfo.width;
        int ubbContainerHeight = (int) (ubbContainerWidth * posterHeight / posterWidth);

        if (ubbContainerHeight > ubbCenterHeight) {
            ubbContainerWidth = (int) (ubbCenterHeight * posterWidth / posterHeight);
            ubbContainerHeight = ubbCenterHeight;
        }


        // A banner slot is reserved only when ads are enabled and more than 60dp of vertical space
        // is left around the poster; in the example above 0 is left, so there is none.
        hasBannerMargin = AdConfigHelper.getInstance().isAdEnabled() &&
                ubbCenterHeight - ubbContainerHeight > DensityUtil.dp2px(60);
        // Centers the poster vertically in the space between the top bar and the bottom panel;
        // when a banner is reserved the poster is pushed down a further 30dp.
        int ubbContainerTopMargin = topBarHeight +
                (DensityUtil.getScreenHeight() - topBarHeight - bottomHeight - ubbContainerHeight) / 2 ;


        if (hasBannerMargin) {
            // 为banner广告留出位置
            ubbContainerTopMargin += DensityUtil.dp2px(30);
        }

        FrameLayout.LayoutParams ubbContainerParam = (FrameLayout.LayoutParams) composeContainer.getLayoutParams();
        ubbContainerParam.gravity = Gravity.CENTER_HORIZONTAL;
        ubbContainerParam.width = ubbContainerWidth;
        ubbContainerParam.height = ubbContainerHeight;
        ubbContainerParam.topMargin = ubbContainerTopMargin;
        composeContainer.requestLayout();

        // The template, canvas size and delegate are handed over before refreshContent so the
        // poster redraws for the new size.
        posterView.setComposeInfo(posterInfo);
        posterView.setCanvasSize(ubbContainerWidth,ubbContainerHeight);
        posterView.setPosterComposeViewDelegate(this);
        posterView.refreshContent();

        // Called after hasBannerMargin is recomputed, so the banner appears or hides to match the
        // new layout.
        updateBannerAd();
    }

    // 重新赋值
    private void refreshPosterBitmaps() {
        // Shows the unfiltered images, so any filtered result is no longer displayed after this.
        posterView.setMaskImages(originalBitmaps);
    }

    /**
     * 隐藏背景遮挡
     */
    private void onBgSpaceClicked() {
        // Tapping the empty background clears every selection and falls back to the style list.
        hidePhotoFloatBar();
        clearPosterSelection();
        textStickerComposeView.deselectAll();
        hideStylePanel();
    }

    private void clearPosterSelection() {
        if (posterView!=null) {
            posterView.clearSelection();
        }

    }

    private void showFilterBack() {
        ViewAnimUtils.slideInFromBottom(subFilterContainer,View.VISIBLE);
    }

    private void onFilterBackHidden() {

    }

    private void layoutSubViews() {

    }

    private void hidePhotoFloatBar() {
        // Only acts while the filter bar is showing, so a repeat call does not replay the slide
        // animation.
        if (filterBar.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideInFromBottom(filterBar,View.INVISIBLE);
            filterConfigView.setVisibility(View.INVISIBLE);
            photoFloatBar.setVisibility(View.INVISIBLE);
            onFilterBackHidden();
        }

    }


    private void setSaveEnabled(boolean e) {
        // Only enables or disables the text background button; the save button is unaffected.
        btn_text_bg_color.setEnabled(e);
    }

    // 获取有多少张照片
    private void readIntentExtras() {
        // Reads the photo paths and optional template id and count, then picks the template and
        // sets the default text style; initViews relies on everything set here.
        Intent intent = getIntent();
        if (intent!=null) {
            Intent i = getIntent();
            Bundle extras = i.getExtras();
            if (extras!=null) {
                photoPaths = extras.getStringArrayList("CollageIds");

                if (i.hasExtra("post_imagecount")) {
                    postImageCount = i.getIntExtra("post_imagecount",0);
                }
                if (i.hasExtra("post_resid")) {
                    postResId = i.getIntExtra("post_resid",0);
                }
            }
        }

        // 获取 posterInfo
        if (postResId > 0) {
            posterInfo = PosterInfoManager.getInstance().findPosterById(postResId);
        }
        if (posterInfo == null) {
            posterInfo = PosterInfoManager.getInstance().pickRandomByMaskCount(photoPaths.size());
        }

        // 默认 filtercollection
        filterGroups = new ArrayList<>();
        filterGroups.addAll(FilterManager.getInstance().getGroups());

        selectIndexFilterIds.put(0,0);

        // Defaults before any text is edited: white text, black stroke and shadow, stroke progress
        // 10 (width 2) and shadow progress 60 (offset 2).
        shadowProgress = 60;
        strokeWidth = 10;
        strokeColor = Color.BLACK;
        shadowColor = Color.BLACK;
        textColor = Color.WHITE;


        // Captured before the sticker config is parsed so parseStickerConfig can put this category
        // first.
        ownStickerCategory = StickerManager.getInstance().getDownloadedCategory();
    }

    // 首次打开poster
    private void loadInitialPhotos() {
        // With no paths only a toast is shown; the poster stays empty and nothing is loaded.
        if (photoPaths!=null && photoPaths.size() >0) {
            uploadPhotos();
        } else {
            Toast.makeText(this,"No photo to show",Toast.LENGTH_SHORT).show();
        }
    }

    private void uploadPhotos() {
        try {
            showLoading();

            // Photo paths are parsed as URIs and decoded by PhotoLoadTask with request code 0, so
            // the result lands in the first branch of onPhotosSelected; the maximum size is scaled
            // to the number of images.
            List<String> paths = photoPaths;
            ArrayList<Uri> uris = new ArrayList<>();
            for (int i=0;i < paths.size();i++) {
                uris.add(Uri.parse(paths.get(i)));
            }

            collageLoader = new PhotoLoadTask();
            collageLoader.setRequestCode(0);
            collageLoader.setListener(PosterComposeActivity.this);
            collageLoader.setUris(uris);
            collageLoader.setMaxSize(ImageSizeUtils.getMaxSizeForImageCount(uris.size()));
            collageLoader.execute(uris);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wrapped so a call made before loadingView is bound does not crash; hideLoading has no such
     * guard.
     */
    public void showLoading() {
        try {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideLoading() {
        loadingView.hide();
        loadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the UI thread after a successful save: opens the share screen for the saved file and
     * re-enables saving.
     */
    private void onPhotoShared(File cachefile) {
        PhotoShareActivity.start(this, Uri.fromFile(cachefile));
        hideLoading();
        saveButton.setEnabled(true);
    }

    private void composeAndSave() {
        // Runs on the background thread started by saveClicked; the poster image is taken first
        // and text and stickers are painted over it at full resolution.
        resultBitmap = posterView.getImageResult();
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(4);
        // The draw filter adds anti-aliasing and bitmap filtering so overlays scaled up from
        // screen size keep smooth edges.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // Overlays are laid out in screen pixels, so they are scaled by image width over view
        // width; a 2160-pixel image over a 1080-pixel view gives a scale of 2.
        float scale = resultBitmap.getWidth() * 1f / textStickerComposeView.getWidth();

        // 先把 文字绘制
        if (!textStickerComposeView.isEmpty()) {
            textStickerComposeView.drawStickers(canvas, scale, paint);
        }

        // 把贴纸绘制
        if (stickerComposeView.hasStickers()) {
            stickerComposeView.drawStickers(canvas,scale,paint);
        }

        // On a failed write only the spinner and save button are restored; no message is shown.
        File file = PhotoFileUtils.saveBitmapToStorage(resultBitmap);
        if (file == null) {
            runOnUiThread(()->{
                hideLoading();
                saveButton.setEnabled(true);
            });
            return;
        }
        // Media store is refreshed before sharing so the new file is visible to other apps.
        PhotoFileUtils.refreshMediaStore(file.getAbsolutePath(),this);
        runOnUiThread(()->onPhotoShared(file));
    }

    private void saveClicked() {
        // The save button stays disabled until composeAndSave reports back, which blocks a second
        // save while one is running.
        saveButton.setEnabled(false);
        showLoading();
        // Clearing the selection first keeps selection marks out of the captured image.
        posterView.clearSelection();

        Thread composeThread = new Thread(()->composeAndSave());
        composeThread.start();
    }


    private void onAllFiltersReady() {
        // 所有resultBitmap 重新赋值
        if (posterView!=null) {
            // Reassigns every mask from resultBitmaps after a filter was applied to all photos.
            posterView.setMaskImages(resultBitmaps);
        }
        hideLoading();
    }

    private void applyFilterInBackground(FilterInfo filterInfo) {
        // Runs on the thread started by applyFilter. With a mask selected only that photo is
        // filtered; otherwise every photo is filtered. The source is always the unfiltered
        // original, so filters never stack.
        if (posterView!=null && posterView.getSelectIndex() >= 0) {
            int selectedIndex = posterView.getSelectIndex();
            Bitmap originalBitmap = originalBitmaps.get(selectedIndex);
            // Records the filter per mask so openFilterGroup can show the matching selection
            // later.
            selectIndexFilterIds.put(selectedIndex,filterInfo.getFilterId());
            Bitmap bm;
            // Groups 110 and 109, marked as glitch, build a program at filterLevel and apply it at
            // full strength; other groups pass filterLevel to applyPreset as the strength.
            if (filterInfo.getGroupId() == 110 || filterInfo.getGroupId() == 109) { // glitch
                bm = FilterUtils.applyFilter(this,originalBitmap,filterInfo.getGlitchProgram(filterLevel),1.0F);
            } else {
                bm = FilterUtils.applyPreset(this,originalBitmap,filterInfo.getCommonFilterInfo(),filterLevel);
            }

            // The filtered result replaces the shown image while originalBitmaps stays untouched,
            // so choosing none can restore it.
            resultBitmaps.set(selectedIndex,bm);
            // Only the one changed mask is updated on the UI thread, and that call also hides the
            // spinner.
            runOnUiThread(()->onSinglePhotoReady(selectedIndex,bm));
        } else {
            for (int i=0;i<originalBitmaps.size();i++) {
                Bitmap originalBitmap = originalBitmaps.get(i);
                selectIndexFilterIds.put(i,filterInfo.getFilterId());
                Bitmap bm;
                if (filterInfo.getGroupId() == 110 || filterInfo.getGroupId() == 109) { // glitch
                    bm = FilterUtils.applyFilter(this,originalBitmap,filterInfo.getGlitchProgram(filterLevel),1.0F);
                } else {
                    bm = FilterUtils.applyPreset(this,originalBitmap,filterInfo.getCommonFilterInfo(),filterLevel);
                }

                resultBitmaps.set(i,bm);
            }
            runOnUiThread(()->onAllFiltersReady());
        }
    }


    private void applyFilter(FilterInfo filterInfo) {
        // The spinner is shown before the thread starts; onSinglePhotoReady or onAllFiltersReady
        // hides it when the thread finishes.
        Analytics.logEvent("Filter_Use_Event","resid",String.valueOf(filterInfo.getFilterId()));

        // 应用此
        showLoading();
        new Thread(()->applyFilterInBackground(filterInfo)).start();

    }

    private void showPhotoFloatBar() {
        // Mode and tab highlight are set even when the bar is already visible; only the slide
        // animation is skipped.
        mode = 1;
        btn_filter.setSelected(true);
        styleButton.setSelected(false);

        if (filterBar.getVisibility() == View.VISIBLE) {
            return;
        }
        photoFloatBar.setVisibility(View.VISIBLE);
        ViewAnimUtils.slideInFromBottom(filterBar,View.VISIBLE);
    }

    private void showStickerBar() {
        // The sticker bar shares actionContainer with the text bar, so it only slides in while the
        // container is hidden.
        if (actionContainer.getVisibility() != View.VISIBLE && stickerBar.getVisibility() != View.VISIBLE) {
            mode = 2;
            ViewAnimUtils.slideVerticalWithSubView(actionContainer,View.VISIBLE,stickerBar);
        }
    }

    // 替换图片
    private void pickReplacePhoto() {
        // Request code 1004 is handled in onActivityResult, which loads the chosen photo through
        // addPhotoFromUri.
        NewSinglePhotoSelectorActivity.startForResult(this,1004);
    }

    private void flipPhotoH() {
        posterView.updateSelectedMask();
    }

    private void flipPhotoV() {
        posterView.resetSelectedMask();
    }

    private void rotatePhoto() {
        posterView.clearSelectedMask();
    }

    private void showTextPanel() {
        // 显示 文字功能按钮
        setSaveEnabled(true);
        showTextFunctionBar();
        clearPosterSelection();
        mode = 3;
        textStickerComposeView.setVisibility(View.VISIBLE);

        // The first visit adds a text sticker so there is something to edit; later visits reselect
        // the last one.
        if (textStickerComposeView.isEmpty()) {
            textStickerComposeView.addText();
        } else {
            textStickerComposeView.selectLastSticker();
        }
    }

    private void showTextFunctionBar() {
        // Slides in only while actionContainer is hidden; refreshing the background groups first
        // lets a purchase or download show up.
        if (actionContainer.getVisibility() != View.VISIBLE && layout_text_function_view.getVisibility() != View.VISIBLE) {
            mode = 3;
            text_bg_group_view.refresh();
            ViewAnimUtils.slideVerticalWithSubView(actionContainer,View.VISIBLE,layout_text_function_view);
        }
    }

    private void closeTextPanel() {
        // hideFilterBar hides whichever bar is in actionContainer and resets mode to 0, so closing
        // text also closes a visible sticker bar.
        hideFilterBar();
        clearPosterSelection();
        textStickerComposeView.deselectAll();
        mode = 0;
        if (posterView!=null) {
            posterView.clearSelection();
        }
    }

    private void showStickerPanel() {
        // Text selection is cleared so text and sticker editing are not active together.
        showStickerBar();
        clearPosterSelection();
        textStickerComposeView.deselectAll();

        mode = 2;
        stickerComposeView.setVisibility(View.VISIBLE);
    }

    private void hideStickerBar() {
        if (actionContainer.getVisibility() == View.VISIBLE && stickerBar.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideVerticalWithSubView(actionContainer,View.INVISIBLE,stickerBar);
        }
    }

    private void hideFilterBar() {
        if (actionContainer.getVisibility() == View.VISIBLE) {
            // Chooses the sticker bar if it is showing, otherwise the text bar, as the sub view to
            // slide out with the container.
            ViewGroup subBar = stickerBar.getVisibility() == View.VISIBLE ? stickerBar : layout_text_function_view;
            ViewAnimUtils.slideVerticalWithSubView(actionContainer,View.INVISIBLE,subBar);
        }
        filterConfigView.setVisibility(View.INVISIBLE);
        mode = 0;
    }

    private void hideTextFunctionBar() {
        if (actionContainer.getVisibility() == View.VISIBLE && layout_text_function_view.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideVerticalWithSubView(actionContainer,View.INVISIBLE,layout_text_function_view);
        }
    }

    private void showTextBgPanel() {
        // Selects one of the three text sub panels and its tab button and hides the other two;
        // showTextFontPanel and showTextColorPanel follow the same pattern.
        btn_text_color.setSelected(false);
        btn_text_font.setSelected(false);
        btn_text_bg_color.setSelected(true);
        ly_color_container.setVisibility(View.INVISIBLE);
        ly_font_container.setVisibility(View.INVISIBLE);
        ly_text_bg_color_view.setVisibility(View.VISIBLE);
    }

    private void showTextFontPanel() {
        btn_text_color.setSelected(false);
        btn_text_font.setSelected(true);
        btn_text_bg_color.setSelected(false);
        ly_font_container.setVisibility(View.VISIBLE);
        ly_color_container.setVisibility(View.INVISIBLE);
        ly_text_bg_color_view.setVisibility(View.INVISIBLE);
    }


    private void showTextColorPanel() {
        btn_text_color.setSelected(true);
        btn_text_font.setSelected(false);
        btn_text_bg_color.setSelected(false);
        ly_font_container.setVisibility(View.INVISIBLE);
        ly_color_container.setVisibility(View.VISIBLE);
        ly_text_bg_color_view.setVisibility(View.INVISIBLE);
    }

    // ------------- 切换功能栏 -------------------

    private void showPhotoReplace() {
        // Expands the bottom panel if collapsed, drops text selection and swaps the style list for
        // the photo float bar.
        collapseBottomPanel();
        textStickerComposeView.deselectAll();
        hideStyleContainer();

        showPhotoFloatBar();
    }

    private void onSinglePhotoReady(int index,Bitmap bitmap) {
        // Places one filtered image in its mask and ends the spinner started by applyFilter.
        if (posterView!=null) {
            posterView.setMaskBitmap(index,bitmap);
        }
        hideLoading();
    }

    // 隐藏风格
    private void hideStyleContainer() {
        // Returns early when the style list is already hidden, so the slide is not replayed.
        if (styleContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        ViewAnimUtils.slideInFromBottom(styleContainer,View.INVISIBLE);
    }

    // 取消文字与贴纸的选中状态 返回当前是否处于某个功能栏
    private boolean dismissEditing() {
        // Always drops text and sticker selection, then reports whether a function bar (mode not
        // 0) was open, also closing the filter detail in that case.
        if (textStickerComposeView.getVisibility() == View.VISIBLE) {
            textStickerComposeView.deselectAll();
        }
        if (stickerComposeView.getVisibility() == View.VISIBLE) {
            stickerComposeView.deselectAll();
        }
        if (mode == 0) {
            return false;
        }
        if (filterDetailView.getVisibility() == View.VISIBLE) {
            hideFilterDetail();
        }
        return true;
    }

    // ------------------------------------------------------ 滤镜相关的方法 ----------------------------------
    private void openFilterGroup(int groupId) {
        // Restores the filter last used for the selected mask, or for mask 0 when none is
        // selected; failures here are caught so the group still opens.
        try {
            if (posterView != null) {
                int selectedIndex = posterView.getSelectIndex();
                if (selectedIndex >= 0) {
                    // 恢复当前index 的 滤镜
                    filterScrollView.setSelectInfoId(selectIndexFilterIds.get(selectedIndex));
                } else {
                    filterScrollView.setSelectInfoId(selectIndexFilterIds.get(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The group must be known to FilterManager; onGroupClick only calls this after hasGroup is
        // true.
        FilterGroup filterGroup = FilterManager.getInstance().findGroupById(groupId);
        filterScrollView.setTextbgColor(filterGroup.hexColor);
        filterScrollView.setFilterData(filterGroup.filterInfos);
        showFilterBack();
    }

    private void showFilterDetail(FilterGroup groupInfo) {
        filterDetailView.setGroupInfo(groupInfo);
        ViewAnimUtils.fadeVisibility(filterDetailView,View.VISIBLE);
    }

    private void hideFilterDetail() {
        ViewAnimUtils.fadeVisibility(filterDetailView,View.INVISIBLE);
    }

    private void hideFilterBack() {
        hideFilterSubContainer();
        filterConfigView.setVisibility(View.INVISIBLE);
    }

    private void hideFilterSubContainer() {
        ViewAnimUtils.slideInFromBottom(subFilterContainer,View.INVISIBLE);
    }

    // --------------------------- 处理文字编辑相关事件 ---------------------------
    private void editSelectedText() {
        // Opens the input layer, then edits the selected text sticker if any; otherwise it
        // prefills the field from a selected poster text decoration and selects all of it for
        // replacement.
        if (textStickerComposeView!=null) {
            textStickerComposeView.showTextInput();
            DecorateRender decorateRender = posterView.getSelectedDecorate();
            if (textStickerComposeView.isStickerSelected()) {
                textStickerComposeView.editSelectedText();
            } else {
                if (decorateRender != null && decorateRender instanceof TextDecorateRender) {
                    textInputEdit.setText(((TextDecorateRender) decorateRender).getText());
                    textInputEdit.setSelection(textInputEdit.getText().length());
                    textInputEdit.selectAll();

                }
            }
        }
    }

    private void resetTextDefaults() {
        // Adds a new text sticker and resets the stored style; stroke and shadow colors are set to
        // 0 here and showTextColorPicker turns 0 into black when a picker opens. Stroke progress
        // 20 gives width 4.
        setSaveEnabled(true);
        textStickerComposeView.addText();
        textColor = Color.WHITE;
        shadowColor = 0;//阴影颜色
        strokeColor = 0; //描边颜色
        shadowProgress = 60; //阴影偏移进度
        strokeWidth = 20; //描边宽度
    }

    private void showTextColorPicker(int newMode) {
        // Switches the palette between text (0), stroke (1) and shadow (2), shows only the
        // matching seek bar, and applies the stored values at once so the sticker matches the
        // controls.
        currentComposeType = newMode;
        fontColorButton.setSelected(newMode==0);
        shadowColorButton.setSelected(newMode==2);
        strokeColorButton.setSelected(newMode==1);

        shadow_seek_bar.setVisibility(newMode==2?View.VISIBLE:View.INVISIBLE);
        stroke_seek_bar.setVisibility(newMode==1?View.VISIBLE:View.INVISIBLE);
        ly_font_container.setVisibility(View.INVISIBLE);
        ly_color_container.setVisibility(View.VISIBLE);
        // A stored 0 means unset, so black is used.
        if (strokeColor == 0) {
            strokeColor = Color.BLACK;
        }
        if (shadowColor == 0) {
            shadowColor = Color.BLACK;
        }
        // The palette highlights the stored color of the chosen property.
        int selectId = newMode == 0? textColor : (newMode==1?strokeColor:shadowColor);
        colorScrollView.setColorSelected(selectId);
        if (newMode == 1) {
            textStickerComposeView.setTextStickerStrokeColor(strokeColor);
            textStickerComposeView.setTextStickerStrokeWidth(strokeWidth / 5);
        } else if (newMode == 2) {
            textStickerComposeView.setTextShadowColor(shadowColor);
            int offset = (int)((double)shadowProgress / 100 * 20 - 10);
            textStickerComposeView.setTextStickerShadowOffset(offset);
        }

    }

    private void syncTextColorSelection() {
        // Pushes the stored values back into the controls for the current property; setting a seek
        // bar's progress may fire seekBarListener, which writes the same values again.
        int mode = currentComposeType;
        if (mode == 0) { // text color
            colorScrollView.setColorSelected(textColor);
        } else if (mode == 1) {
            stroke_seek_bar.setProgress(strokeWidth);
            colorScrollView.setColorSelected(strokeColor);
        } else if (mode == 2){
            shadow_seek_bar.setProgress(shadowProgress);
            shadow_seek_bar.setTextProgressString(String.valueOf(shadowProgress - 50));
            colorScrollView.setColorSelected(shadowColor);
        }
    }


    private void showSaveConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.tip));
        builder.setMessage(getResources().getString(R.string.ui_save_tip));
        // The positive button, labelled no, only closes the dialog; the negative button, labelled
        // yes, finishes the activity and discards the edit.
        builder.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onBackPressedAction() {
        // Back first closes the filter detail if it is open; only otherwise is the leave
        // confirmation shown.
        if (filterDetailView.getVisibility() == View.VISIBLE) {
            hideFilterDetail();
        } else {
            showSaveConfirmDialog();
        }
    }


    private void initViews() {
        // Binds every view and listener; readIntentExtras must have run first, because
        // initStyleScroll and layoutPosterView read photoPaths and posterInfo.
        bgSpaceLayer = findViewById(R.id.ly_bg_space);
        bgSpaceLayer.setOnClickListener(commonClickListener);
        composeContainer = findViewById(R.id.compose_container);
        bottomActionContainer = findViewById(R.id.bottom_action_container);
        closeIcon = findViewById(R.id.icon_close);
        styleCloseButton = findViewById(R.id.btn_style_close);
        backButton = findViewById(R.id.btn_back);
        saveButton = findViewById(R.id.btn_save);

        styleCloseButton.setOnClickListener(commonClickListener);
        backButton.setOnClickListener(commonClickListener);
        saveButton.setOnClickListener(commonClickListener);

        loadingView = findViewById(R.id.avi_loading);
        loadingView.setVisibility(View.INVISIBLE);
        posterView = findViewById(R.id.view_poster);

        actionContainer = findViewById(R.id.ly_action_container);
        actionContainer.setVisibility(View.INVISIBLE);

        // Each group is bound before the config loads below, because the parse methods push their
        // results into these views.
        initBottomTabs();
        initStyleScroll();
        bindPhotoFloatBar();

        filterConfigView = findViewById(R.id.filter_config_view);

        // ---------------------------------------------- 滤镜 模块 ---------------------------------------------
        filterBar = findViewById(R.id.lsq_filter_bar);
        subFilterContainer = findViewById(R.id.sub_filter_container);
        initFilterScrollViews();
        initFilterGroupScroll();
        initFilterDetailView();
        initTextViews();

        initStickerView();
        initStickerBar();

        // Remote fetches are requested before the bundled assets are parsed; each successful parse
        // replaces the current lists, so what is shown comes from whichever parse ran last.
        fetchFilterRemoteConfig();
        loadFilterConfig();
        fetchStickerRemoteConfig();
        loadStickerConfig();

        // The banner is bound before the first layout because layoutPosterView ends by calling
        // updateBannerAd.
        initBannerAd();
        initBottomPanelHeight();

        if (AdConfigHelper.getInstance().isAdEnabled()) {
            // 广告预加载
            NativeAdManager.getInstance(AdConfigHelper.getInstance().saveWallPlacement,AdConfigHelper.getInstance().saveWallAdId,"").fetchAd();
        }

        // Paired with removeListener in onDestroy; purchase results arrive in onPurchaseResult.
        BillingHelper.getInstance().addListener(this);
    }

    // -------------------------------------- 底部界面切换按钮组 ---------------------------
    private void initBottomTabs() {
        styleButton = findViewById(R.id.btn_styles);
        btn_filter = findViewById(R.id.btn_filter);
        btn_sticker2 = findViewById(R.id.btn_sticker);
        btn_text = findViewById(R.id.btn_text);
        // The style tab starts selected because the style list is the first panel shown.
        styleButton.setSelected(true);
        styleButton.setOnClickListener(clickListener);
        btn_filter.setOnClickListener(clickListener);
        btn_sticker2.setOnClickListener(clickListener);
        btn_text.setOnClickListener(clickListener);
    }

    private void initBottomPanelHeight() {
        // The first layout assumes the expanded panel, matching closeIcon's initial rotation of 0.
        layoutPosterView(DensityUtil.dp2px(165));
    }

    private void initBannerAd() {
        bannerAdView = findViewById(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            // A callback is set only when ads are enabled; onFirstShowAd re-runs updateBannerAd so
            // a banner that loads after layout can appear.
            bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked","in","PosterCompose");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow","in","PosterCompose");
                    updateBannerAd();
                }
            });
        }
    }

    private void updateBannerAd() {
        // Hidden when no slot was reserved or no ad has loaded yet.
        if (!hasBannerMargin || !bannerAdView.hasLoaded()) {
            bannerAdView.setVisibility(View.GONE);
            return;
        }
        // Already visible: return so the slide-in does not replay on every relayout.
        if (bannerAdView.getVisibility() == View.VISIBLE) {
            return;
        }

        bannerAdView.setVisibility(View.VISIBLE);

        if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
            ViewAnimUtils.slideHorizontal(bannerAdView,View.VISIBLE);
        }

    }



    private void initTextViews() {
        layout_text_function_view = findViewById(R.id.layout_text_function_view);
        layout_text_function_view.setVisibility(View.INVISIBLE);

        ((LinearLayout) findViewById(R.id.lsq_colorParamView)).setVisibility(View.GONE);
        btn_text_color = findViewById(R.id.btn_text_color);
        btn_text_font = findViewById(R.id.btn_text_font);

        // ----------------------------- add text bar --------------------------
        btn_text_add = findViewById(R.id.btn_text_add);
        btn_text_input = findViewById(R.id.btn_text_input);

        // ------------------------------ 文本关闭
        ly_text_close = findViewById(R.id.btn_text_close);
        ly_text_close.setVisibility(View.VISIBLE);

        // ----------------- sub items
        fontColorButton = findViewById(R.id.lsq_fontColorButton);
        strokeColorButton = findViewById(R.id.lsq_strokeColorButton);
        shadowColorButton = findViewById(R.id.lsq_shadowColorButton);

        // 背景色按钮
        btn_text_bg_color = findViewById(R.id.btn_text_bg_color);
        ly_color_container = findViewById(R.id.ly_color_container);
        ly_font_container = findViewById(R.id.ly_font_container);
        fontScrollView = findViewById(R.id.font_scroll_view);
        fontScrollView.setItemClickedListener(this);
        colorScrollView = findViewById(R.id.color_scroll_view);
        colorScrollView.setListener(textColorListener);


        shadow_seek_bar = findViewById(R.id.shadow_seek_bar);
        // Progress is set before the listener is attached, so this initial value does not fire
        // seekBarListener.
        shadow_seek_bar.setProgress(shadowProgress );
        shadow_seek_bar.setOnSeekBarChangeListener(seekBarListener);
        shadow_seek_bar.setVisibility(View.INVISIBLE);

        stroke_seek_bar = findViewById(R.id.stroke_seek_bar);
        stroke_seek_bar.setProgress(strokeWidth);
        stroke_seek_bar.setOnSeekBarChangeListener(seekBarListener);
        stroke_seek_bar.setVisibility(View.INVISIBLE);
        // 初始化 文本背景色控件
        initTextBgViews();
        btn_text_font.setSelected(true);
        btn_text_color.setOnClickListener(clickListener);
        btn_text_font.setOnClickListener(clickListener);
        btn_text_add.setOnClickListener(clickListener);
        btn_text_input.setOnClickListener(clickListener);
        ly_text_close.setOnClickListener(clickListener);
        fontColorButton.setSelected(true);
        fontColorButton.setOnClickListener(clickListener);
        strokeColorButton.setOnClickListener(clickListener);
        shadowColorButton.setOnClickListener(clickListener);
        btn_text_bg_color.setOnClickListener(clickListener);
        textStickerComposeView = findViewById(R.id.lsq_text_stickerView);

        textInputEdit = findViewById(R.id.edit_text_input);

        inputLayer = findViewById(R.id.ly_input);
        textInputCancelButton = findViewById(R.id.btn_input_cancel);
        textInputCompleteButton = findViewById(R.id.btn_input_complete);
        textInputCompleteButton.setOnClickListener(clickListener);
        textInputCancelButton.setOnClickListener(clickListener);
        // The compose view is given the input layer and edit field, and reports sticker events
        // back through the Delegate methods.
        textStickerComposeView.setInputLayout(inputLayer);
        textStickerComposeView.setTextInput(textInputEdit);
        textStickerComposeView.setDelegate(this);
    }

    // ---------------------------------------- 贴纸相关

    private void initStickerView() {
        stickerComposeView = findViewById(R.id.view_stickerview);
        // The compose view reports a picked sticker or null; onStickerPicked switches bars based
        // on which.
        stickerComposeView.setStickerViewActionLisener(info -> {
            onStickerPicked(info);
        });

    }

    private void initStickerBar() {
        stickerBar = findViewById(R.id.lsq_sticker_bar);
        stickerPageScrollView = findViewById(R.id.sticker_page_scroll_view);
        stickerPageScrollView.setDelegate(this);
        // The same list object is later refilled by parseStickerConfig.
        stickerPageScrollView.setCategoryListInfo(stickerCategories);
    }

    // 贴纸被选中时隐藏文字功能栏 否则隐藏贴纸栏
    private void onStickerPicked(StickerInfo info) {
        // A picked sticker makes sticker the active mode and drops text and poster selection; null
        // means nothing is selected, so the sticker bar hides.
        if (info != null) {
            mode = 2;
            textStickerComposeView.deselectAll();
            if (posterView != null) {
                posterView.clearSelection();
            }
            hideTextFunctionBar();
        } else {
            hideStickerBar();
        }
    }

    @Override
    public void onItemClick(PatternInfo clickInfo) {
        // Choosing a pattern clears the solid color choice and marks the group the pattern came
        // from.
        color_text_bg_view.clearSelection();
        text_bg_group_view.setPositionSelected(text_bg_group_view.getClickIndex());


        if (textStickerComposeView!=null) {
            textStickerComposeView.setTextBGColor(clickInfo);
        }
    }

    private void applyBgGroup(PatternGroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        // Loads the group's patterns and preselects the current background, using id 0 when only a
        // solid color or nothing is set, before revealing the panel from the tapped point.
        text_bg_page_view.setData(groupInfo.getBgInfos());
        text_bg_page_view.setSelectedId(textBgInfo == null ? 0 : textBgInfo.resId);
        revealBgPanel(lastClickLocation);
    }

    private void initTextBgViews() {
        style_text_bg_backButton = findViewById(R.id.btn_text_bg_back);
        style_text_bg_backButton.setOnClickListener(clickListener);
        ly_text_bg_color_view = findViewById(R.id.ly_text_bg_color_view);
        ly_text_bg_color_view.setVisibility(View.INVISIBLE);
        color_text_bg_view = findViewById(R.id.color_text_bg_view);
        text_bg_page_view = findViewById(R.id.text_bg_page_view);
        text_bg_group_view = findViewById(R.id.text_bg_group_view);

        sub_text_bg_view_container = findViewById(R.id.sub_text_bg_view_container);

        color_text_bg_view.setListener(bgColorListener);

        // This bar shares seekBarListener; its listener is attached before setProgress(100), so
        // the call fires the listener with the current compose type (0 at start, which does
        // nothing).
        TextSeekBar text_bg_seek_bar = findViewById(R.id.text_bg_seek_bar);
        text_bg_seek_bar.setOnSeekBarChangeListener(seekBarListener);
        text_bg_seek_bar.setProgress(100);

        List<PatternInfo> pageInfos = new ArrayList<>();
        List<PatternGroupInfo> groups = new ArrayList(BackgroundGridsManager.getInstance().getDisplayGroups());
        text_bg_group_view.setData(groups);

        // With at least one group the first group's patterns are shown; with none the page starts
        // empty.
        if (groups.size() > 0) {
            pageInfos.clear();
            pageInfos.addAll(groups.get(0).getBgInfos());
        }
        text_bg_page_view.setData(pageInfos);
        text_bg_page_view.setItemClickListener(this);
        text_bg_group_view.setItemClickListener(this);
    }

    private void initFilterDetailView() {
        filterDetailView = findViewById(R.id.filter_detail_view);
        filterDetailView.setListener(this);
    }


    // 初始化滤镜
    private void initFilterScrollViews() {

        filterBackButton = findViewById(R.id.btn_filter_back);
        filterBackButton.setOnClickListener(clickListener);

        subFilterContainer.setVisibility(View.INVISIBLE);

        filterScrollView = findViewById(R.id.filter_scroll_view);
        filterScrollView.setListener(this);


        filterSeekBar = findViewById(R.id.filter_seek_bar);
        // Starts at full strength, matching filterLevel 1.0.
        filterSeekBar.setProgress(100);

        filterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // Applies the level only when the thumb is released, so the filter is not
                // recomputed for every step of a drag; progress 45 gives a level of 0.45.
                public void onStopTrackingTouch(SeekBar seekBar) {

                    int progress = seekBar.getProgress();
                    filterLevel = (float)progress / 100f;


                    if (selectedFilter!= null) {
                        applyFilter(selectedFilter);
                    }
                }
            });
    }

    private void initFilterGroupScroll() {
        filterGroupScrollView = findViewById(R.id.filter_group_scroll_view);
        filterGroupScrollView.setItemClickListener(this);
        // Gets the default groups from readIntentExtras; parseFilterConfig later replaces them.
        filterGroupScrollView.setGroupInfos(filterGroups);
    }


    private void bindPhotoFloatBar() {
        photoFloatBar = findViewById(R.id.ly_photo_float_bar);
        photoReplaceButton = findViewById(R.id.btn_photo_replace);
        photoRotateButton = findViewById(R.id.btn_photo_rotate);
        photoFlipHButton = findViewById(R.id.btn_photo_flip_h);
        photoFlipVButton = findViewById(R.id.btn_photo_flip_v);
        photoCloseButton = findViewById(R.id.btn_photo_close);
        photoReplaceButton.setOnClickListener(clickListener);
        photoRotateButton.setOnClickListener(clickListener);
        photoFlipHButton.setOnClickListener(clickListener);
        photoFlipVButton.setOnClickListener(clickListener);
        photoCloseButton.setOnClickListener(clickListener);
    }

    private void initStyleScroll() {
        styleContainer = findViewById(R.id.ly_poster_styles_container);
        styleScrollView = findViewById(R.id.poster_style_scroll_view);
        // Lists only templates with as many masks as there are photos and highlights the current
        // one.
        styleScrollView.setPosterData(PosterInfoManager.getInstance().filterByMaskCount(photoPaths.size()));
        styleScrollView.setListener(this);
        styleScrollView.setSelectInfoId(posterInfo.resId);
    }

    private void closePhotoFloatBar() {
        // collapseBottomPanel expands the panel if it is collapsed, then every selection is
        // cleared and the style list comes back.
        collapseBottomPanel();

        onBgSpaceClicked();
    }

    private void collapseBottomPanel() {
        // 底部收起时 先展开
        if (((int)closeIcon.getRotation() == 180)) {
            toggleBottomPanel();
        }
    }

    // 加载数据
    private void loadStickerConfig() {
        try {
            // A read or parse failure is only logged; the sticker list keeps its current content.
            parseStickerConfig(AssetUtils.readAssetText(this,"json_home_sticker_config.json"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void parseStickerConfig(String json) {
        // Only a non-null parse replaces the categories, so bad JSON leaves the previous list in
        // place; the view is given the list in either case.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        try {
            // parse json
            ArrayList<StickerCategoryInfo> stickerCategoryInfos = StickerParser.parseCategories(json);
            if (stickerCategoryInfos!=null) {
                stickerCategories.clear();
                if (ownStickerCategory != null) {
                    stickerCategories.add(ownStickerCategory);
                }
                stickerCategories.addAll(stickerCategoryInfos);
            }

            stickerPageScrollView.setCategoryListInfo(stickerCategories);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    //region  不同功能的显示方式

    /**
     * 背景缩放中心点记录执行 点击位置
     * @param point
     */
    private void revealBgPanel(int[] point) {
        // Shows the pattern panel with a circular reveal from the tapped group. The center is the
        // tap point moved by 25dp on each axis, and the end radius is the panel's diagonal, e.g.
        // 300 by 400 gives 500, so the circle covers it fully.
        DebugLog2.logMessage("measureWidth = " + text_bg_page_view.getMeasuredWidth());
        try {
            sub_text_bg_view_container.setVisibility(View.VISIBLE);

            int finalRadius = DensityUtil.dp2px(25);

            int cx = point[0] + finalRadius;
            int cy = point[1] + finalRadius;
            finalRadius = (int) Math.hypot(sub_text_bg_view_container.getMeasuredWidth(), sub_text_bg_view_container.getHeight());
            // Circular reveal exists from API 21; on older versions the panel just becomes
            // visible.
            if (Build.VERSION.SDK_INT >= 21 ) {
                Animator anim = ViewAnimationUtils.createCircularReveal(sub_text_bg_view_container, cx, cy, 0, finalRadius);

                anim.setDuration(200);
                anim.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // 退出的动画
    private void revealHideBgPanel(int[] point) {
        // A null point falls back to the origin, so the circle shrinks toward the top left corner
        // plus 25dp.
        if (point == null) {
            point = new int[2];
            point[0] = 0;
            point[1] = 0;
        }
        int finalRadius = DensityUtil.dp2px(25);

        int cx = point[0] + finalRadius;
        int cy = point[1] + finalRadius;
        finalRadius = (int) Math.hypot(sub_text_bg_view_container.getMeasuredWidth(), sub_text_bg_view_container.getHeight());
        if (Build.VERSION.SDK_INT >= 21) {
            // Shrinks from the full diagonal to 0 and hides the panel only when the animation
            // ends, so it stays visible while shrinking.
            Animator anim = ViewAnimationUtils.createCircularReveal(sub_text_bg_view_container, cx, cy, finalRadius, 0);
            anim.setDuration(200);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    sub_text_bg_view_container.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            anim.start();
        } else {
            // Without the animation API the panel is hidden at once.
            sub_text_bg_view_container.setVisibility(View.INVISIBLE);
        }
    }

    //endregion


    private void parseFilterConfig(String json) {
        // Invalid JSON leaves configObj null and keeps the current groups; a parsed collection
        // replaces them and is pushed to the group picker.
        if (!TextUtils.isEmpty(json)) {
            JSONObject configObj = null;
            try {
                configObj = new JSONObject((json));
            } catch (Exception e) {

                e.printStackTrace();
            }

            if (configObj!=null) {
                ArrayList<FilterGroup> collection = FilterGroupParser.parseFilterGroups(configObj);
                if (collection!=null) {
                    filterGroups.clear();
                    filterGroups.addAll(collection);
                    filterGroupScrollView.setGroupInfos(filterGroups);
                }
            }
        }
    }

    private void loadFilterConfig() {

        try {
            String json = AssetUtils.readAssetText(this, "json_filters_config.json");

            if (!TextUtils.isEmpty(json)) {
                parseFilterConfig(json);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //region remote config
    private void fetchStickerRemoteConfig() {
        // On success the remote value is parsed like the bundled asset and replaces the category
        // list; a failed fetch leaves the asset data in place.
        RemoteConfigManager.getInstance().fetchConfig("home_sticker_config", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult result) throws Exception {
                if (result.success) {
                    parseStickerConfig(result.value);
                }
                return null;
            }
        });
    }

    private void fetchFilterRemoteConfig() {
        // Same flow for filter groups: a successful fetch replaces the groups parsed from the
        // bundled asset.
        RemoteConfigManager.getInstance().fetchConfig("json_filters_config_new", new Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult result) throws Exception {
                if (result.success) {
                    parseFilterConfig(result.value);
                }
                return null;
            }
        });
    }
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent data is read before views are built and photos are loaded last, because the
        // loader's callback writes into posterView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster_compose);
        readIntentExtras();
        initViews();
        loadInitialPhotos();
    }

    @Override
    public void onStyleSelected(TPhotoComposeInfo info, int index) {

        // A new template drops all text and image stickers and is laid out for the expanded panel;
        // photos are reassigned from originals, so filtered results are no longer shown.
        posterInfo = info;

        textStickerComposeView.removeAllStickers();
        stickerComposeView.removeAllStickers();

        initBottomPanelHeight();

        refreshPosterBitmaps();

        try {
            Analytics.logEvent("Story_Use_Event","resId",String.valueOf(info.resId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGroupClick(FilterGroup groupInfo) {
        if (groupInfo == null) {
            return;
        }

        // Groups held by FilterManager open at once; others show the detail view for download or
        // upgrade.
        boolean hasGroup = FilterManager.getInstance().hasGroup(groupInfo.groupId);

        if (hasGroup) {
            DebugLog2.logMessage("open folder");
            openFilterGroup(groupInfo.groupId);
        } else {
            showFilterDetail(groupInfo);
        }

    }

    @Override
    public void onDecorateSelected(DecorateRender render) {
        // A selected text decoration opens the text bar on the font panel with the decoration's
        // font highlighted, and disables the text background button; any other decoration clears
        // selectedTextDecorate.
        if (render instanceof TextDecorateRender) {
            showTextFunctionBar();
            setSaveEnabled(false);
            showTextFontPanel();
            String fontName = ((TextDecorateRender) render).getFontFamily();
            BaseResInfo fontInfo = FontManager.getInstance().findFontByName(fontName);
            if (fontInfo != null) {
                fontScrollView.setSelectedId(fontInfo.resId);
            }
            textStickerComposeView.setVisibility(View.VISIBLE);
            if (render.isSelected()) {
                selectedTextDecorate = (TextDecorateRender) render;
            }
        } else {
            selectedTextDecorate = null;
        }
    }

    @Override
    public void onDownloadResult(boolean success, int groupid) {
        // After a successful download the new group is refreshed into the picker and opened; a
        // failure changes nothing.
        if (success) {
            hideFilterDetail();
            if (filterGroupScrollView != null) {
                filterGroupScrollView.refresh();
            }
            openFilterGroup(groupid);
        }
    }

    @Override
    public void onProRequested() {
        // 购买 Remove ads 事件
        try {
            Analytics.logEvent("Buy_Event","in","FilterDetail");
            // Starts the remove_ad purchase; the outcome comes back through onPurchaseResult.
            BillingHelper.getInstance().buyProduct(this,"remove_ad"); // 调起购买界面
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose() {
        hideFilterDetail();
    }

    @Override
    public void onImagesSwapped(int startTag, int endTag) {
        DebugLog2.logMessage("didPosterComposeMaskExchangeBitmap start = " + startTag + " end = " + endTag);
        // Swaps the originals and the results at both indexes so the two lists stay aligned with
        // the masks after a drag; an out-of-range index skips that list.
        if (originalBitmaps.size() > startTag && originalBitmaps.size() > endTag) {
            Bitmap start = originalBitmaps.get(startTag);
            Bitmap end = originalBitmaps.get(endTag);
            // 交换原图
            originalBitmaps.set(endTag,start);
            originalBitmaps.set(startTag,end);
        }

        // 交换resultImage
        if (resultBitmaps.size() > startTag && resultBitmaps.size() > endTag) {
            Bitmap start = resultBitmaps.get(startTag);
            Bitmap end = resultBitmaps.get(endTag);
            // 交换resultBitmap
            resultBitmaps.set(endTag,start);
            resultBitmaps.set(startTag,end);
        }


    }

    @Override
    public void notifyMaskSelected(PosterMaskView selected) {
        DebugLog2.logMessage("didPosterComposeMaskViewClicked");

        if (selected!=null) {
            // The mask's tag holds its index, which pickReplacePhoto later uses as the replacement
            // slot; with no mask selected the slot falls back to 0.
            currentIndex = (Integer) selected.getTag();
            showPhotoFloatBar();
            hideStyleContainer();
        } else {
            currentIndex = 0;
            hidePhotoFloatBar();
            hideStylePanel();
        }
    }

    private void hideStylePanel() {
        // Marks the style tab and shows the style list, returning early when it is already visible
        // so the slide is not replayed.
        btn_filter.setSelected(false);
        styleButton.setSelected(true);

        if (styleContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        ViewAnimUtils.slideInFromBottom(styleContainer,View.VISIBLE);

    }

    // ----------------------- 点击filter 后返回原图 ----------------

    private void resetPosterBitmaps() {
        // Choosing none restores the original for the selected mask only, or for all masks when
        // none is selected.
        if (posterView!=null && posterView.getSelectIndex() >= 0) {
            int selectedIndex = posterView.getSelectIndex();
            Bitmap origin = originalBitmaps.get(selectedIndex);
            resultBitmaps.set(selectedIndex,origin); // 一直替换 原图
            posterView.setMaskBitmap(selectedIndex,origin);
        } else {
            for (int i=0;i<originalBitmaps.size();i++) {
                Bitmap origin = originalBitmaps.get(i);
                resultBitmaps.set(i,origin);
            }

            if (posterView!=null) {
                posterView.setMaskImages(resultBitmaps);
            }
        }



    }

    @Override
    public void onFilterClick(int groupid, boolean hasGroup) {
    }

    @Override
    public void onFilterSelected(FilterInfo filterInfo, int pos) {

        // Position 0 is the none entry: filters are removed, the current filter is cleared and the
        // strength panel hides.
        if (pos == 0) { // 选择了none
            resetPosterBitmaps();
            selectedFilter = null;
            filterConfigView.setVisibility(View.INVISIBLE);
            return;
        }


        // 获取filterInfo
        if (filterInfo != null) {
            // A different filter loads its default strength into the seek bar (0.8 becomes 80) and
            // is applied; tapping the current filter again only shows or hides the strength panel.
            if (selectedFilter != filterInfo) { // 点击了新的filter
                filterLevel = filterInfo.getFilterLevel();
                filterSeekBar.setProgress((int) (filterLevel * 100));

                selectedFilter = filterInfo;
                applyFilter(filterInfo);
            } else { // 选择了同一个 切换面板的 显示

                if (filterConfigView.getVisibility() == View.VISIBLE) {
                    filterConfigView.setVisibility(View.INVISIBLE);
                } else {
                    filterConfigView.setVisibility(View.VISIBLE);
                }
            }
        }


    }

    @Override
    public void onStickerSelected(StickerInfo info) {

        applySticker(info);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog2.logMessage("onActivityResult resutltCode = " + resultCode);
        // Any result other than RESULT_OK is ignored, including a cancelled photo or sticker pick.
        if (resultCode != RESULT_OK ) {
            return;
        }
        DebugLog2.logMessage("onActivityResult --------------------");

        // 滤镜素材页返回后 主动刷新数据
        if (requestCode == 1003) {
            filterGroupScrollView.refresh();
            if (data.hasExtra("GroupId")) {
                int groupId = data.getIntExtra("GroupId", 100);

                filterGroupScrollView.scrollToGroup(groupId);
                openFilterGroup(groupId);
            }

        } else if (requestCode == 1004) {
            if (data.hasExtra("RequestUriString")) {
                requestUri = data.getStringExtra("RequestUriString");

                addPhotoFromUri(Uri.parse(requestUri));
            }

        } else if (requestCode == 1001 && data != null) {
            // 处理贴纸库 选择的贴纸
            int listId = data.getIntExtra("group_key",0);
            int itemId = data.getIntExtra("rid_key",0);
            stickerPageScrollView.setSelectedListId(listId);
            stickerPageScrollView.refreshStickerPages();
            applySticker(StickerManager.getInstance().findStickerById(itemId));
        }

        DebugLog2.logMessage("onActivityResult");


    }

    private void addPhotoFromUri(Uri uri) {
        try {
            showLoading();
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);
            cropLoader = new PhotoLoadTask();
            cropLoader.setRequestCode(1);
            cropLoader.setListener(this);
            cropLoader.setUris(uris);
            // Replacement uses request code 1 and the same size limit as the initial load, based
            // on the total photo count.
            cropLoader.setMaxSize(ImageSizeUtils.getMaxSizeForImageCount(photoPaths.size()));
            cropLoader.execute(uris);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFilterUsed(int groupid) {
        hideFilterDetail();
    }

    @Override
    public void onTextChanged(String text) {
        if (posterView!=null) {
            // Text typed in the input layer goes straight to the poster's text decoration.
            posterView.setTextString(text);
        }
    }

    @Override
    public void onDataLoaded() {
        // Loaded text data closes the text panel and clears all selection.
        closeTextPanel();
    }

    @Override
    public void onDismissed() {
        // 打开贴纸库
        StickerLibActivity.startForResult(this);
    }

    @Override
    public void onCategorySelected(StickerCategoryInfo categoryInfo) {
        showStickerBar();
    }

    @Override
    public void onStickerClicked(StickerInfo info) {
        applySticker(info);
    }

    @Override
    public void onMoreClick() {
        CustomFilterMaterialActivity.startForResult(this);
    }

    @Override
    public void onFontSelected(TextFontInfo fontInfo) {

        // A selected text sticker gets the font info directly; otherwise the typeface is loaded
        // and set on the poster's text decoration.
        if (fontInfo != null) {

            if (textStickerComposeView!=null) {
                if (textStickerComposeView.isStickerSelected()) {
                    textStickerComposeView.setTextFontInfo(fontInfo);
                } else {
                    posterView.setTextFont(FontManager.loadTypeface(this,fontInfo));
                }

                try {
                    Analytics.logEvent("Text_Sticker_Font","FontName",String.valueOf(fontInfo.displayName));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // ----------------------   text startMove delegate------------------------------
    @Override
    public void onTextStickerStartMove(TextStickerView view) {
        DebugLog2.logMessage("startMoveWithTextSticker");
        // Moving a text sticker enables the text background button and drops poster selection so
        // only the sticker is active.
        if (view!=null) {
            setSaveEnabled(true);
        }

        if (posterView!=null) {
            posterView.clearSelection();
        }

    }

    @Override
    public void onTextStickerCountChanged(int count) {
        // With no text stickers left the background button is disabled and the text bar slides
        // away.
        if (count <= 0 ) { // 禁用掉背景button
            setSaveEnabled(false);
            hideTextFunctionBar();
        }

    }

    @Override
    public void onTextStickerSelected(TextStickerView view) {
        // A selected sticker enters text mode. On deselect the bar hides only if no poster
        // decoration is selected, since that decoration still uses the bar.
        if (view!=null) {
            // 展示文本功能
            mode = 3;
            setSaveEnabled(true);
            showTextFunctionBar();
        } else {
            if (posterView!=null && !posterView.isDecorateSelected()) {
                hideTextFunctionBar();
            }
        }

        if (posterView!=null) {
            posterView.clearSelection();
        }


    }

    @Override
    public void onGroupSelected(PatternGroupInfo info, int[] location) {
        // The tap location is kept so the hide animation can shrink back to the same point.
        lastClickLocation = location;
        applyBgGroup(info);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the paths, the number of shown images and the replacement slot.
        outState.putStringArrayList("ImageIds", photoPaths);
        outState.putInt("imagesCounts", resultBitmaps.size());
        outState.putInt("selectIndex",currentIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on every return so items downloaded or bought in another screen show up.
        if (filterGroupScrollView != null) {
            filterGroupScrollView.refresh();
        }

        // 贴纸界面刷新
        if (stickerPageScrollView!=null) {
            stickerPageScrollView.refreshCategoryItems();
        }

    }

    @Override
    public void onProcessStart(int requestCode) {
        DebugLog2.logMessage("PosterComposeActivity StartProcessing");
    }

    @Override
    public void onPhotosSelected(ArrayList<Bitmap> bitmaps, int requestCode) {
        hideLoading();
        // Request 0 is the initial load: originalBitmaps gets copies of the references, and
        // resultBitmaps becomes the loader's own list, so both start with the same Bitmap objects
        // in separate lists.
        if (requestCode == 0) { // 用户默认的photoUris
            // 图片展示
            if (bitmaps!=null && bitmaps.size() > 0) {

                originalBitmaps.addAll(bitmaps);

                // 展示bitmaps
                resultBitmaps = bitmaps;

                // A failed or empty load shows a failure toast in English or Chinese.
                refreshPosterBitmaps();

            } else {
                Toast.makeText(this,DensityUtil.isChinese()?"裁图失败！":"Crop failed",Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == 1) { // 替换图片了
            // 此处替换一个图片
            if (bitmaps.size() > 0) {
                // Request 1 replaces one photo; an out-of-range currentIndex drops the result.
                if (currentIndex < 0 || currentIndex >= resultBitmaps.size()) {
                    return;
                }
                // 替换掉原有的 Bitmap
                photoPaths.set(currentIndex,requestUri);

                Bitmap original = resultBitmaps.get(currentIndex);
                // The new photo becomes both the original and the shown image, so any filter on
                // that slot is dropped.
                originalBitmaps.set(currentIndex,bitmaps.get(0));
                resultBitmaps.set(currentIndex, bitmaps.get(0));
                posterView.setMaskImage(currentIndex,bitmaps.get(0));
            }


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed through onBackPressedAction; other keys return false without
        // calling the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressedAction();
            return true;
        }
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches from billing and from both loaders before releasing images, so no late callback
        // touches recycled bitmaps.
        BillingHelper.getInstance().removeListener(this);

        if (cropLoader!=null) {
            cropLoader.setListener(null);
        }

        if (collageLoader!=null) {
            collageLoader.setListener(null);
        }


        // The two lists can hold the same Bitmap, so the isRecycled check skips one already
        // recycled through the other list.
        if (resultBitmaps != null) {
            for (Bitmap bitmap : resultBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            resultBitmaps.clear();
        }


        if (originalBitmaps != null) {
            for (Bitmap bitmap : originalBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            originalBitmaps.clear();
        }
    }

    @Override
    public void onProcessFailed(int requestCode) {
        DebugLog2.logMessage("PosterComposeActivity ProcessFailed");
    }

    @Override
    public void onInitResult(boolean isOK, String message) {

    }

    @Override
    public void onQueryResult(boolean isOK, ArrayList<String> paids, String message) {

    }

    @Override
    public void onSkuDetailsResult(boolean isOK, List<SkuDetails> skuDetails, String message) {

    }

    @Override
    public void onConsumeResult(boolean isOK, String sku, String message) {

    }

    @Override
    public void onMaskImagesExchanged(PosterMaskView startView, PosterMaskView endView) {

    }

    @Override
    public void onPurchaseResult(boolean isOK, String sku, String message) {

        // Only a successful remove_ad purchase counts: an app-wide event is posted, VIP type 1 is
        // stored, pickers that may show locked items are refreshed and the banner is hidden.
        if (isOK && "remove_ad".equalsIgnoreCase(sku)) {
            // 隐藏广告
            RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));

            PreferenceHelper.setVipType(this,1);

            filterGroupScrollView.refresh();
            text_bg_group_view.refresh();
            fontScrollView.refresh();
            bannerAdView.setVisibility(View.GONE);
        }

    }
}
