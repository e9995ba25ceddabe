/*
 * Runs the collage editor screen. It loads the photo URIs from the launching intent on a
 * PhotoLoadTask, builds a CollageFragment from the returned bitmaps, and then lets the user change
 * the layout and its aspect ratio, edges, background, per-photo filters, text stickers and image
 * stickers. originalBitmaps keeps the photos as loaded and croppedBitmaps the copies the collage
 * shows; filters always read from originalBitmaps. currentAction records which bottom panel is
 * open, and resetCurrentAction, the back key and the close buttons all act on it. Saving takes the
 * fragment's output bitmap, draws both sticker layers onto it on a worker thread, writes it to
 * storage and opens the share screen.
 */
package com.velritia.collage.ui.compose;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.download.StickerParser;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.stickers.activity.StickerLibActivity;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.view.StickerComposeView;
import com.velritia.collage.stickers.view.StickerPageScrollView;
import com.velritia.collage.stickers.view.StickerScrollDelegate;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.filter.CustomFilterMaterialActivity;
import com.velritia.collage.ui.custom.filter.view.CVFilterFolderScrollView;
import com.velritia.collage.ui.custom.filter.view.CVFilterScrollView;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.ui.custom.text.TextFontScrollView;
import com.velritia.collage.ui.custom.text.TextStickerComposeView;
import com.velritia.collage.ui.custom.text.TextStickerView;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.photoselector.PhotoLoadTask;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.BackgroundSettings;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.util.ui.ProgressBarTints;
import com.velritia.collage.view.ImageCollageView;
import com.velritia.collage.view.TextButton;
import com.velritia.collage.view.compose.ComposeInfoHelper;
import com.velritia.collage.view.compose.ComposeModuleBgView;
import com.velritia.collage.view.compose.ComposeModuleCornerView;
import com.velritia.collage.view.compose.ComposeModuleFramesView;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collage.view.compose.framebg.PatternGroupScrollView;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;
import com.velritia.collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;

import com.velritia.collage.analytics.Analytics;
import app.purchase.billing.BillingHelper;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;

import org.json.JSONObject;

/**
 * Implements the listener interface of each child panel, so all their callbacks arrive here and
 * share one set of fields. The view fields, the fragment and the bitmap lists are only usable
 * after onCreate has run initDefaults and then initCollageViews.
 */
public class ComposePhotoesActivity extends BaseActivity implements ComposeModuleFramesView.ModuleClickListener, ComposeModuleCornerView.CornorChangeListener, ComposeModuleBgView.BgChangeListener, PhotoLoadTask.PhotoSelectorListener, OnFilterSelectedListener,
        ImageCollageView.CollageImageListener, TextStickerComposeView.Delegate, TextFontScrollView.ItemClickedListener, StickerScrollDelegate, CVFilterFolderScrollView.FolderItemClickListener, FilterDetailItemView.OnFilterActionListener,
        CollageHandleView.HandleViewListener, CollageBGScrollView.BgItemClickListener, PatternGroupScrollView.GroupSelectListener, BillingHelper.BillingListener {
    static final String TAG = "ComposePhotoesActivity";

    // action定义
    private static final int TOOL_LAYOUT = 0;
    private static final int TOOL_EDGE = 1;
    private static final int TOOL_FILTER = 2;
    private static final int TOOL_BACKGROUND = 3;
    private static final int TOOL_TEXT = 4;
    private static final int TOOL_STICKER = 5;
    private static final int TOOL_UNUSED = 6;

    /**
     * Layout last applied through onComposeSelected. Its name is compared with the next pick to
     * decide whether edge and radius go back to the layout's defaults. It stays null until the
     * first onComposeSelected.
     */
    private TPhotoCollageComposeInfo currentComposeInfo; // 模板信息
    /**
     * Set when a replacement photo comes back with request code 1004. It is written into
     * collageIds at the selected slot once the new bitmap has loaded in onPhotosSelected.
     */
    private String requestUri; // 更改的照片uri
    /**
     * URI strings read from the intent extra CollageIds. Index i here, in originalBitmaps and in
     * croppedBitmaps all refer to the same collage slot.
     */
    private ArrayList<String> collageIds; // 拼图照片的uri列表

    private FrameLayout handleViewContainer; // 容器，用来实现动画
    private CollageHandleView collageHandleView; // 操作按钮view
    private FilterDetailItemView filterDetailView; // 滤镜详情View
    private CVFilterFolderScrollView filterFolderScrollView; // 滤镜组view
    private StickerComposeView stickerView; // 贴纸view

    // 变量保存
    public int collageWidth; // 拼图宽度
    public int collageHeight; // 拼图的高度
    /**
     * Works as a gate, not a plain visibility flag. showActionPanel runs only while it is true and
     * clears it; hideActionPanel runs only while it is false and sets it. So false means the
     * handle sheet was last slid in, and callers pass !isActionPanelShown to applyCollageTransform
     * to shrink the collage while that sheet is up.
     */
    private boolean isActionPanelShown; // 是否显示action界面
    /**
     * Filter last applied. Selecting the same object again toggles filterConfigView instead of
     * filtering again. It is cleared when index 0 is chosen.
     */
    private FilterInfo currentFilter; // 当前选中的滤镜信息
    /**
     * Strength in the range 0 to 1 passed to FilterUtils. It comes from the strength seek bar as
     * progress / 100 (a release at 75 gives 0.75) or from the chosen filter's own level.
     */
    private float filterLevel; // 滤镜等级
    /**
     * Shadow seek bar value. The sticker gets an offset of (int)(p / 100.0 * 20 - 10), so the
     * default 60 gives 2, 0 gives -10 and 100 gives 10; the bar's label shows p - 50, so 60 reads
     * 10.
     */
    private int shadowProgress; // 阴影进度
    /**
     * Stroke seek bar value. The sticker receives strokeWidth / 5, so the initial 10 gives 2 and
     * the 20 set by Add text gives 4.
     */
    private int strokeWidth; // 描边宽度
    private int strokeColor; // 描边颜色
    private int shadowColor; // 阴影颜色
    /**
     * Which colour the text palette edits: 0 text colour, 1 stroke, 2 shadow. It decides which
     * seek bar is visible, which field a picked colour is stored in, and which branch the shared
     * seekBarListener takes.
     */
    private int textColorTarget; // 文本标签，文本，描边，阴影
    private int textColor; // 文字颜色
    private PatternInfo textBgInfo; // 文本背景信息
    /**
     * Screen point of the last tap on a text background group. The circular reveal and hide of the
     * pattern panel are centred 25dp right of and below it.
     */
    private int[] lastClickLocation = new int[]{0, 0}; // 点击位置
    /**
     * Code of the open panel: 0 none, 1 filter, 2 sticker, 3 text, 4 layout, 5 edge, 6 background.
     * resetCurrentAction keeps the filter, sticker or text panel that matches this code and hides
     * the others.
     */
    private int currentAction; // 当前的Action
    /**
     * True until showFloatBar runs its first-show scroll animation.
     */
    private boolean isFirstFloatBarShow; // 初始变量
    /**
     * Set by applyCollageRatio when ads are enabled and more than 60dp of height is left around
     * the collage. It decides whether refreshBannerVisibility shows the banner and whether the
     * collage gets a top margin of half the banner height.
     */
    private boolean hasBannerMargin; // 是否要banner调整
    /**
     * Aspect ratio index from 0 to 11 as read by applyComposeRatio. A change of index makes
     * applyComposeType reset and redo the collage transform.
     */
    public int currentComposeType; // 当前构图模式的proportion
    private NativeViewMulti bannerAdView; // 广告view

    // 贴纸
    private ArrayList<StickerCategoryInfo> stickerCategories = new ArrayList<>(); // 贴纸category列表
    /**
     * Recent-stickers category taken from StickerManager. parseStickerConfig puts it first in
     * stickerCategories, and downloaded stickers are inserted at the front of its items.
     */
    private StickerCategoryInfo defaultStickerCategory = null; // 默认贴纸分组

    // Actions
    private FrameLayout actionContainer;
    /**
     * Overlay with the strength seek bar for the current filter. onFilterSelected toggles it when
     * the current filter is tapped again, and hideFilterActionBar fades it out.
     */
    private FrameLayout filterConfigView;
    private FrameLayout filterBackButton;
    private FrameLayout nextButton;
    private FrameLayout prevButton;
    private FrameLayout subFilterContainer;
    private FrameLayout textCloseButton;
    private FrameLayout filterBar;
    private LinearLayout bottomActionBar;
    private FrameLayout floatToolBar;
    private FrameLayout closeButton;
    private FrameLayout collageLayout;
    private FrameLayout operationArea;
    private FrameLayout stickerBar;

    private ImageView textFontButton;
    private ImageView textColorButton;
    private ImageView textBgButton;
    private FrameLayout textBgBackButton;
    private ImageView textAddButton;
    private ImageView textInputButton;
    private ImageView fontColorButton;
    private ImageView strokeColorButton;
    private ImageView shadowColorButton;
    private FrameLayout textBgColorLayout;

    // 字体相关
    private LinearLayout colorContainer;
    private FrameLayout fontContainer;
    private ColorScrollView textColorView;
    private TextFontScrollView fontScrollView;
    private RelativeLayout textFunctionView;

    // Views
    private CVFilterScrollView filterScrollView;
    private AVLoadingIndicatorView loadingIndicator;
    private TextSeekBar filterSeekBar;
    private TextSeekBar shadowSeekBar;
    private TextSeekBar strokeSeekBar;

    private PatternGroupScrollView textBgGroupView;
    private CollageBGScrollView textBgPageView;

    private ColorScrollView textBgColorView;
    private LinearLayout textBgContainer;

    private TextStickerComposeView textStickerView;
    /**
     * Photos as decoded, one per slot. Every filter pass reads from here, so applying a second
     * filter replaces the first rather than stacking on it.
     */
    private List<Bitmap> originalBitmaps; // 原始的照片
    /**
     * Bitmaps the collage displays, one per slot: either the loaded photo or a filtered copy of
     * it. After the first load this is the same list object the loader returned.
     */
    public List<Bitmap> croppedBitmaps; // 处理之后的照片

    private StickerPageScrollView stickerPageView; // 贴纸view

    // 滤镜
    private ArrayList<FilterGroup> filterGroups = new ArrayList<>(); // 滤镜组的集合
    /**
     * Filter id last applied to each slot, used by openFilterFolder to preselect it. Key 0 doubles
     * as the entry used when no slot is selected, which is why initDefaults stores 0 for it.
     */
    private HashMap<Integer, Integer> filterIdsByIndex = new HashMap<>(); // 滤镜相对index来说的id

    /**
     * 初始化默认变量
     */
    private void initDefaults() {
        // 滤镜组集合初始化
        filterGroups = new ArrayList<>();
        // Must run before initCollageViews. initFilterFolder hands this list to the folder view,
        // initTextViews primes the seek bars from shadowProgress and strokeWidth, and
        // parseStickerConfig reads defaultStickerCategory. A later filter config parse replaces
        // the contents of this same list.
        filterGroups.addAll(FilterManager.getInstance().getVisibleGroups());

        // 保存信息
        filterIdsByIndex.put(0, 0);
        shadowProgress = 60;
        strokeWidth = 10;
        strokeColor = Color.BLACK;
        shadowColor = Color.BLACK;
        textColor = Color.WHITE;

        defaultStickerCategory = StickerManager.getInstance().getRecentCategory();
    }

    /**
     * Feeds the bundled sticker config to parseStickerConfig. A read or parse error is printed and
     * leaves the categories as they were. The remote config goes through the same parser, so
     * whichever source is parsed last sets the list.
     */
    private void loadStickerConfigFromAsset() {
        try {
            String localContent = AssetUtils.readAssetText(ComposePhotoesActivity.this, "json_home_sticker_config.json");
            parseStickerConfig(localContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the banner only when it has loaded and applyCollageRatio left room for it. A banner
     * that is already visible is left alone, so the optional slide animation does not play again.
     * In every other case the banner is set GONE.
     */
    private void refreshBannerVisibility() {
        if (hasBannerMargin && bannerAdView.hasLoaded()) {
            if (bannerAdView.getVisibility() == View.VISIBLE) {
                return;
            }
            bannerAdView.setVisibility(View.VISIBLE);
            boolean shouldAnimate = AdConfigHelper.getInstance().bannerAnimateEnabled;
            if (shouldAnimate) {
                ViewAnimUtils.slideHorizontal(bannerAdView, View.VISIBLE);
            }
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * 处理Back键的函数
     *
     * @return 是否已经处理Back键了
     */
    private boolean handleBackPressed() {
        // Stickers are deselected before anything else, so a back press always drops a sticker
        // selection, even when it goes on to the save dialog.
        if (textStickerView.getVisibility() == View.VISIBLE) {
            textStickerView.deselectAll();
        }

        if (stickerView.getVisibility() == View.VISIBLE) {
            stickerView.deselectAll();
        }

        // With no panel open, false tells onKeyDown to show the save dialog.
        if (currentAction == 0) {
            return false;
        }

        // An open filter detail view closes on its own and the filter panel stays up.
        if (filterDetailView.getVisibility() == View.VISIBLE) {
            hideFilterDetail();
            return true;
        }

        // currentAction is still non-zero here, so the panel matching it survives
        // resetCurrentAction while the handle sheet hides and currentAction drops to 0. The next
        // back press then reaches the save dialog.
        resetCurrentAction();
        return true;
    }

    /**
     * 点击了滤镜组，需要显示出来
     */
    private void showFilterDetail(FilterGroup groupInfo) {
        // Reached from onGroupClick for a group that FilterManager.hasGroup reports it does not
        // have yet.
        filterDetailView.setVisibility(View.VISIBLE);
        filterDetailView.setGroupInfo(groupInfo);
    }

    /**
     * 监听文本色彩点击事件
     */
    private void showTextColorPanel() {
        textColorButton.setSelected(true);
        textFontButton.setSelected(false);
        textBgButton.setSelected(false);

        colorContainer.setVisibility(View.VISIBLE);
        fontContainer.setVisibility(View.INVISIBLE);
        textBgColorLayout.setVisibility(View.INVISIBLE);

        // Keeps the seek bar that matches textColorTarget, so returning to the colour tab brings
        // back the stroke or shadow bar chosen before.
        shadowSeekBar.setVisibility(textColorTarget == 2 ? View.VISIBLE : View.INVISIBLE);
        strokeSeekBar.setVisibility(textColorTarget == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 将滤镜界面显示出来
     */
    private void showFilterPanel() {
        // Returns early when the sheet is already visible, whether it holds the filter bar or the
        // handle view. Otherwise the handle container is hidden and the sheet slides in carrying
        // the filter bar.
        if (actionContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        handleViewContainer.setVisibility(View.INVISIBLE);

        ViewAnimUtils.slideVerticalWithSubView(actionContainer, View.VISIBLE, filterBar);
    }

    /**
     * Hides both the filter list and the strength overlay, returning the filter bar to its group
     * list.
     */
    private void closeFilterConfig() {
        hideSubFilter();
        filterConfigView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the first call runs the scroll animation. isFirstFloatBarShow is cleared at once, so
     * later selections just make the bar visible.
     */
    private void showFloatBar() {
        floatToolBar.setVisibility(View.VISIBLE);
        if (isFirstFloatBarShow) {
            DebugLog2.logMessage("showFloatBar");
            isFirstFloatBarShow = false;
            HorizontalScrollView scrollView = findViewById(R.id.float_scroll_view);
            // 首次显示时先滚到末尾，延时后再平滑滚回起点
            scrollView.scrollTo(DensityUtil.dp2px(480.0F), 0);
            // The 300ms delay lets the jump to 480dp take effect before the 800ms smooth scroll
            // back to 0 starts. Both run on the main thread because they move a view.
            Observable.timer(300L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    ViewAnimUtils.smoothScrollTo(scrollView, 0, 0, 800L);
                }
            });
        }
    }

    /**
     * 设置构图模式的比例
     *
     * @param composeType 构图的模式
     */
    private float applyComposeRatio(int composeType) {
        // Maps a ratio index to a height:width pair, lays the collage out for it through
        // applyCollageRatio, and returns height divided by width. Type 1 gives 4/3, about 1.33,
        // and type 7 gives 9/16 = 0.5625. An index outside 0 to 11 leaves the layout untouched and
        // returns 1.
        float viewRatio = 1.0f;
        if (composeType == 0) {
            viewRatio = 1.0f;
            applyCollageRatio(1.0f, 1.0f);
            DebugLog2.logMessage("current type = COMPOSE_11");
        } else if (composeType == 1) {
            viewRatio = 4.0f / 3.0f;
            applyCollageRatio(4.f, 3.f);
            DebugLog2.logMessage("current type = COMPOSE_43");
        } else if (composeType == 2) {
            viewRatio = 3.0f / 4.0f;
            applyCollageRatio(3.f, 4.f);
            DebugLog2.logMessage("current type = COMPOSE_34");
        } else if (composeType == 3) {
            viewRatio = 4.0f / 5.0f;
            applyCollageRatio(4.f, 5.f);
            DebugLog2.logMessage("current type = COMPOSE_45");
        } else if (composeType == 4) {
            viewRatio = 5.0f / 4.0f;
            applyCollageRatio(5.f, 4.f);
            DebugLog2.logMessage("current type = COMPOSE_54");
        } else if (composeType == 5) {
            viewRatio = 2.0f / 3.0f;
            applyCollageRatio(2.f, 3.f);
            DebugLog2.logMessage("current type = COMPOSE_23");
        } else if (composeType == 6) {
            viewRatio = 3.0f / 2.0f;
            applyCollageRatio(3.f, 2.f);
            DebugLog2.logMessage("current type = COMPOSE_32");
        } else if (composeType == 7) {
            viewRatio = 9.0f / 16.0f;
            applyCollageRatio(9.f, 16.f);
            DebugLog2.logMessage("current type = COMPOSE_916");
        } else if (composeType == 8) {
            viewRatio = 16.0f / 9.0f;
            applyCollageRatio(16.f, 9.f);
            DebugLog2.logMessage("current type = COMPOSE_169");
        } else if (composeType == 9) {
            viewRatio = 2.0f / 1.0f;
            applyCollageRatio(2.f, 1.f);
            DebugLog2.logMessage("current type = COMPOSE_916");
        } else if (10 == composeType) {
            viewRatio = 1.0f / 2.7f;
            applyCollageRatio(1.f, 2.7f);
            DebugLog2.logMessage("current type = COMPOSE_FB");
        } else if (11 == composeType) {
            viewRatio = 1.f / 2.f;
            applyCollageRatio(1.f, 2.f);
            DebugLog2.logMessage("current type = COMPOSE_TWITTER");
        }
        return viewRatio;
    }

    /**
     * Runs only while isActionPanelShown is true and clears it first, so a second call does
     * nothing even if the sheet is visible. The background list is refreshed and the filter bar
     * that shares the sheet is hidden before the sheet slides in with the handle container.
     */
    private void showActionPanel() {
        if (!isActionPanelShown) {
            return;
        }
        isActionPanelShown = false;

        if (actionContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        filterBar.setVisibility(View.INVISIBLE);
        collageHandleView.refreshBgView();
        ViewAnimUtils.slideVerticalWithSubView(actionContainer, View.VISIBLE, handleViewContainer);

    }

    /**
     * 需要根据可视区域来进行判断
     *
     * @param isTransForm 是否在transform的状态 true的话，则是进行transform，反之则恢复
     */
    private void applyCollageTransform(boolean isTransForm) {
        // With true, fits the collage above the open sheet; with false, resets scale and offset on
        // both the collage and the operation layer. Sizes are converted from dp: sheet 96, float
        // bar 70, bottom bar bottomBarHeight, plus the banner height once it has loaded. The
        // operation layer always gets the same scale and offset as the collage, so touches stay
        // aligned with the photos.
        if (isTransForm) {
            int adHeight;
            if (bannerAdView.hasLoaded()) {
                adHeight = DensityUtil.dp2px(this, defaultBannerHeight);
            } else {
                adHeight = 0;
            }
            int actionHeight = DensityUtil.dp2px(this, 96);
            int floatBarHeight = DensityUtil.dp2px(this, 70);
            int toolbarHeight = DensityUtil.dp2px(this, bottomBarHeight);
            int areaHeight = DensityUtil.getVisibleHeight(this);

            // 可用高度大于显示的高度，不需要缩放
            if (areaHeight >= collageHeight + floatBarHeight + toolbarHeight + actionHeight + adHeight) {
                // Enough room: both layers move up by half of the 96dp sheet and keep full size.
                int halfBarHeight = actionHeight / 2;
                collageLayout.setScaleX(1.f);
                collageLayout.setScaleY(1.f);
                collageLayout.setTranslationY(-halfBarHeight);
                operationArea.setScaleX(1.f);
                operationArea.setScaleY(1.f);
                operationArea.setTranslationY(-halfBarHeight);
            }
            // 可用高度小于显示的高度，需要缩放
            else {
                // Worked example at density 1: a visible height of 600 gives 600 - 96 - 50 - 70 +
                // 10 = 394 for the collage.
                int targetHeight = areaHeight - actionHeight - toolbarHeight - floatBarHeight + DensityUtil.dp2px(this, 10);
                // With collageAreaHeight 640 the offset is 640 - 394 + 10 = 256, halved to 128 on
                // the next line.
                int shouldOffset = DensityUtil.dp2px(this, collageAreaHeight) - targetHeight + DensityUtil.dp2px(this, 10);
                int offsetY = shouldOffset / 2;
                // Here that is 394 / 640, about 0.62, applied about the view's pivot.
                float scale = targetHeight * 1.f / DensityUtil.dp2px(this, collageAreaHeight);
                collageLayout.setScaleX(scale);
                collageLayout.setScaleY(scale);
                collageLayout.setTranslationY(-offsetY);

                operationArea.setScaleX(scale);
                operationArea.setScaleY(scale);
                operationArea.setTranslationY(-offsetY);
            }
        } else {
            collageLayout.setTranslationY(0);
            collageLayout.setScaleX(1);
            collageLayout.setScaleY(1);

            operationArea.setScaleX(1);
            operationArea.setScaleY(1);
            operationArea.setTranslationY(0);
        }
    }

    /**
     * Commits the typed text to the selected sticker and then hides the input row.
     */
    private void commitTextInput() {
        textStickerView.commitText();
        textStickerView.hideInput();
    }

    /**
     * Selects text colour (0), stroke (1) or shadow (2) in the palette and pushes the stored
     * stroke or shadow values to the sticker at once, so picking the target alone already shows
     * the effect.
     */
    private void selectTextTarget(int target) {
        textColorTarget = target;
        fontColorButton.setSelected(target == 0);
        shadowColorButton.setSelected(target == 2);
        strokeColorButton.setSelected(target == 1);

        shadowSeekBar.setVisibility(target == 2 ? View.VISIBLE : View.INVISIBLE);
        strokeSeekBar.setVisibility(target == 1 ? View.VISIBLE : View.INVISIBLE);
        fontContainer.setVisibility(View.INVISIBLE);
        // Add text sets stroke and shadow colours to 0, which is fully transparent. Choosing those
        // targets turns them to opaque black so the effect can be seen.
        if (strokeColor == 0) {
            strokeColor = 0xFF000000;
        }

        if (shadowColor == 0) {
            shadowColor = 0xFF000000;
        }

        int color;
        if (target == 0) {
            color = textColor;
        } else if (target == 1) {
            color = strokeColor;
        } else {
            color = shadowColor;
        }

        textColorView.setColorSelected(color);

        if (target == 1) {
            textStickerView.setTextStickerStrokeColor(strokeColor);
            // With the default strokeWidth of 20 this sets a stroke width of 4.
            textStickerView.setTextStickerStrokeWidth(strokeWidth / 5);
        } else if (target == 2) {
            textStickerView.setTextShadowColor(shadowColor);
            // With the default shadowProgress of 60 this gives (int)(12 - 10) = 2.
            int offset = (int) (shadowProgress / 100.0 * 20 - 10);
            textStickerView.setTextStickerShadowOffset(offset);
        }
    }

    /**
     * Makes the pattern panel visible and, on Lollipop or later, grows it in 200ms as a circle
     * from 25dp right of and below the tap point out to the panel's diagonal. A 1080 by 600 panel
     * gives a radius of about 1235. On older versions the panel is just shown. Any exception is
     * printed and the panel stays visible.
     */
    private void revealTextBgPanel(int[] comLoc) {
        DebugLog2.logMessage("measureWidth = " + textBgPageView.getMeasuredWidth());
        try {
            textBgContainer.setVisibility(View.VISIBLE);
            int pointX = comLoc[0] + DensityUtil.dp2px(25);
            int pointY = comLoc[1] + DensityUtil.dp2px(25);
            //获得最大半径
            int maxRadius = (int) Math.hypot(textBgContainer.getMeasuredWidth(), textBgContainer.getHeight());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Animator anim = ViewAnimationUtils.createCircularReveal(textBgContainer, pointX, pointY, 0, maxRadius);
                anim.setDuration(200);
                //启动动画
                anim.start();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Font tab: hides the colour and background tabs and both seek bars, since they only belong to
     * the colour tab.
     */
    private void showTextFontPanel() {
        textColorButton.setSelected(false);
        textFontButton.setSelected(true);
        textBgButton.setSelected(false);

        colorContainer.setVisibility(View.INVISIBLE);
        fontContainer.setVisibility(View.VISIBLE);
        textBgColorLayout.setVisibility(View.INVISIBLE);
        shadowSeekBar.setVisibility(View.INVISIBLE);
        strokeSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Preselects the filter id stored for the selected slot, or for slot 0 when none is selected,
     * then loads the group's filters and colour into the scroll view and shows it. A slot with no
     * entry in filterIdsByIndex makes the unboxing throw; the catch prints it and the previous
     * selection stays.
     */
    private void openFilterFolder(int groupid) {
        try {
            if (collageFragment != null) {
                int selectIndex = collageFragment.getSelectIndex();

                if (selectIndex >= 0) {
                    int filterId = filterIdsByIndex.get(selectIndex);
                    filterScrollView.setSelectInfoId(filterId);
                } else {
                    int filterId = filterIdsByIndex.get(0);
                    filterScrollView.setSelectInfoId(filterId);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        FilterGroup groupInfo = FilterManager.getInstance().findGroupById(groupid);

        filterScrollView.setTextbgColor(groupInfo.hexColor);
        filterScrollView.setFilterData(groupInfo.filterInfos);

        showFilterScroll();
    }

    /**
     * currentAction becomes 2 only when the bar was hidden; a call while it is shown changes
     * nothing.
     */
    private void showStickerBar() {
        if (stickerBar.getVisibility() != View.VISIBLE) {
            currentAction = 2;
            ViewAnimUtils.slideInFromBottom(stickerBar, View.VISIBLE);
        }
    }

    /**
     * Background tab: shows the pattern and colour layout and hides the other two tabs and both
     * seek bars.
     */
    private void showTextBgPanel() {
        textColorButton.setSelected(false);
        textFontButton.setSelected(false);
        textBgButton.setSelected(true);

        colorContainer.setVisibility(View.INVISIBLE);
        fontContainer.setVisibility(View.INVISIBLE);
        textBgColorLayout.setVisibility(View.VISIBLE);
        shadowSeekBar.setVisibility(View.INVISIBLE);
        strokeSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 显示滤镜
     */
    private void showFilterScroll() {
        // Shows the list of filters inside the chosen group. hideSubFilter, through
        // closeFilterConfig, returns to the group list.
        subFilterContainer.setVisibility(View.VISIBLE);
    }

    private void hideFilterDetail() {
        filterDetailView.setVisibility(View.INVISIBLE);
    }

    /**
     * The background groups are refreshed each time the panel opens, and currentAction becomes 3
     * only when the panel was hidden.
     */
    private void showTextFunctionPanel() {
        if (textFunctionView.getVisibility() != View.VISIBLE) {
            currentAction = 3;
            textBgGroupView.refresh();
            ViewAnimUtils.slideInFromBottom(textFunctionView, View.VISIBLE);
        }
    }

    /**
     * 隐藏滤镜底部栏
     */
    private void hideFilterActionBar() {
        // Does nothing while the sheet is hidden. Otherwise the strength overlay fades out first
        // if it is open, and then the whole sheet slides down with the filter bar.
        if (actionContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        if (filterConfigView.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.fadeVisibility(filterConfigView, View.INVISIBLE);
        }
        ViewAnimUtils.slideVerticalWithSubView(actionContainer, View.INVISIBLE, filterBar);
    }

    /**
     * 加载所有的文件
     */
    private void loadCollagePhotos() {
        // Parses each id into a Uri and starts a PhotoLoadTask with request code 0; its result
        // comes back in onPhotosSelected with type 0. The largest decode size depends on how many
        // photos there are, through ImageSizeUtils.
        try {
            // The loading indicator is hidden in onPhotosSelected.
            showLoading();
            List<String> imageIds = this.collageIds;
            ArrayList<Uri> uriList = new ArrayList<>();
            for (int i = 0; i < imageIds.size(); i++) {
                uriList.add(Uri.parse(imageIds.get(i)));
            }
            collageLoader = new PhotoLoadTask();
            collageLoader.setRequestCode(0);
            collageLoader.setListener(this);
            collageLoader.setUris(uriList);
            collageLoader.setMaxSize(ImageSizeUtils.getMaxSizeForImageCount(uriList.size()));
            collageLoader.execute(new ArrayList[]{uriList});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Hides the floating bar without animation; it comes back through onItemSelected when a slot
     * is selected.
     */
    private void hideFloatBar() {
        floatToolBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 保存完图片后的处理
     */
    private void onSaveFinished(File imgFile) {
        // On success the file is added to the media store before the share screen opens. On
        // failure the composed bitmap is recycled, the field cleared and the button enabled.
        if (imgFile != null && imgFile.exists()) {
            PhotoFileUtils.refreshMediaStore(imgFile.getAbsolutePath(), this);

            // 进行分享Activity
            PhotoShareActivity.start(ComposePhotoesActivity.this, Uri.fromFile(imgFile));
            hideLoading();
            nextButton.setEnabled(true);
        } else {
            hideLoading();
            nextButton.setEnabled(true);
            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                resultBitmap.recycle();
                resultBitmap = null;
            }
        }
    }

    /**
     * 隐藏操作区域的动画
     */
    private void hideActionPanel() {
        // Counterpart of showActionPanel. It runs only while the flag is false, sets it true even
        // when the sheet is already hidden, and only then slides a visible sheet out with the
        // handle container.
        if (isActionPanelShown) {
            return;
        }
        isActionPanelShown = true;

        if (actionContainer.getVisibility() != View.VISIBLE) return;

        ViewAnimUtils.slideVerticalWithSubView(actionContainer, View.INVISIBLE, handleViewContainer);
    }

    /**
     * Re-syncs the palette selection and the current target's seek bar with the stored values. For
     * the shadow the label shows progress - 50, so 60 reads 10.
     */
    private void refreshTextColorProgress() {
        if (textColorTarget == 0) {
            textColorView.setColorSelected(textColor);
        } else if (textColorTarget == 1) {
            strokeSeekBar.setProgress(strokeWidth);
            textColorView.setColorSelected(strokeColor);
        } else if (textColorTarget == 2) {
            shadowSeekBar.setProgress(shadowProgress);
            shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress - 50));
            textColorView.setColorSelected(shadowColor);
        }
    }

    /**
     * Hides every panel except the one that belongs to currentAction, then drops currentAction to
     * 0. A caller that wants the current panel closed too must set currentAction to 0 before
     * calling, as handleCloseClick, onItemSelected and onTextStickerCountChanged do.
     */
    private void resetCurrentAction() {
        if (currentAction != 1) {
            hideFilterActionBar();
        }
        if (currentAction != 2) {
            hideStickerBar();
        }

        if (currentAction != 3) {
            hideTextFunctionPanel();
        }

        hideActionPanel();
        // hideActionPanel has just left the flag true, so this always passes false and returns the
        // collage to full size with no offset.
        applyCollageTransform(!isActionPanelShown);
        if (collageFragment != null) {
            collageFragment.clearSelection();
        }

        currentAction = 0;
    }

    /**
     * Reverse of revealTextBgPanel: the panel shrinks to radius 0 about the same point and turns
     * INVISIBLE only when the 200ms animation ends. Before Lollipop it is hidden at once. A null
     * location falls back to the top-left corner plus 25dp.
     */
    private void hideTextBgPanel(int[] comLoc) {
        if (comLoc == null) {
            comLoc = new int[]{0, 0};
        }
        int pointX = comLoc[0] + DensityUtil.dp2px(25);
        int pointY = comLoc[1] + DensityUtil.dp2px(25);
        //获得最大半径
        int maxRadius = (int) Math.hypot(textBgContainer.getMeasuredWidth(), textBgContainer.getHeight());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(textBgContainer, pointX, pointY, maxRadius, 0);
            anim.setDuration(200);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    textBgContainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            //启动动画
            anim.start();
        } else {
            textBgContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hiding the sticker bar also hides the text panel if it is shown.
     */
    private void hideStickerBar() {
        if (stickerBar.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideInFromBottom(stickerBar, View.INVISIBLE);
            hideTextFunctionPanel();
        }
    }

    /**
     * Leaves the filter bar showing its group list.
     */
    private void hideSubFilter() {
        subFilterContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Slides the text panel out only when it is visible, so repeated calls do not replay the
     * animation.
     */
    private void hideTextFunctionPanel() {
        if (textFunctionView.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideInFromBottom(textFunctionView, View.INVISIBLE);
        }
    }

    /**
     * 广告初始化
     */
    private void initBannerAd() {
        // With ads enabled, the first impression logs an event, reruns applyComposeRatio and then
        // refreshBannerVisibility. With ads disabled the banner is set GONE and gets no callback.
        bannerAdView = findViewById(R.id.banner_native_view);
        boolean adEnable = AdConfigHelper.getInstance().isAdEnabled();
        if (adEnable) {
            bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    // 广告被点击数据统计
                    Analytics.logEvent("BannerADClicked", "in", "Compose");
                }

                @Override
                public void onFirstShowAd() {
                    // 广告显示次数
                    Analytics.logEvent("BannerADShow", "in", "Compose");
                    // applyCollageRatio subtracts the banner height once hasLoaded reports true,
                    // so running it again here shrinks the collage to leave room for the banner.
                    applyComposeRatio(currentComposeType);
                    refreshBannerVisibility();
                }
            });
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the background last stored by onBgSelected. A stored colour of 0 means a named
     * pattern was chosen instead, so the name is used.
     */
    private void initCollageBackground() {
        PatternInfo patternInfo = new PatternInfo();
        int bgColor = BackgroundSettings.getBackgroundColor();
        if (bgColor == 0) {
            patternInfo.setName(BackgroundSettings.getBackgroundName());
        } else {
            patternInfo.setBgColor(bgColor);
        }
        collageHandleView.setInitBgSelect(patternInfo);
    }

    /**
     * The detail view starts hidden; showFilterDetail opens it for a group that has not been
     * downloaded.
     */
    private void initFilterDetailView() {
        filterDetailView = findViewById(R.id.filter_detail_view);
        filterDetailView.setListener(this);
        hideFilterDetail();
    }

    /**
     * subFilterContainer is looked up in initCollageViews before this runs; calling this earlier
     * would dereference a null field. The strength bar starts at 100, matching the initial
     * filterLevel of 1.
     */
    private void initFilterViews() {
        filterBackButton = findViewById(R.id.btn_filter_back);
        filterBackButton.setOnClickListener(commonClickListener);

        subFilterContainer.setVisibility(View.INVISIBLE);

        filterScrollView = findViewById(R.id.filter_scroll_view);

        filterSeekBar = findViewById(R.id.filter_seek_bar);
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
                // The filter runs again only when the thumb is released, so a drag costs one
                // filter pass; releasing at 40 reapplies the current filter at level 0.4.
                int progress = seekBar.getProgress();
                filterLevel = progress / 100.f;
                if (currentFilter != null) {
                    applyFilter(currentFilter);
                }
            }
        });

        filterScrollView.setListener(this);
    }

    /**
     * All eight floating-bar buttons share toolClickListener, which dispatches on the view id.
     */
    private void initToolButtons() {
        floatToolBar = findViewById(R.id.ly_float_tool_bar);
        floatToolBar.setVisibility(View.INVISIBLE);

        findViewById(R.id.btn_1).setOnClickListener(toolClickListener);
        findViewById(R.id.btn_2).setOnClickListener(toolClickListener);
        findViewById(R.id.btn_3).setOnClickListener(toolClickListener);
        findViewById(R.id.btn_4).setOnClickListener(toolClickListener);
        findViewById(R.id.btn_5).setOnClickListener(toolClickListener);
        findViewById(R.id.btn_6).setOnClickListener(toolClickListener);
        findViewById(R.id.btn_7).setOnClickListener(toolClickListener);
        findViewById(R.id.btn_8).setOnClickListener(toolClickListener);
    }

    /**
     * Starts with the groups from initDefaults; parseFilterConfig later passes it the same list
     * again after replacing the contents.
     */
    private void initFilterFolder() {
        filterFolderScrollView = findViewById(R.id.filter_group_scroll_view);
        filterFolderScrollView.setItemClickListener(this);
        filterFolderScrollView.setGroupInfos(filterGroups);
    }

    /**
     * The sticker view reports a sticker, or null, to onStickerPicked.
     */
    private void initStickerView() {
        stickerView = findViewById(R.id.view_stickerview);
        stickerView.setStickerViewActionLisener((info) -> {
            onStickerPicked(info);
        });
    }

    /**
     * Pattern groups come from BackgroundGridsManager. The page view starts with the first group's
     * patterns, or an empty list when there are no groups. Colour picks go to bgColorListener.
     */
    private void initTextBgViews() {
        textBgBackButton = findViewById(R.id.btn_text_bg_back);
        textBgBackButton.setOnClickListener(commonClickListener);

        textBgColorLayout = findViewById(R.id.ly_text_bg_color_view);
        textBgColorLayout.setVisibility(View.INVISIBLE);

        textBgColorView = findViewById(R.id.color_text_bg_view);
        textBgPageView = findViewById(R.id.text_bg_page_view);
        textBgGroupView = findViewById(R.id.text_bg_group_view);
        textBgContainer = findViewById(R.id.sub_text_bg_view_container);

        textBgColorView.setListener(bgColorListener);
        List<PatternInfo> infos = new ArrayList<>();
        List<PatternGroupInfo> groupInfos = new ArrayList<>(BackgroundGridsManager.getInstance().getDisplayGroups());
        textBgGroupView.setData(groupInfos);

        if (groupInfos.size() > 0) {
            PatternGroupInfo groupInfo = groupInfos.get(0);
            infos.clear();
            infos.addAll(groupInfo.getBgInfos());
        }

        textBgPageView.setData(infos);
        textBgPageView.setItemClickListener(this);
        textBgGroupView.setItemClickListener(this);
    }

    /**
     * Wires every text tool button to commonClickListener and starts with the font tab and the
     * text-colour target selected. initTextBgViews runs in the middle, so the background views
     * exist before the background button is wired.
     */
    private void initTextViews() {
        textFunctionView = findViewById(R.id.layout_text_function_view);
        textFunctionView.setVisibility(View.INVISIBLE);

        textInputButton = findViewById(R.id.btn_text_input);

        textColorButton = findViewById(R.id.btn_text_color);
        textFontButton = findViewById(R.id.btn_text_font);
        textAddButton = findViewById(R.id.btn_text_add);
        textCloseButton = findViewById(R.id.btn_text_close);
        textCloseButton.setVisibility(View.VISIBLE);
        fontColorButton = findViewById(R.id.lsq_fontColorButton);
        strokeColorButton = findViewById(R.id.lsq_strokeColorButton);
        shadowColorButton = findViewById(R.id.lsq_shadowColorButton);

        textBgButton = findViewById(R.id.btn_text_bg_color);

        colorContainer = findViewById(R.id.ly_color_container);
        fontContainer = findViewById(R.id.ly_font_container);

        fontScrollView = findViewById(R.id.font_scroll_view);
        fontScrollView.setItemClickedListener(this);

        textColorView = findViewById(R.id.color_scroll_view);
        textColorView.setListener(textColorListener);

        shadowSeekBar = findViewById(R.id.shadow_seek_bar);
        shadowSeekBar.setProgress(shadowProgress);
        shadowSeekBar.setOnSeekBarChangeListener(seekBarListener);
        shadowSeekBar.setVisibility(View.INVISIBLE);

        strokeSeekBar = findViewById(R.id.stroke_seek_bar);
        strokeSeekBar.setProgress(strokeWidth);
        strokeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        strokeSeekBar.setVisibility(View.INVISIBLE);

        initTextBgViews();

        textCloseButton.setOnClickListener(commonClickListener);
        textInputButton.setOnClickListener(commonClickListener);
        textColorButton.setOnClickListener(commonClickListener);
        textFontButton.setSelected(true);
        textFontButton.setOnClickListener(commonClickListener);
        textAddButton.setOnClickListener(commonClickListener);
        fontColorButton.setSelected(true);
        fontColorButton.setOnClickListener(commonClickListener);
        strokeColorButton.setOnClickListener(commonClickListener);
        shadowColorButton.setOnClickListener(commonClickListener);
        textBgButton.setOnClickListener(commonClickListener);

        textStickerView = findViewById(R.id.lsq_text_stickerView);

        EditText textInput = findViewById(R.id.edit_text_input);
        FrameLayout inputLayout = findViewById(R.id.ly_input);
        // The sticker view gets the shared EditText and the layout that holds it for typing, and
        // reports back to this activity as its Delegate.
        textStickerView.setInputLayout(inputLayout);
        textStickerView.setTextInput(textInput);
        textStickerView.setDelegate(this);
    }

    /**
     * Looks up the layout views and then runs the sub-initialisers in an order they depend on:
     * filter views need subFilterContainer, the config parsers need the folder view and the
     * sticker page view, and the banner view must exist before any applyCollageRatio call.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initCollageViews() {
        // collageAreaHeight is in dp: screen height minus the 70dp top bar and the 50dp bottom
        // bar, so a 760dp screen gives 640.
        collageAreaHeight = DensityUtil.getScreenHeightDp(this) - toolbarHeight - bottomBarHeight;
        FrameLayout opArea = findViewById(R.id.layout_container);

        // onLayoutTouch returns false, so this listener clears selections without consuming the
        // touch.
        opArea.setOnTouchListener((view, event) -> onLayoutTouch(view, event));
        collageLayout = findViewById(R.id.collage_layout);
        operationArea = findViewById(R.id.layout_operation_area);

        nextButton = findViewById(R.id.layout_next);
        nextButton.setOnClickListener(saveClickListener);

        prevButton = findViewById(R.id.layout_pre);
        prevButton.setOnClickListener(view -> onPrevButtonClick(view));

        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(commonClickListener);

        handleViewContainer = findViewById(R.id.handleview_container);
        collageHandleView = findViewById(R.id.collage_handle_view);
        collageHandleView.setHandleViewListener(this);

        loadingIndicator = findViewById(R.id.avi_loading);

        actionContainer = findViewById(R.id.layout_action_container);
        actionContainer.setVisibility(View.INVISIBLE);

        filterConfigView = findViewById(R.id.filter_config_view);
        filterBar = findViewById(R.id.lsq_filter_bar);
        subFilterContainer = findViewById(R.id.sub_filter_container);

        initFilterViews();
        initFilterFolder();
        initFilterDetailView();
        initTextViews();
        initStickerView();
        initStickerBar();

        loadRemoteFilterConfig();

        loadLocalFilterConfig();

        loadRemoteStickerConfig();

        loadStickerConfigFromAsset();

        initToolButtons();

        bottomActionBar = findViewById(R.id.ly_bottom_action);
        bottomActionBar.bringToFront();

        // The bottom actions are built in code, one button per name and icon pair. Each is tagged
        // with its index 0 to 5, which actionClickListener reads back.
        bottomActionBar.removeAllViews();
        for (int i = 0; i < toolNameIds.length; i++) {
            View btnView = createToolButton(toolNameIds[i], toolIconIds[i]);
            btnView.setOnClickListener(actionClickListener);
            btnView.setTag(i);
            bottomActionBar.addView(btnView);
        }

        initBannerAd();

        initCollageBackground();
    }

    /**
     * Runs on the UI thread after a single-slot filter pass and ends the loading indicator that
     * applyFilter showed.
     */
    private void replaceCollageBitmap(Bitmap bitmap, int index) {
        if (collageFragment != null) {
            collageFragment.replaceBitmap(bitmap, index);
        }
        hideLoading();
    }

    /**
     * Adds a new text sticker and resets the stored style to white text, transparent stroke and
     * shadow, shadow 60 and stroke 20. Only the fields change here; the palette and seek bars are
     * not updated.
     */
    private void resetTextDefaults() {
        textStickerView.addText();

        textColor = 0xFFFFFFFF;
        shadowColor = 0x00000000;
        strokeColor = 0x00000000;

        shadowProgress = 60;
        strokeWidth = 20;
    }

    /**
     * Runs on the UI thread after an all-slot filter pass or a restore, then ends the loading
     * indicator.
     */
    private void refreshCollageImages() {
        if (collageFragment != null) {
            collageFragment.setCollageImages(croppedBitmaps);
        }
        hideLoading();
    }

    /**
     * Float-bar entry to filters; currentAction is set before the sheet opens so
     * resetCurrentAction keeps the filter bar.
     */
    private void showFilterToolPanel() {
        currentAction = 1;
        showFilterPanel();
        hideFloatBar();
    }

    private void clearCollageImages() {
        collageFragment.clearCollage();
    }

    /**
     * Runs on the worker thread started by applyFilter. With a slot selected, only that slot's
     * original is filtered; otherwise every slot is. Groups 110 and 109 use the program from
     * getGlitchProgram, which takes the level itself, applied at full strength 1; all other groups
     * use a preset at filterLevel. The view updates are posted back through runOnUiThread.
     */
    private void applyFilterToImages(FilterInfo filterInfo) {
        if (collageFragment != null && collageFragment.getSelectIndex() >= 0) {
            int selectIndex = collageFragment.getSelectIndex();
            Bitmap srcBitmap = originalBitmaps.get(selectIndex);
            filterIdsByIndex.put(selectIndex, filterInfo.getFilterId()); // 更新的时候，对应的也需要发生变化
            Bitmap resultBitmap;
            if (filterInfo.getGroupId() != 110 && filterInfo.getGroupId() != 109) {
                resultBitmap = FilterUtils.applyPreset(ComposePhotoesActivity.this, srcBitmap, filterInfo.getCommonFilterInfo(), filterLevel);
            } else {
                resultBitmap = FilterUtils.applyFilter(ComposePhotoesActivity.this, srcBitmap, filterInfo.getGlitchProgram(filterLevel), 1.f);
            }
            croppedBitmaps.set(selectIndex, resultBitmap);
            runOnUiThread(() -> {
                replaceCollageBitmap(resultBitmap, selectIndex);
            });
        } else {
            for (int i = 0; i < originalBitmaps.size(); i++) {
                Bitmap srcBitmap = originalBitmaps.get(i);
                filterIdsByIndex.put(i, filterInfo.getFilterId());
                Bitmap resultBitmap;
                if (filterInfo.getGroupId() != 110 && filterInfo.getGroupId() != 109) {
                    resultBitmap = FilterUtils.applyPreset(ComposePhotoesActivity.this, srcBitmap, filterInfo.getCommonFilterInfo(), filterLevel);
                } else {
                    resultBitmap = FilterUtils.applyFilter(this, srcBitmap, filterInfo.getGlitchProgram(filterLevel), 1.f);
                }
                croppedBitmaps.set(i, resultBitmap);
            }
            runOnUiThread(() -> {
                refreshCollageImages();
            });
        }
    }

    private void resetCollageLayout() {
        collageFragment.resetCollage();
    }

    private void resetCollageTransform() {
        collageFragment.resetTransform();
    }

    /**
     * 贴纸选择之后处理
     */
    private void onStickerPicked(StickerInfo info) {
        // A non-null sticker makes the sticker panel current, clears the text and photo selections
        // and hides the text and filter panels. A null sticker hides the sticker bar. The collage
        // transform resets only while the handle sheet is up, that is while the flag is false.
        if (info != null) {
            currentAction = 2;
            textStickerView.deselectAll();
            if (collageFragment != null) {
                collageFragment.clearSelection();
            }
            hideTextFunctionPanel();
            hideFilterActionBar();
            if (!isActionPanelShown) {
                applyCollageTransform(false);
            }
        } else {
            hideStickerBar();
        }
    }

    /**
     * The chosen photo returns to onActivityResult with code 1004 and the extra RequestUriString.
     */
    private void openPhotoSelector() {
        NewSinglePhotoSelectorActivity.startForResult(this, 1004);
    }

    private void rotateCollageBy10() {
        collageFragment.rotateCollage(10);
    }

    /**
     * A touch on the empty layout area clears the photo, text and sticker selections and hides the
     * float bar.
     */
    private boolean onLayoutTouch(View view, MotionEvent event) {
        if (collageFragment != null) {
            collageFragment.clearSelection();
        }
        if (textStickerView != null) {
            textStickerView.deselectAll();
        }
        if (stickerView != null) {
            stickerView.deselectAll();
        }
        hideFloatBar();
        return false;
    }

    private void rotateSelectedBy10() {
        collageFragment.rotateSelected(10);
    }

    private void rotateSelectedBy90() {
        collageFragment.rotateSelected(90);
    }

    /**
     * The back arrow in the top bar asks, like the back key, whether to leave without saving.
     */
    private void onPrevButtonClick(View view) {
        showSaveDialog();
    }

    /**
     * Removes every fragment the manager holds, each in its own transaction, so only the new
     * CollageFragment is left once applyComposeType adds it.
     */
    private void clearFragments() {
        // 清楚
        List<Fragment> fs = getSupportFragmentManager().getFragments();
        if (fs != null) {
            for (int i = 0; i < fs.size(); i++) {
                getSupportFragmentManager().beginTransaction().remove(fs.get(i)).commit();
            }
        }
    }

    /**
     * 视图显示或隐藏的动画
     */
    private void animateViewVisibility(final View targetView, int animId, long duration, final boolean isShow) {
        if (targetView == null) return;
        try {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), animId);
            anim.setDuration(duration);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (isShow) {
                        targetView.setVisibility(View.VISIBLE);
                    } else {
                        targetView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            targetView.startAnimation(anim);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * This activity is the page view's StickerScrollDelegate; stickers picked there come in
     * through onStickerSelected.
     */
    private void initStickerBar() {
        stickerBar = findViewById(R.id.lsq_sticker_bar);

        stickerPageView = findViewById(R.id.sticker_page_scroll_view);

        stickerPageView.showMoreButton();
        stickerPageView.setDelegate(this);
    }

    /**
     * Fits a heightC:widthC box into the free area, which is collageAreaHeight minus 16dp and
     * minus the loaded banner, by the screen width minus 16dp. Both the collage and the operation
     * layer get the size, a shared top margin and centring, and collageWidth and collageHeight are
     * stored for the fragment and applyCollageTransform.
     */
    private void applyCollageRatio(float heightC, float widthC) {
        float editRatio = heightC / widthC;

        int adHeight;
        if (bannerAdView.hasLoaded()) {
            adHeight = DensityUtil.dp2px(this, defaultBannerHeight);
        } else {
            adHeight = 0;
        }

        int areaHeight = DensityUtil.dp2px(this, collageAreaHeight - 16) - adHeight;
        int areaWidth = DensityUtil.getScreenWidth(this) - DensityUtil.dp2px(this, 16);

        int targetWidth1 = areaWidth;
        int targetHeight1 = areaHeight;

        // Example at density 1: area 564 by 344 gives an area ratio of 1.64. A 16:9 type has 1.78,
        // taller, so height 564 and width 317; 4:3 has 1.33, so width 344 and height 458.
        if (editRatio > areaHeight * 1.f / areaWidth) { // 高的元素大
            targetWidth1 = (int) (areaHeight / editRatio);
            targetHeight1 = areaHeight;
        } else {
            targetWidth1 = areaWidth;
            targetHeight1 = (int) (areaWidth * editRatio);
        }

        // For the 4:3 case, 564 - 458 = 106 is more than 60, so with ads enabled the banner gets
        // room.
        hasBannerMargin = AdConfigHelper.getInstance().isAdEnabled() && areaHeight - targetHeight1 > DensityUtil.dp2px(60);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) collageLayout.getLayoutParams();
        params.height = targetHeight1;
        params.width = targetWidth1;
        // Both layers move down by half the banner height, e.g. 30px for a 60px banner, and stay
        // the same size and position so the operation layer stays over the collage.
        params.topMargin = hasBannerMargin ? adHeight / 2 : 0;
        params.gravity = Gravity.CENTER;
        // 设置宽度和高度
        collageLayout.requestLayout();

        FrameLayout.LayoutParams operationAreaParams = (FrameLayout.LayoutParams) operationArea.getLayoutParams();
        operationAreaParams.height = targetHeight1;
        operationAreaParams.width = targetWidth1;
        operationAreaParams.topMargin = hasBannerMargin ? adHeight / 2 : 0;
        operationAreaParams.gravity = Gravity.CENTER;
        operationArea.requestLayout();

        collageWidth = targetWidth1;
        collageHeight = targetHeight1;
        refreshBannerVisibility();
    }

    /**
     * 从外部URI加载图片，进行裁剪
     *
     * @param targetUri 目标Uri
     */
    private void loadUriPhoto(Uri targetUri) {
        // Request code 1 sends the result to onPhotosSelected with type 1, which puts it into the
        // selected slot. The size cap uses the current photo count, so the new photo is decoded to
        // the same limit as the others.
        try {
            showLoading();
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(targetUri);
            cropLoader = new PhotoLoadTask();
            cropLoader.setRequestCode(1);
            cropLoader.setListener(this);
            cropLoader.setUris(uris);
            cropLoader.setMaxSize(ImageSizeUtils.getMaxSizeForImageCount(collageIds.size()));
            cropLoader.execute(new ArrayList[]{uris});
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shows the tapped group's patterns, highlights the current pattern by its resId (0 when
     * textBgInfo is null), then reveals the panel from the last tap point. A null group is
     * ignored.
     */
    private void applyTextBgGroup(PatternGroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        textBgPageView.setData(groupInfo.getBgInfos());
        textBgPageView.setSelectedId(textBgInfo == null ? 0 : textBgInfo.resId);
        revealTextBgPanel(lastClickLocation);
    }

    /**
     * On the layout panel the first close only tells the handle view to collapse. A second close,
     * or a close on any other panel, clears currentAction first so resetCurrentAction hides every
     * panel and resets the collage.
     */
    private void handleCloseClick() {
        if (currentAction == 4 && !collageHandleView.getClose()) {
            collageHandleView.setClose(true);
            return;
        }
        currentAction = 0;
        resetCurrentAction();
        applyCollageTransform(!isActionPanelShown);
        if (collageFragment != null) {
            collageFragment.clearSelection();
        }
    }

    // variable initialization
    {
        // Instance initializer: runs before onCreate and gives the final fields their values.
        // Heights here are in dp: banner 60, top bar 70, bottom bar 50; collageAreaHeight is set
        // for real in initCollageViews. filterGroups and filterIdsByIndex are created here and
        // filled by initDefaults.
        fragmentTag = "CollageFragment";
        originalBitmaps = new ArrayList<>();
        isActionPanelShown = false;
        defaultBannerHeight = 60;
        selectIndex = -1;
        resultBitmap = null;
        collageMode = CollageType.collageFrame;
        toolbarHeight = 70;
        bottomBarHeight = 50;
        collageAreaHeight = 0;
        croppedBitmaps = new ArrayList<>();
        currentComposeType = 0;
        filterLevel = 1.f;
        filterGroups = new ArrayList<>();
        filterIdsByIndex = new HashMap<>();
        textColorTarget = 0;
        stickerCategories = new ArrayList<>();
        defaultStickerCategory = null;
        currentAction = 0;
        isFirstFloatBarShow = true;
        hasBannerMargin = false;
        zeroIndex = 0;
        oneIndex = 1;
    }

    private final int zeroIndex;

    /**
     * Slot chosen for a replacement photo, copied from the fragment when the photo arrives; -1
     * means none.
     */
    private int selectIndex;
    private final int oneIndex;

    /**
     * Parallel to toolIconIds. The position is the tag actionClickListener switches on: 0 layout,
     * 1 edge, 2 filter, 3 background, 4 text, 5 sticker.
     */
    private final int[] toolNameIds = {R.string.collage_styles, R.string.collage_edge, R.string.lsq_edit_entry_filter, R.string.backgrounds, R.string.lsq_edit_text_title, R.string.lsq_edit_entry_sticker};

    private final int[] toolIconIds = {R.mipmap.btn_collage, R.mipmap.btn_border, R.mipmap.lsq_style_default_edit_icon_filter, R.mipmap.btn_background_color, R.mipmap.lsq_style_default_edit_icon_text, R.mipmap.lsq_style_default_edit_icon_sticker};

    private CollageType collageMode;

    private final String fragmentTag;
    private final int defaultBannerHeight;
    private final int toolbarHeight;
    private int bottomBarHeight;
    /**
     * In dp, derived in initCollageViews and converted with dp2px wherever it is used.
     */
    private int collageAreaHeight;

    /**
     * Composed output taken from the fragment on save, with stickers drawn straight onto it. It is
     * recycled and set to null only when the save fails.
     */
    private Bitmap resultBitmap;

    /**
     * A plain colour replaces textBgInfo with a colour-only PatternInfo and clears the group and
     * page selections, so a colour and a pattern are never highlighted together.
     */
    private ColorScrollView.OnColorSelectedListener bgColorListener = new ColorScrollView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color, int id) {
            textBgInfo = new PatternInfo();
            textBgInfo.bgColor = color;
            textStickerView.setTextBGColor(textBgInfo);
            textBgGroupView.setPositionSelected(-1);
            textBgPageView.clearSelection();
        }
    };

    /**
     * Stores the picked colour for the current target and sends it to the sticker. Stroke and
     * shadow also resend width and offset, so a first pick shows with the stored values.
     * refreshTextColorProgress then re-syncs the palette and bar.
     */
    private ColorScrollView.OnColorSelectedListener textColorListener = new ColorScrollView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color, int id) {
            try {
                // The label carries the target, so Color_1 marks a stroke colour.
                Analytics.logEvent("Text_Sticker_Color", String.format("Color_%d", textColorTarget), String.valueOf(id));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (textColorTarget == 0) {
                textColor = color;
                textStickerView.setTextStickerColor(color);
            } else if (textColorTarget == 1) {
                strokeColor = color;
                textStickerView.setTextStickerStrokeWidth(strokeWidth / 5);
                textStickerView.setTextStickerStrokeColor(color);
            } else if (textColorTarget == 2) {
                shadowColor = color;
                int offset = (int) (shadowProgress / 100.0 * 20 - 10);
                textStickerView.setTextStickerShadowOffset(offset);
                textStickerView.setTextShadowColor(color);
            }

            refreshTextColorProgress();
        }
    };

    /**
     * Shared by the shadow and stroke bars. textColorTarget picks the branch, which matches the
     * moving bar because only the current target's bar is shown. Changes apply live on every step.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (textColorTarget == 2) {
                // For progress 30: 30 / 100.0 * 20 - 10 = -4, and the label reads -20.
                textStickerView.setTextStickerShadowOffset((int) (progress / 100.0 * 20 - 10));
                shadowProgress = progress;
                shadowSeekBar.setTextProgressString(String.valueOf(progress - 50));
            } else if (textColorTarget == 1) {
                // For progress 25 the stroke width becomes 5; the raw progress is stored so the
                // bar can be restored.
                int index = (int) (progress / 5.f);
                textStickerView.setTextStickerStrokeWidth(index);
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
     * Both loaders are kept so onDestroy can detach this activity as their listener.
     */
    private PhotoLoadTask cropLoader;
    private PhotoLoadTask collageLoader;
    /**
     * Created on the first applyComposeType and removed in releaseCollageFragment. Photos load
     * asynchronously, so many callers check it for null.
     */
    private CollageFragment collageFragment;

    /**
     * Dispatches the floating bar's buttons by id: rotations, resets, clearing, filters (btn_1)
     * and picking a replacement photo (btn_8).
     */
    private View.OnClickListener toolClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            switch (view.getId()) {
                case R.id.btn_3:
                    rotateCollageBy10();
                    break;

                case R.id.btn_5:
                    resetCollageTransform();
                    break;

                case R.id.btn_7:
                    clearCollageImages();
                    break;

                case R.id.btn_6:
                    resetCollageLayout();
                    break;

                case R.id.btn_1:
                    showFilterToolPanel();
                    break;

                case R.id.btn_4:
                    rotateSelectedBy10();
                    break;

                case R.id.btn_8:
                    openPhotoSelector();
                    break;

                case R.id.btn_2:
                    rotateSelectedBy90();
                    break;
            }
        }
    };

    /**
     * Each bottom button sets currentAction and opens its panel, and most reset the open panel
     * first. Edge (index 1) does not reset, so an open handle sheet stays and only its module
     * changes.
     */
    private View.OnClickListener actionClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            DebugLog2.logMessage("ComposePhotoesActivity onSafeClick");
            int index = (int) view.getTag();

            String evt = "";
            if (index == 0) {
                resetCurrentAction();
                // The reset has left the flag true, so showActionPanel below slides the sheet in
                // with the layout module.
                currentAction = 4;

                collageHandleView.showModule(0);
                showActionPanel();
                evt = "Layout";
            } else if (index == 1) {
                currentAction = 5;
                collageHandleView.showModule(1);
                showActionPanel();
                evt = "Edge";
            } else if (index == 2) {
                resetCurrentAction();
                currentAction = 1;
                showFilterPanel();
                evt = "Filter";
            } else if (index == 3) { // 背景切换
                resetCurrentAction();
                currentAction = 6;
                collageHandleView.showModule(2);
                showActionPanel();
                evt = "Background";
            } else if (index == 4) {
                resetCurrentAction();
                currentAction = 3;
                showTextFunctionPanel();
                textStickerView.setVisibility(View.VISIBLE);
                // Opening text mode with no text sticker adds one straight away.
                if (textStickerView.isEmpty()) {
                    textStickerView.addText();
                }
                evt = "Text";
            } else if (index == 5) { // 添加贴纸
                resetCurrentAction();
                currentAction = 2;
                showStickerBar();
                stickerView.setVisibility(View.VISIBLE);
                evt = "Sticker";
            }

            Analytics.logEvent("ComposeLayoutAction", "actions", evt);
            // Leaving text or sticker mode drops their selection but keeps the stickers on screen.
            if (currentAction != 3 && textStickerView.getVisibility() == View.VISIBLE) {
                textStickerView.deselectAll();
            }
            if (currentAction != 2 && stickerView.getVisibility() == View.VISIBLE) {
                stickerView.deselectAll();
            }
            // Shrinks the collage while the handle sheet is up and returns it to full size
            // otherwise.
            applyCollageTransform(!isActionPanelShown);
        }
    };

    /**
     * Routes the top-bar close, the text panel buttons, the filter back button and the background
     * back button. The top-bar close and the text close both go to handleCloseClick.
     */
    private DebouncedClickListener commonClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == R.id.btn_close || view.getId() == textCloseButton.getId()) {
                handleCloseClick();
            } else if (view.getId() == R.id.btn_text_color) {
                showTextColorPanel();
            } else if (view.getId() == R.id.btn_text_font) {
                showTextFontPanel();
            } else if (view.getId() == R.id.btn_text_add) {
                resetTextDefaults();
            } else if (view.getId() == textInputButton.getId()) {
                commitTextInput();
            } else if (view.getId() == R.id.lsq_fontColorButton) {
                selectTextTarget(0);
            } else if (view.getId() == R.id.lsq_strokeColorButton) {
                selectTextTarget(1);
            } else if (view.getId() == R.id.lsq_shadowColorButton) {
                selectTextTarget(2);
            } else if (view.getId() == filterBackButton.getId()) {
                closeFilterConfig();
            } else if (view.getId() == textBgButton.getId()) {
                showTextBgPanel();
            } else if (view.getId() == textBgBackButton.getId()) {
                hideTextBgPanel(lastClickLocation);
            }
        }
    };

    private View.OnClickListener saveClickListener = new DebouncedClickListener() {
        // Runs on the UI thread; onSaveFinished handles both success and failure.
        private void saveAndShare(File imgFile) {
            onSaveFinished(imgFile);
            hideLoading();
        }

        // Runs on a worker thread. It draws the text stickers and then the image stickers onto
        // resultBitmap, scaled from view pixels to output pixels, saves the bitmap and posts the
        // file back to the UI thread. A null output, as when no fragment was created yet, logs
        // SaveError_Image_Null and stops.
        private void processAndSave() {
            if (resultBitmap == null) {
                hideLoading();
                Analytics.logEvent("SaveError_Image_Null");
                return;
            }
            Canvas canvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // A 3000px wide output over a 1000px wide sticker view gives 3, so a sticker 100px
            // wide on screen is drawn 300px wide.
            float stickerScale = resultBitmap.getWidth() * 1.f / textStickerView.getWidth();
            // With no text sticker there is nothing to draw.
            if (!textStickerView.isEmpty()) {
                DebugLog2.logMessage("ComposePhotoesActivity saveTextSticker stickerScale = " + stickerScale);
                textStickerView.drawStickers(canvas, stickerScale, paint);
            }
            if (stickerView.hasStickers()) {
                stickerView.drawStickers(canvas, stickerScale, paint);
            }
            File imgFile = PhotoFileUtils.saveBitmapToStorage(resultBitmap);
            runOnUiThread(() -> {
                saveAndShare(imgFile);

            });
        }

        @Override
        public void onDebouncedClick(View v) {
            // Disabled for the duration of the save. onSaveFinished enables it again.
            nextButton.setEnabled(false);
            if (collageFragment != null) {
                collageFragment.clearSelection();
            }

            if (collageFragment != null) {
                // Selection is cleared above, so the output is read with no slot selected.
                resultBitmap = collageFragment.getOutputImage();
            }
            try {
                showLoading();
                new Thread(() -> processAndSave()).start();
            } catch (Exception exception) {
                exception.printStackTrace();
                hideLoading();
            }
        }
    };

    /**
     * Buttons are a fixed width of screen width / 5.5: a 1080px screen gives 196px each, so the
     * six buttons take 1176px. The icon is a 30dp square above the 10sp label.
     */
    protected View createToolButton(int nameResId, int resId) {
        int width = (int) Math.floor(DensityUtil.getScreenWidth() / 5.5f);


        TextButton button = new TextButton(this);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT
        );
        params.setMargins(0, 0, 0, 0);
        button.setLayoutParams(params);
        button.setGravity(Gravity.CENTER);
        int paddingV = DensityUtil.dp2px(this, 10);
        button.setPadding(0, paddingV, 0, paddingV);
        button.setTextColor(getResources().getColor(R.color.basic_title_color));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setText(nameResId);

        int iconSize = DensityUtil.dp2px(ComposePhotoesActivity.this, 30);
        Resources resources = getResources();
        Drawable icon = resources.getDrawable(resId);


        icon.setBounds(0, 0, iconSize, iconSize);
        button.setCompoundDrawables(null, icon, null, null);

        // set button background
        ProgressBarTints.setRippleBackground(button);

        return button;

    }

    // PhotoLoadTask.PhotoSelectorListener
    // called after getting the images (get croppedImageResults)
    // 将文件进行剪切之后
    @Override
    public void onPhotosSelected(ArrayList<Bitmap> croppedImages, int type) {
        // Both loaders report here: type 0 is the initial set, type 1 a single replacement.
        hideLoading();

        if (type == 0) {
            if (croppedImages != null && croppedImages.size() > 0) {
                // originalBitmaps gets the loaded images while croppedBitmaps becomes the loader's
                // own list, so both hold the same Bitmap objects until a filter replaces entries
                // in croppedBitmaps.
                originalBitmaps.addAll(croppedImages);
                croppedBitmaps = croppedImages;
                try {
                    int composeType = ComposeInfoHelper.getDefaultIndex();
                    TPhotoCollageComposeInfo composeInfo = ComposeInfoHelper.findComposeInfo(composeType, croppedBitmaps.size());
                    // Applies the default ratio index and the default layout for this photo count;
                    // on this first call it also creates and adds the fragment.
                    applyComposeType(composeType, composeInfo, ComposeInfoHelper.getDefaultPattern());

                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    // finally: even if building the layout throws, the layout module is selected
                    // with currentAction 4 and the collage is shrunk. The flag is true, so the
                    // next showActionPanel can slide the sheet in.
                    isActionPanelShown = true;
                    currentAction = 4;
                    collageHandleView.showModule(0);
                    applyCollageTransform(true);
                }

            } else {
                Toast.makeText(this, DensityUtil.isChinese() ? "裁图失败！" : "Crop failed", Toast.LENGTH_SHORT).show();
                Analytics.logEvent("CropImageNull", "key", "null");
            }
        } else if (type == 1) { // 裁切新的图片
            // For a replacement the slot comes from the fragment's current selection; a slot
            // outside the lists means the new image is not used.
            if (croppedImages.size() > 0) {
                if (collageFragment != null) {
                    selectIndex = collageFragment.getSelectIndex();
                }

                boolean hasReplaced = false;
                if (selectIndex >= 0 && selectIndex < croppedBitmaps.size()) {
                    collageIds.set(selectIndex, requestUri);
                    Bitmap oldBitmap = croppedBitmaps.get(selectIndex);
                    originalBitmaps.set(selectIndex, croppedImages.get(0));
                    croppedBitmaps.set(selectIndex, croppedImages.get(0));
                    // The displaced bitmap is recycled only after both lists point at the new one.
                    if (oldBitmap != null && !oldBitmap.isRecycled()) {
                        oldBitmap.recycle();
                    }
                    hasReplaced = true;
                }
                if (collageFragment != null && hasReplaced) {
                    collageFragment.replaceBitmap(croppedImages.get(0), selectIndex);
                }
            }
        }
    }

    // CollageImageListener
    @Override
    public void onItemsExchanged(View fromView, View toView) {
        // Slots carry their index as the view tag. Dragging one slot onto another swaps the
        // originals, so later filters read the moved photos.
        int toIndex = (int) toView.getTag();
        int startIndex = (int) fromView.getTag();
        swapCollageBitmaps(startIndex, toIndex);
    }

    /**
     * Swaps only when both indices are inside originalBitmaps; otherwise nothing changes.
     */
    public void swapCollageBitmaps(int startIndex, int endIndex) {
        boolean isSwapValid = originalBitmaps.size() > startIndex && originalBitmaps.size() > endIndex;
        if (isSwapValid) {
            Bitmap firstBitmap = originalBitmaps.get(startIndex);
            Bitmap secondBitmap = originalBitmaps.get(endIndex);
            originalBitmaps.set(startIndex, secondBitmap);
            originalBitmaps.set(endIndex, firstBitmap);
        }
    }

    // BgChanged
    @Override
    public void onBgSelected(BaseResInfo resInfo) {
        // Stores the choice so initCollageBackground can restore it: a colour is stored with an
        // empty name, a pattern by name with colour 0. Anything other than a PatternInfo is
        // ignored.
        if (resInfo instanceof PatternInfo) {
            PatternInfo bgInfo = (PatternInfo) resInfo;
            if (bgInfo.isColor()) {
                BackgroundSettings.setBackgroundColor(bgInfo.getBgColor());
                BackgroundSettings.setBackgroundName("");
            } else {
                BackgroundSettings.setBackgroundColor(0);
                BackgroundSettings.setBackgroundName(bgInfo.getName());
            }
            if (collageFragment != null) {
                collageFragment.setBackground(bgInfo);
            }
        }
    }

    /**
     * The handle view's module tabs only retag currentAction, which keeps resetCurrentAction and
     * handleCloseClick in step with the visible module.
     */
    @Override
    public void onBackgroundClick() {
        currentAction = 6;
    }

    @Override
    public void onStyleClick() {
        currentAction = 4;
    }

    @Override
    public void onBorderClick() {
        currentAction = 5;
    }

    // ComposeChanged
    @Override
    public void onComposeSelected(int composeType, TPhotoCollageComposeInfo composeInfo) {
        // Keeps the user's edge and radius when the same layout is picked again. A different
        // layout name, or the first pick, resets them to that layout's defaults. The current ratio
        // index is reused, and the handle view and fragment both get the values so their controls
        // match.
        if (collageFragment == null) {
            return;
        }
        float edge = collageFragment.getCollageEdge();
        float radius = collageFragment.getCollageRadius();


        if (currentComposeInfo == null || !currentComposeInfo.name.equals(composeInfo.name)) {
            edge = composeInfo.getDefaultGap();
            radius = composeInfo.getRoundRadius();
            currentComposeInfo = composeInfo;
        }
        applyComposeType(composeType, composeInfo, null);
        collageHandleView.setRadius(radius);
        collageHandleView.setEdge(edge);
        collageFragment.setCornerRadius((int) radius);
        collageFragment.setEdgeWidth((int) edge);

        try {
            Analytics.logEvent("Collage_Layout_Style",
                    "style",
                    String.valueOf(composeInfo.name));

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onMoreClick() {
        CustomFilterMaterialActivity.startForResult(ComposePhotoesActivity.this);
    }

    /**
     * Lays the collage out for composeType, then either creates the fragment with size, images,
     * listener, layout and background after clearing old fragments, or just updates size and
     * layout. patternInfo is only used on creation. When the ratio index changes the transform is
     * reset before the new size is computed and applied again after, so the scale works from the
     * new collageHeight.
     */
    public void applyComposeType(int composeType, TPhotoCollageComposeInfo composeInfo, PatternInfo patternInfo) {
        boolean changed = false;
        if (currentComposeType != composeType) {
            applyCollageTransform(false);
            changed = true;
        }
        currentComposeType = composeType;
        float targetRatio = applyComposeRatio(composeType);
        composeInfo.setAspectRatio(targetRatio);
        if (collageFragment == null) {
            collageFragment = new CollageFragment();
            collageFragment.setCollageSize(collageWidth, collageHeight);
            collageFragment.setImages(croppedBitmaps);
            collageFragment.setItemListener(this);
            collageFragment.applyComposeInfo(composeInfo);
            collageFragment.setBackground(patternInfo);
            clearFragments();
            getSupportFragmentManager().beginTransaction().add(R.id.collage_layout, collageFragment, fragmentTag).commit();
        } else {
            collageFragment.setCollageSize(collageWidth, collageHeight);
            collageFragment.applyComposeInfo(composeInfo);
        }
        if (changed) {
            applyCollageTransform(true);
        }
    }

    // IMG SWAP AND EDGE CHANGED
    @Override
    public void onEdgeChanged(int edge) {
        // The slider value goes to the fragment and back to the handle view, so both agree; it is
        // ignored before the fragment exists.
        if (collageFragment != null) {
            collageFragment.setEdgeWidth(edge);
            collageHandleView.setEdge(edge);
        }
    }

    /**
     * Same pattern as onEdgeChanged, for the corner radius.
     */
    @Override
    public void onRadiusChanged(int radius) {
        if (collageFragment != null) {
            collageFragment.setCornerRadius(radius);
            collageHandleView.setRadius(radius);
            String.valueOf(radius);
        }
    }

    /**
     * The handle view's close follows the same path as the top-bar close.
     */
    @Override
    public void onCloseClick() {
        handleCloseClick();
    }

    /**
     * Index 0 restores the originals, clears the filter and hides the strength overlay. A new
     * filter takes its own default level, sets the bar to match (0.8 gives 80) and is applied.
     * Tapping the current filter again only toggles the overlay. The check is by object identity,
     * so an equal but distinct FilterInfo counts as new.
     */
    @Override
    public void onFilterSelected(FilterInfo info, int index) {
        if (index == 0) {
            restoreOriginalFilter();
            currentFilter = null;
            filterConfigView.setVisibility(View.INVISIBLE);
            return;
        }
        if (info != null) {
            if (currentFilter != info) {
                filterLevel = info.getFilterLevel();
                filterSeekBar.setProgress((int) (filterLevel * 100));
                currentFilter = info;
                applyFilter(info);
            } else {
                if (filterConfigView.getVisibility() == View.VISIBLE) {
                    filterConfigView.setVisibility(View.INVISIBLE);
                } else {
                    filterConfigView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs on the UI thread, since it only puts the originals back in place: the selected slot
     * alone, or every slot when nothing is selected.
     */
    private void restoreOriginalFilter() {
        if (collageFragment != null && collageFragment.getSelectIndex() >= 0) {
            int selectIndex = collageFragment.getSelectIndex();
            Bitmap originalBitmap = originalBitmaps.get(selectIndex);
            croppedBitmaps.set(selectIndex, originalBitmap);
            if (collageFragment != null) {
                collageFragment.replaceBitmap(originalBitmap, selectIndex);
            }
        } else {
            for (int i = 0; i < originalBitmaps.size(); i++) {
                Bitmap originalBitmap = originalBitmaps.get(i);
                croppedBitmaps.set(i, originalBitmap);
            }
            if (collageFragment != null) {
                collageFragment.setCollageImages(croppedBitmaps);
            }
        }
    }

    /**
     * After a group downloads: closes the detail view, refreshes the folder list and opens the
     * group. A failed download changes nothing here.
     */
    @Override
    public void onDownloadResult(boolean succeeded, int groupid) {
        if (succeeded) {
            hideFilterDetail();
            if (filterFolderScrollView != null) {
                filterFolderScrollView.refresh();
            }
            openFilterFolder(groupid);
        }
    }

    @Override
    public void onFilterUsed(int groupid) {
        hideFilterDetail();
    }

    @Override
    public void onFilterClick(int groupid, boolean isExist) {
    }

    /**
     * Starts the remove_ad purchase; BillingHelper reports the outcome to onPurchaseResult through
     * the listener added in onCreate.
     */
    @Override
    public void onProRequested() {
        try {
            Analytics.logEvent("Buy_Event", "in", "FilterDetail");
            BillingHelper.getInstance().buyProduct(ComposePhotoesActivity.this, "remove_ad");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Replaces the groups only when the text is valid JSON and the parser returns a list. Empty
     * text, bad JSON or a null result keep the current groups. The folder view is handed the same
     * list object again.
     */
    private void parseFilterConfig(String filterConfig) {
        if (!TextUtils.isEmpty(filterConfig)) {
            JSONObject config = null;
            try {
                config = new JSONObject(filterConfig);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            if (config != null) {
                ArrayList<FilterGroup> groups = FilterGroupParser.parseFilterGroups(config);
                if (groups != null) {
                    filterGroups.clear();
                    filterGroups.addAll(groups);
                    filterFolderScrollView.setGroupInfos(filterGroups);
                }
            }
        }
    }

    /**
     * Logs use of the filter, shows the loading indicator and filters on a new thread. The
     * indicator is hidden when the result reaches the UI thread.
     */
    private void applyFilter(FilterInfo filterInfo) {
        Analytics.logEvent("Filter_Use_Event",
                "resid",
                String.valueOf(filterInfo.getFilterId()));
        showLoading();
        new Thread(() -> applyFilterToImages(filterInfo)).start();
    }

    @Override
    public void onClose() {
        hideFilterDetail();
    }

    // STICKER ATION AND CATEGORY
    @Override
    public void onCategorySelected(StickerCategoryInfo categoryInfo) {
        // Choosing a category only makes sure the sticker bar is showing.
        showStickerBar();
    }

    /**
     * Opens the sticker library; its result comes back in onActivityResult with group_key and
     * rid_key extras under code 1001.
     */
    @Override
    public void onDismissed() {
        StickerLibActivity.startForResult(ComposePhotoesActivity.this);
    }

    /**
     * Called when the fragment's selection changes. With no panel open, a selection shows the
     * float bar and a deselection hides it. With the filter panel open, currentAction is cleared
     * first so the reset hides it too; a sticker or text panel matching currentAction survives the
     * reset.
     */
    @Override
    public void onItemSelected(boolean hasSelection, int selectIndex) {
        if (currentAction == 0) {
            if (hasSelection) {
                showFloatBar();
            } else {
                hideFloatBar();
            }
        } else {
            if (currentAction == 1) {
                currentAction = 0;
            }
            resetCurrentAction();
        }
    }

    /**
     * Empty text is ignored. A successful parse rebuilds the list with the recent category first.
     * A null parse keeps the old list but still hands it to the page view. Parse errors are
     * printed.
     */
    private void parseStickerConfig(String config) {
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            ArrayList<StickerCategoryInfo> tmp = StickerParser.parseCategories(config);
            if (tmp != null) {
                stickerCategories.clear();
                if (defaultStickerCategory != null) {
                    stickerCategories.add(defaultStickerCategory);
                }
                stickerCategories.addAll(tmp);
            }

            stickerPageView.setCategoryListInfo(stickerCategories);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Downloads the sticker and, on success, registers it with StickerManager, marks it recent,
     * puts it at the front of the recent category, adds it to the canvas and refreshes the pages.
     * A result without icon or src only ends the loading indicator, as does an error.
     */
    private void downloadAndUseSticker(final StickerInfo info) {
        if (info == null) {
            DebugLog2.logMessage("info selected is null");
            return;
        }
        showLoading();
        StickerDownloadManager.getInstance().downloadSticker(info, new StickerDownloadManager.DownloadListener() {
            @Override
            public void onSuccess(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadFinished ");
                if (downinfo != null && downinfo.icon != null && downinfo.src != null) {
                    DebugLog2.logMessage("downloadFinished rid = " + downinfo.resId);
                    StickerManager.getInstance().addSticker(downinfo);
                    StickerManager.getInstance().markRecentUsed(downinfo.resId);
                    if (defaultStickerCategory != null && defaultStickerCategory.items != null) {
                        defaultStickerCategory.items.add(0, info);
                    }
                    if (stickerView != null) {
                        stickerView.addSticker(downinfo, true);
                    }
                    hideLoading();
                    stickerPageView.refreshStickerPages();
                } else {
                    DebugLog2.logMessage("downinfo is null");
                    hideLoading();
                }
            }

            @Override
            public void onError(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadFailed rid = " + downinfo.resId);
                hideLoading();
            }

            @Override
            public void onStart(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadStart rid = " + downinfo.resId);
            }

            @Override
            public void onProgress(StickerInfo downinfo, float progress) {
            }
        });
    }

    /**
     * Fetches the remote filter config; a successful value replaces the groups through
     * parseFilterConfig, and a failure keeps them.
     */
    private void loadRemoteFilterConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_filters_config_new", new io.reactivex.functions.Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                if (remoteConfigResult.success) {
                    parseFilterConfig(remoteConfigResult.value);
                }
                return null;
            }
        });
    }

    /**
     * Fetches the remote sticker config; a successful value rebuilds the categories through
     * parseStickerConfig.
     */
    private void loadRemoteStickerConfig() {
        RemoteConfigManager.getInstance().fetchConfig("home_sticker_config", new io.reactivex.functions.Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
            @Override
            public Boolean apply(RemoteConfigManager.RemoteConfigResult remoteConfigResult) throws Exception {
                if (remoteConfigResult.success) {
                    parseStickerConfig(remoteConfigResult.value);
                }
                return null;
            }
        });
    }

    /**
     * Parses the bundled filter config; empty or unreadable text leaves the groups from
     * FilterManager in place.
     */
    private void loadLocalFilterConfig() {
        try {
            String localContent = AssetUtils.readAssetText(this, "json_filters_config.json");
            if (!TextUtils.isEmpty(localContent)) {
                parseFilterConfig(localContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive button is labelled no and only closes the dialog; the negative button is
     * labelled yes and leaves the editor through finishEditor.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.tip));
        builder.setMessage(getResources().getString(R.string.ui_save_tip));
        builder.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                finishEditor();
            }
        });
        builder.create().show();
    }

    /**
     * Removes the fragment and sets the field to null, so later callbacks that check for null skip
     * collage work.
     */
    private void releaseCollageFragment() {
        if (collageFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(collageFragment).commit();
            collageFragment = null;
        }
    }

    /**
     * The fragment is released before finishing, so it is removed while the activity is still
     * running.
     */
    public void finishEditor() {
        releaseCollageFragment();
        finish();
    }

    /**
     * Applies the font to the text sticker view and logs its display name; a null font is ignored.
     */
    @Override
    public void onFontSelected(TextFontInfo fontInfo) {
        if (fontInfo != null && textStickerView != null) {
            textStickerView.setTextFontInfo(fontInfo);
            try {
                Analytics.logEvent("Text_Sticker_Font", "FontName", String.valueOf(fontInfo.displayName));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Dragging a text sticker clears the photo selection so the photo and the text are not both
     * selected.
     */
    @Override
    public void onTextStickerStartMove(TextStickerView textStickerView) {
        if (collageFragment != null) {
            collageFragment.clearSelection();
        }

    }

    /**
     * A selected sticker opens the text panel with currentAction 3 and clears the photo selection;
     * null only hides the panel and leaves currentAction as it is.
     */
    @Override
    public void onTextStickerSelected(TextStickerView textStickerView) {
        if (textStickerView != null) {
            currentAction = 3;
            showTextFunctionPanel();
            hideFloatBar();
            if (collageFragment != null) {
                collageFragment.clearSelection();
            }
        } else {
            hideTextFunctionPanel();
        }

    }

    /**
     * When the last text sticker goes, text mode is cleared before the reset so the text panel
     * hides as well.
     */
    @Override
    public void onTextStickerCountChanged(int count) {
        if (count <= 0) {
            if (currentAction == 3) {
                currentAction = 0;
            }
            resetCurrentAction();
            hideFloatBar();
        }
    }

    /**
     * Exceptions are printed rather than thrown. The indicator can be shown or hidden more than
     * once: saveAndShare hides it after onSaveFinished already has.
     */
    public void showLoading() {
        try {
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void hideLoading() {
        try {
            loadingIndicator.hide();
            loadingIndicator.setVisibility(View.INVISIBLE);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onTextChanged(String inputString) {

    }

    /**
     * A pattern pick clears the colour selection, highlights the group last tapped and applies the
     * pattern to the text sticker.
     */
    @Override
    public void onItemClick(PatternInfo patternInfo) {
        textBgColorView.clearSelection();
        textBgGroupView.setPositionSelected(textBgGroupView.getClickIndex());
        if (textStickerView != null) {
            textStickerView.setTextBGColor(patternInfo);
        }
    }

    /**
     * The tap point is kept before the group is shown, because the reveal animation is centred on
     * it.
     */
    @Override
    public void onGroupSelected(PatternGroupInfo groupInfo, int[] clickLocation) {
        lastClickLocation = clickLocation;
        applyTextBgGroup(groupInfo);
    }

    /**
     * Groups FilterManager already holds open their filter list; any other group opens the detail
     * view. Null is ignored.
     */
    @Override
    public void onGroupClick(FilterGroup groupInfo) {
        if (groupInfo == null) {
            return;
        }
        if (FilterManager.getInstance().hasGroup(groupInfo.groupId)) {
            DebugLog2.logMessage("open folder");
            openFilterFolder(groupInfo.groupId);
        } else {
            showFilterDetail(groupInfo);
        }
    }

    @Override
    public void onStickerSelected(StickerInfo info) {
        useSticker(info);
    }

    /**
     * A sticker already stored locally is added to the canvas from StickerManager's own record;
     * any other is downloaded first. Null is ignored.
     */
    private void useSticker(StickerInfo info) {
        if (info == null) {
            return;
        }
        Analytics.logEvent("Sticker_Use",
                "stickerId",
                String.valueOf(info.resId));

        if (StickerManager.getInstance().containsSticker(info.resId)) {
            StickerInfo localeInfo = StickerManager.getInstance().findStickerById(info.resId);
            if (stickerView != null) {
                stickerView.addSticker(localeInfo, true);
            }
        } else {
            downloadAndUseSticker(info);
        }
    }

    // PURCHASE
    @Override
    public void onPurchaseResult(boolean succeed, String skuId, String errorMsg) {
        // Only a successful remove_ad purchase acts: it posts the app event, stores VIP type 1,
        // refreshes the pattern, font, filter and background lists and hides the banner.
        if (succeed && "remove_ad".equalsIgnoreCase(skuId)) {
            RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
            PreferenceHelper.setVipType(ComposePhotoesActivity.this, 1);
            textBgGroupView.refresh();
            fontScrollView.refresh();
            filterFolderScrollView.refresh();
            collageHandleView.refreshBgView();
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Once the handle view reports its data loaded, the same close path collapses it.
     */
    @Override
    public void onDataLoaded() {
        handleCloseClick();
    }

    /**
     * Only RESULT_OK results are handled. Code 1003 refreshes the filter folders and opens the
     * returned GroupId. Code 1004 stores the new photo's URI and loads it into the selected slot.
     * Code 1001 selects the returned sticker category and adds the returned sticker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog2.logMessage("onActivityResult resutltCode:" + resultCode);
        if (resultCode != RESULT_OK) {
            return;
        }
        DebugLog2.logMessage("onActivityResult --------------------");
        if (requestCode == 1003) { // 从外层文件夹返回回选择
            filterFolderScrollView.refresh();
            if (data.hasExtra("GroupId")) {
                // hasExtra is checked first, so the default of 100 does not apply here.
                int groupId = data.getIntExtra("GroupId", 100);
                filterFolderScrollView.scrollToGroup(groupId);
                openFilterFolder(groupId);
            }
        } else if (requestCode == 1004) {
            if (data.hasExtra("RequestUriString")) {
                String imgRequestUri = data.getStringExtra("RequestUriString");
                this.requestUri = imgRequestUri;
                loadUriPhoto(Uri.parse(imgRequestUri));
            }
        } else if (requestCode == 1001) {
            if (data != null) {
                int selectGroupId = data.getIntExtra("group_key", 0);
                int selectedResId = data.getIntExtra("rid_key", 0);
                stickerPageView.setSelectedListId(selectGroupId);
                // setSelectedListId above already scrolls the chosen category into view.
                StickerInfo stickerInfo = StickerManager.getInstance().findStickerById(selectedResId);
                // useSticker does nothing when the lookup returns null.
                useSticker(stickerInfo);
            }
        }
        DebugLog2.logMessage("onActivityResult");
    }

    /**
     * ------------------------------------------
     * Activity生命周期
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views are built before the intent is read. Photos load asynchronously and the fragment
        // appears only in onPhotosSelected. With no ids, a toast is shown and an exception is
        // recorded in Crashlytics.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compose);
        initDefaults();
        initCollageViews();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                collageIds = bundle.getStringArrayList("CollageIds");
            }
        }

        if (collageIds != null && collageIds.size() > 0) {
            loadCollagePhotos();
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception("imgIds_empty"));
            Toast.makeText(ComposePhotoesActivity.this, "No photo to show", Toast.LENGTH_SHORT).show();
        }
        collageHandleView.setDataByCount(collageIds.size());
        // Registered here and removed in onDestroy.
        BillingHelper.getInstance().addListener(this);
    }

    /**
     * Removes the billing listener and the fragment, detaches this activity from both loaders so a
     * late result does not reach it, and empties the bitmap lists.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BillingHelper.getInstance().removeListener(this);
        releaseCollageFragment(); // 释放collageFragment
        if (cropLoader != null) {
            cropLoader.setListener(null);
        }
        if (collageLoader != null) {
            collageLoader.setListener(null);
        }
        if (croppedBitmaps != null) {
            croppedBitmaps.clear();
        }

        if (originalBitmaps != null) {
            originalBitmaps.clear();
        }

    }

    /**
     * The back key is always consumed: either a panel closes or the save dialog appears. Other
     * keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackPressed()) {
                return true;
            }
            showSaveDialog();
            return true;
        }
        return false;
    }

    /**
     * The filter folders are refreshed each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (filterFolderScrollView != null) {
            filterFolderScrollView.refresh();
        }
    }

    /**
     * Stores the ids, the photo count, the selected slot and the collage size, plus a marker when
     * a fragment exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog2.logMessage("onSaveInstanceState..");
        outState.putStringArrayList("CollageIds", collageIds);
        outState.putInt("imagesCounts", croppedBitmaps.size());
        outState.putInt("selectIndex", selectIndex);
        outState.putInt("collageViewWidth", collageWidth);
        outState.putInt("collageViewHeight", collageHeight);
        if (collageFragment != null) {
            outState.putString("composePhotoType", "module");
        }
    }

    /**
     * Loader start and failure are only logged here.
     */
    @Override
    public void onProcessStart(int requestCode) {
        DebugLog2.logMessage("ComposePhotoesActivity StartProcessing");
    }

    @Override
    public void onInitResult(boolean success, String errorMessage) {

    }

    @Override
    public void onConsumeResult(boolean success, String skuId, String errorMessage) {
    }

    @Override
    public void onQueryResult(boolean success, ArrayList<String> skuList, String errorMessage) {

    }

    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> skuDetailsList, String errorMessage) {

    }

    @Override
    public void onProcessFailed(int requestCode) {
        DebugLog2.logMessage("ComposePhotoesActivity ProcessFailed");
    }
}
