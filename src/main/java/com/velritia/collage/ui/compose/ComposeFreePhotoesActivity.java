/*
 * Runs a free-form collage editor. Photo URIs arrive in the "CollageIds" extra and PhotoLoadTask
 * decodes them. The bitmaps are kept twice, unedited in originalBitmaps and as shown in
 * collageBitmaps, and both lists are index-aligned with photoPaths. setRatioType sizes the canvas
 * for a height-to-width ratio and creates the FreeComposeFragment inside collage_layout, which
 * then reports selection, removal and data loading back through its delegate callbacks. The bottom
 * toolbar opens the ratio, background, border, text, sticker and add-photo tools, with
 * currentPanel recording which one is open, while the floating toolbar hands the selected photo to
 * an editing fragment whose result returns through onFilterSelected. Preset filters run on a
 * worker thread and always start from the original bitmaps. Saving renders the fragment to a
 * bitmap, draws text and image stickers onto it off the UI thread, then opens the share screen.
 */
package com.velritia.collage.ui.compose;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.ViewGroup;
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
import com.vellaria.ad.manager.NativeAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.filter.FilterGroup;
import com.velritia.collage.filter.FilterGroupParser;
import com.velritia.collage.filter.FilterInfo;
import com.velritia.collage.filter.FilterManager;
import com.velritia.collage.filter.OnFilterSelectedListener;
import com.velritia.collage.download.StickerDownloadManager;
import com.velritia.collage.download.StickerManager;
import com.velritia.collage.download.StickerParser;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.stickers.activity.StickerLibActivity;
import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collage.stickers.view.StickerComposeView;
import com.velritia.collage.stickers.view.StickerPageScrollView;
import com.velritia.collage.stickers.view.StickerScrollDelegate;
import com.velritia.collage.stickers.view.StickerSectionAdapter;
import com.velritia.collage.ui.common.BaseActivity;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.crop.CropFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.custom.filter.CustomFilterMaterialActivity;
import com.velritia.collage.ui.custom.filter.CustomFilterPhotoFragment;
import com.velritia.collage.ui.custom.filter.view.CVFilterFolderScrollView;
import com.velritia.collage.ui.custom.filter.view.CVFilterScrollView;
import com.velritia.collage.ui.custom.filter.view.FilterDetailItemView;
import com.velritia.collage.ui.custom.text.TextFontScrollView;
import com.velritia.collage.ui.custom.text.TextStickerComposeView;
import com.velritia.collage.ui.custom.text.TextStickerView;
import com.velritia.collage.ui.custom.text.helpr.TextFontInfo;
import com.velritia.collage.ui.focus.CustomFocusBlurFragment;
import com.velritia.collage.ui.photoselector.NewSinglePhotoSelectorActivity;
import com.velritia.collage.ui.photoselector.PhotoLoadTask;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.ui.smudge.CustomMosaicFragment;
import com.velritia.collage.ui.smudge.CustomSmudgeFragment;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.ui.tusdk.adjust.CustomAdjustFragment;
import app.purchase.billing.BillingHelper;
import com.velritia.collage.util.BackgroundSettings;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.RemoteConfigManager;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.common.AssetUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.util.ui.ProgressBarTints;
import com.velritia.collage.util.ui.TransitionType;
import com.velritia.collage.view.ComposeFreeView;
import com.velritia.collage.view.FreeStyleImageView;
import com.velritia.collage.view.TextButton;
import com.velritia.collage.view.compose.ComposeModuleBgView;
import com.velritia.collage.view.compose.color.ColorPalette;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collage.view.compose.framebg.PatternGroupScrollView;
import com.velritia.collage.view.compose.framebg.TPhotoCollageComposeInfo;
import com.velritia.collagemaker.R;
import com.wang.avi.AVLoadingIndicatorView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import jp.co.cyberagent.android.gpuimage.filter.preset.factory.FilterUtils;

/**
 * The activity is the single listener for every panel, picker and billing callback it implements,
 * so each view only reports events and all shared state (bitmaps, current panel, text style) is
 * changed here.
 */
public class ComposeFreePhotoesActivity extends BaseActivity implements ComposeModuleBgView.BgChangeListener,
        PhotoLoadTask.PhotoSelectorListener, OnFilterSelectedListener, TextStickerComposeView.Delegate, TextFontScrollView.ItemClickedListener,
        StickerScrollDelegate, StickerSectionAdapter.OnStickerClickListener, CVFilterFolderScrollView.FolderItemClickListener,
        FilterDetailItemView.OnFilterActionListener, ComposeFreeView.FreeCollageDelegate, FilterSelectListener, CollageBGScrollView.BgItemClickListener,
        PatternGroupScrollView.GroupSelectListener, BillingHelper.BillingListener {

    static final String TAG = "ComposeFreeActivity";
    private final String FRAGMENT_TAG = "CollageFragment";
    private final int DEFAULT_TEXT_SIZE = 60;
    private final int DEFAULT_TEXT_SHADOW = 70;

    /**
     * Values held in currentPanel: 0 means no tool is open, 1 the filter bar, 2 stickers, 3 text,
     * 4 ratio, 6 background and 7 border. closeAllPanels uses these ids to decide which panel it
     * may leave open.
     */
    private static final int PANEL_ID_0 = 0;
    private static final int PANEL_ID_1 = 1;
    private static final int PANEL_ID_2 = 2;
    private static final int PANEL_ID_3 = 3;
    private static final int PANEL_ID_4 = 4;
    private static final int PANEL_ID_5 = 5;
    private static final int PANEL_ID_6 = 6;
    private static final int PANEL_ID_7 = 7;
    /**
     * Height in dp kept free for the bottom area. initLayout subtracts it from the screen height,
     * and applyCollageScale converts it to pixels as part of the height that covers the canvas.
     */
    private int bottomOffset = 50;
    /**
     * Canvas height budget in dp, set once in initLayout as the screen height in dp minus 70 minus
     * bottomOffset. layoutCollageCanvas and applyCollageScale convert it to pixels before use.
     */
    private int availableHeight = 0;
    /**
     * 保存最终要拼图的图片资源
     */
    public List<Bitmap> collageBitmaps = new ArrayList<>();
    /**
     * 原始的图片资源
     */
    private List<Bitmap> originalBitmaps = new ArrayList<>();
    /**
     * 图片选择模块
     */
    private ArrayList<String> photoPaths;

    /**
     * Decodes the initial photo set with request code 0, so its result takes the first branch of
     * onPhotosSelected. onDestroy clears its listener so a late result cannot reach a finished
     * activity.
     */
    PhotoLoadTask collageLoadTask;
    /**
     * Decodes one added photo with request code 1, the append branch of onPhotosSelected.
     */
    PhotoLoadTask singlePhotoLoadTask;
    private int selectIndex = -1;
    /**
     * Full-size render of the collage made when the next button is tapped. The save thread draws
     * stickers onto it, and it is recycled and nulled when saving fails or produces no file.
     */
    private Bitmap workBitmap = null;
    /**
     * 内容布局
     */
    private FrameLayout layoutContainer;
    /**
     * Sized, margined, scaled and translated in exactly the same steps as collageLayout, so touch
     * handling and the drawn collage stay aligned.
     */
    private FrameLayout operationArea;
    private FrameLayout collageLayout;
    /**
     * 底部按钮布局
     */
    private FrameLayout nextButton;
    private FrameLayout prePageButton;
    private FrameLayout closeButton;
    private FrameLayout bgContainer;
    private ComposeModuleBgView bgView;
    /**
     * 工具布局
     */
    private FrameLayout actionPanelContainer;
    /**
     * 比例模块
     */
    private FrameLayout ratioContainer;
    /**
     * 自由拼图布局
     */
    private FreeComposeFragment collageFragment;
    private TPhotoCollageComposeInfo composeInfo;
    /**
     * 图片比例
     */
    private FrameLayout selectedRatioView;
    /**
     * Maps a ratio index to the id of the icon view that shows the selection. The ratio index is
     * the common key of all three maps and is the value saved through BackgroundSettings.
     */
    private androidx.collection.ArrayMap<Integer, Integer> iconIdByIndex;
    /**
     * Maps a ratio button's view id to its ratio index. ratioClickListener falls back to index 0
     * when a button is missing from this map.
     */
    private androidx.collection.ArrayMap<Integer, Integer> indexByButtonId;
    /**
     * Maps a ratio index to height divided by width, which is how layoutCollageCanvas compares it
     * with the canvas. For example, index 9 holds 2.0, a canvas twice as tall as it is wide.
     */
    private androidx.collection.ArrayMap<Integer, Float> ratioByIndex;
    /**
     * 收费广告
     */
    private NativeViewMulti bannerAdView;
    /**
     * Pixel size of the canvas from the last layoutCollageCanvas call. It is handed to the
     * fragment on creation and on every setRatioType call.
     */
    public int collageWidth;
    public int collageHeight;
    /**
     * Ratio index (a key of ratioByIndex), not the ratio itself. It is loaded from
     * BackgroundSettings in initData and updated by setRatioType.
     */
    public int composeRatio = 0;

    /**
     * 滤镜模块
     */

    private CVFilterScrollView filterScrollView;
    private FrameLayout filterBar;
    private FrameLayout filterConfigView;
    private FrameLayout subFilterContainer;
    private TextSeekBar filterSeekBar;
    private FrameLayout filterBackButton;

    /**
     * Filter strength from 0 to 1, taken as seek progress divided by 100. For example, progress 75
     * becomes 0.75. A newly chosen filter resets it to that filter's own default level.
     */
    private float filterLevel = 1.0f;
    /**
     * Currently applied filter. onFilterSelected compares it by reference to tell a new choice
     * from a second tap on the same item.
     */
    private FilterInfo selectedFilter;
    private ArrayList<FilterGroup> filterGroups = new ArrayList<>();

    private CVFilterFolderScrollView filterGroupScrollView;
    private FilterDetailItemView filterDetailView;

    /**
     * Bitmap index to the id of the filter last applied to that photo. initData seeds 0 to 0, and
     * openFilterGroupFolder reads the map to preselect the matching filter item.
     */
    private HashMap<Integer, Integer> filterIdByIndex = new HashMap<>();
    /**
     * 文字模块
     */
    private FrameLayout fontContainer;
    private LinearLayout colorContainer;
    private RelativeLayout textFunctionView;
    private ImageView textInputButton;
    private ImageView textColorButton;
    private ImageView textFontButton;
    private ImageView textAddButton;
    private FrameLayout textCloseButton;
    private ImageView fontColorButton;
    private ImageView strokeColorButton;
    private ImageView shadowColorButton;
    private ImageView textBgColorButton;
    private TextFontScrollView fontScrollView;
    private TextStickerComposeView textStickerView;
    private ColorScrollView colorScrollView;


    /**
     * Which text attribute the color list edits: 0 font color, 1 stroke, 2 shadow. The seek bar
     * listener and refreshTextOptions branch on the same three values.
     */
    private int textEditType = 0;
    private int fontColor;
    private int strokeColor;
    private int shadowColor;
    private TextSeekBar shadowSeekBar;
    private TextSeekBar strokeSeekBar;
    private FrameLayout textBgColorContainer;
    private ColorScrollView textBgColorView;
    private CollageBGScrollView textBgPageView;
    private PatternGroupScrollView textBgGroupView;
    private LinearLayout subTextBgContainer;
    private FrameLayout textBgBackButton;
    private PatternInfo textBgInfo;

    /**
     * Raw shadow seek progress. The shadow offset is derived from it as progress/100*20-10, so 60
     * gives an offset of 2.
     */
    private int shadowProgress;
    /**
     * Raw stroke seek progress. The drawn stroke width is this value divided by 5, so 10 draws a
     * width of 2.
     */
    private int strokeWidth;

    private AVLoadingIndicatorView loadingIndicator;

    /**
     * 贴纸模块
     */
    private FrameLayout stickerBar;
    private StickerPageScrollView stickerPageScrollView;
    private StickerComposeView stickerView;
    private ArrayList<StickerCategoryInfo> stickerCategories = new ArrayList<>();
    /**
     * Recent-stickers category from StickerManager. parseStickerConfig puts it first in the
     * category list, and successful downloads are inserted at the front of its items.
     */
    private StickerCategoryInfo recentStickerCategory = null;

    /**
     * Id of the open tool, one of the PANEL_ID values. It is reset to 0 by closeAllPanels and by
     * both hideStickerBar and hideTextFunctionBar.
     */
    private int currentPanel = 0;

    /**
     * 边框模块
     */
    private FrameLayout borderContainer;
    /**
     * 悬浮工具条
     */
    private FrameLayout floatToolBar;
    /**
     * True until the floating toolbar has been shown once. Only that first showing runs the
     * scroll-out-and-back animation.
     */
    private boolean firstFloatBar = true;

    /**
     * Whether the banner may show, set in layoutCollageCanvas when ads are enabled and more than
     * 60dp is left below the fitted canvas.
     */
    private boolean hasAdBanner = false;
    /**
     * Filtering is heavy bitmap work, so it runs on a new thread. The loading indicator stays up
     * until updateFilteredBitmap or refreshAllBitmaps dismisses it on the UI thread.
     */
    private void applyFilter(FilterInfo filter) {
        com.velritia.collage.analytics.Analytics.logEvent("Filter_Use_Event", "resid", String.valueOf(filter.getFilterId()));
        showLoading();
        new Thread(() -> applyFilterToBitmaps(filter)).start();
    }

    /**
     * The view's final visibility is set only when the animation ends, not when it starts. A
     * failure to load or start the animation is printed and leaves the view as it was.
     */
    private void animateVisibility(final View view, int animId, long time, final boolean show) {
        if (view == null) {
            return;
        }
        try {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animId);
            animation.setDuration(time);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (show) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            view.startAnimation(animation);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows loading and downloads the sticker. Loading is dismissed on error, on a success that
     * lacks icon or src, and after a complete success. On success the sticker is stored, marked
     * recent, placed on the canvas and the pages are redrawn.
     */
    private void downloadAndUseSticker(StickerInfo info) {
        if (info == null) {
            DebugLog2.logMessage("info selected is null");
            return;
        }
        showLoading();
        StickerDownloadManager.getInstance().downloadSticker(info, new StickerDownloadManager.DownloadListener() {
            @Override
            public void onStart(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadStart rid = " + downinfo.resId);
            }

            @Override
            public void onProgress(StickerInfo downinfo, float current) {

            }

            @Override
            public void onError(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadFailed rid = " + downinfo.resId);
                dismissLoading();
            }

            @Override
            public void onSuccess(StickerInfo downinfo) {
                DebugLog2.logMessage("downloadFinished ");
                if (downinfo == null || downinfo.icon == null || downinfo.src == null) {
                    DebugLog2.logMessage("downinfo is null");
                    dismissLoading();
                    return;
                }
                DebugLog2.logMessage("downloadFinished rid = " + downinfo.resId);
                StickerManager.getInstance().addSticker(downinfo);
                StickerManager.getInstance().markRecentUsed(downinfo.resId);
                if (recentStickerCategory != null && recentStickerCategory.items != null) {
                    // The requested info, not the downloaded copy, goes to position 0 so the
                    // recent page shows it first.
                    recentStickerCategory.items.add(0, info);
                }
                if (stickerView != null) {
                    stickerView.addSticker(downinfo, true);
                }
                dismissLoading();
                stickerPageScrollView.refreshStickerPages();
            }
        });
    }

    /**
     * 初始化并进行layout
     *
     * @param ratio
     */
    private void layoutCollageCanvas(float ratio) {
        // Reserves 60dp for the banner once an ad has loaded. The canvas area is then the
        // available height less 16dp and the banner, by the screen width less 16dp.
        int bannerHeight = bannerAdView.hasLoaded() ? DensityUtil.dp2px(this, 60.f) : 0;
        int canvasHeight = DensityUtil.dp2px(this, availableHeight - 16) - bannerHeight;
        int canvasWidth = DensityUtil.getScreenWidth(this) - DensityUtil.dp2px(this, 16.f);
        float ratioHW = canvasHeight / (float) canvasWidth;
        int finalW = canvasWidth;
        int finalH;
        // Fits the ratio inside the area. With a 1000x1200 px area, ratioHW is 1.2. Ratio 2.0 is
        // taller than that, so height stays 1200 and width becomes 600. Ratio 1.0 keeps width 1000
        // and gives height 1000.
        if (ratio > ratioHW) {
            finalW = (int) (canvasHeight / ratio);
            finalH = canvasHeight;
        } else {
            finalH = (int) (canvasWidth * ratio);
        }
        // The banner is allowed only when the vertical space left under the fitted canvas exceeds
        // 60dp, so it never overlaps the collage.
        hasAdBanner = AdConfigHelper.getInstance().isAdEnabled() && canvasHeight - finalH > DensityUtil.dp2px(60.f);

        FrameLayout.LayoutParams layoutParams =
                (FrameLayout.LayoutParams) collageLayout.getLayoutParams();
        layoutParams.height = finalH;
        layoutParams.width = finalW;
        // With a banner, the canvas is pushed down by half the banner height.
        layoutParams.topMargin = hasAdBanner ? bannerHeight / 2 : 0;
        layoutParams.gravity = Gravity.CENTER;
        collageLayout.requestLayout();

        FrameLayout.LayoutParams operationParams =
                (FrameLayout.LayoutParams) operationArea.getLayoutParams();
        operationParams.height = finalH;
        operationParams.width = finalW;
        operationParams.topMargin = hasAdBanner ? bannerHeight / 2 : 0;
        operationParams.gravity = Gravity.CENTER;
        operationArea.requestLayout();
        collageWidth = finalW;
        collageHeight = finalH;

        updateBannerVisibility();

    }

    /**
     * Swaps two entries of originalBitmaps only. Nothing changes unless both indices are inside
     * the list.
     */
    private void swapBitmaps(int index, int newIndex) {
        if (originalBitmaps.size() > index && originalBitmaps.size() > newIndex) {
            Bitmap bitmap = originalBitmaps.get(index);
            Bitmap newBitmap = originalBitmaps.get(newIndex);

            originalBitmaps.set(index, newBitmap);
            originalBitmaps.set(newIndex, bitmap);
        }
    }

    /**
     * 关闭前的弹窗
     */
    private void confirmExit() {

        // The button labelled "no" is the positive button and only closes the dialog. The button
        // labelled "yes" is the negative one and calls exitActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.tip));
        builder.setMessage(getResources().getString(R.string.ui_save_tip));
        // 设置确定按钮的文本以及被点击之后的效果
        builder.setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // 设置取消按钮的文本的点击效果
        builder.setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitActivity();
            }
        });

        // 创建一个AlertDialog,然后并显示
        builder.create().show();
    }


    /**
     * Fills the pattern page with the group's patterns and marks the current text background's
     * resId, or 0 when none is set. It then reveals the page from lastLocation, so onGroupSelected
     * stores the location first.
     */
    private void showBgPatterns(PatternGroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }
        textBgPageView.setData(groupInfo.getBgInfos());
        int id = textBgInfo == null ? 0 : textBgInfo.resId;
        textBgPageView.setSelectedId(id);

        revealTextBgPanel(lastLocation);
    }

    /**
     * Loads the bundled filter groups. initLayout registers the remote fetch just before this, and
     * each parse clears the list, so whichever result is parsed last is the one shown.
     */
    private void loadFilterConfig() {
        String filterConfig = null;
        try {
            filterConfig = AssetUtils.readAssetText(this, "json_filters_config.json");
            if (!TextUtils.isEmpty(filterConfig)) {
                parseFilterConfig(filterConfig);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Must run before initLayout. The text seek bars read shadowProgress and strokeWidth,
     * initFilterFolder reads filterGroups, and selectDefaultRatio reads composeRatio and the ratio
     * maps.
     */
    private void initData() {
        initRatioMaps();
        filterGroups = new ArrayList<>();
        filterGroups.addAll(FilterManager.getInstance().getVisibleGroups());
        filterIdByIndex.put(0, 0);

        shadowProgress = 60;
        strokeWidth = 10;
        strokeColor = Color.BLACK;
        shadowColor = Color.BLACK;
        fontColor = Color.WHITE;


        recentStickerCategory = StickerManager.getInstance().getRecentCategory();


        composeRatio = BackgroundSettings.getRatioType();

    }

    /**
     * Loads the bundled sticker categories. Any read or parse failure is printed and leaves the
     * current category list unchanged.
     */
    private void loadStickerConfig() {
        String stickerConfig = null;
        try {
            stickerConfig = AssetUtils.readAssetText(this, "json_home_sticker_config.json");
            parseStickerConfig(stickerConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Invalid JSON leaves filtersJSON null, and a null parse result is ignored, so the current
     * groups stay in both cases. Requires filterGroupScrollView, which initFilterFolder sets.
     */
    private void parseFilterConfig(String filterConfig) {
        if (TextUtils.isEmpty(filterConfig)) {
            return;
        }
        JSONObject filtersJSON = null;
        try {
            filtersJSON = new JSONObject(filterConfig);
        }catch (Exception e) {
            e.printStackTrace();
        }
        if (filtersJSON != null) {
            ArrayList<FilterGroup> filterGroupInfos = FilterGroupParser.parseFilterGroups(filtersJSON);
            if (filterGroupInfos != null) {
                filterGroups.clear();
                filterGroups.addAll(filterGroupInfos);
                filterGroupScrollView.setGroupInfos(filterGroups);
            }
        }
    }

    /**
     * Rebuilds the category list with the recent category first. setCategoryListInfo runs even
     * when parsing returned null, so the view is refreshed with the existing list.
     */
    private void parseStickerConfig(String stickerConfig) {
        if (TextUtils.isEmpty(stickerConfig)) {
            return;
        }
        try {
            ArrayList<StickerCategoryInfo> categories = StickerParser.parseCategories(stickerConfig);
            if (categories != null) {
                stickerCategories.clear();
                if (recentStickerCategory != null) {
                    stickerCategories.add(recentStickerCategory);
                }
                stickerCategories.addAll(categories);
            }

            stickerPageScrollView.setCategoryListInfo(stickerCategories);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deselects any text or image sticker first. It returns false only when no panel is open,
     * which lets onKeyDown show the exit dialog. Otherwise it closes the filter detail if visible,
     * or every panel, and consumes the key.
     */
    private boolean handleBackPress() {
        //处理返回按钮的逻辑
        if (textStickerView.getVisibility() == View.VISIBLE) {
            textStickerView.deselectAll();
        }

        if (stickerView.getVisibility() == View.VISIBLE) {
            stickerView.deselectAll();
        }
        if (currentPanel == PANEL_ID_0) {
            return false;
        }
        if (filterDetailView.getVisibility() == View.VISIBLE) {
            hideFilterDetail();
            return true;
        } else {
            closeAllPanels();
            return true;
        }
    }


    /**
     * Fetches the remote filter config. A successful value goes through the same parser as the
     * bundled asset and replaces its groups.
     */
    private void fetchRemoteFilterConfig() {
        RemoteConfigManager.getInstance().fetchConfig("json_filters_config_new",
                new io.reactivex.functions.Function<RemoteConfigManager.RemoteConfigResult, Boolean>() {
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
     * The text color, font and background tabs share one area. Each show method selects one button
     * and makes exactly one of the three containers visible.
     */
    private void showTextColorPanel() {
        textColorButton.setSelected(true);
        textFontButton.setSelected(false);
        textBgColorButton.setSelected(false);

        colorContainer.setVisibility(View.VISIBLE);
        fontContainer.setVisibility(View.INVISIBLE);
        textBgColorContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Fetches the remote sticker config. A successful value is parsed like the bundled asset and
     * replaces the category list.
     */
    private void fetchRemoteStickerConfig() {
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
     * Bound to the filter back button. It hides the filter item list and the strength bar
     * together.
     */
    private void hideTextBgPanel() {
        hideSubFilterContainer();

        filterConfigView.setVisibility(View.INVISIBLE);
    }

    /**
     * Nulls the field after removal, so a later setRatioType would create a fresh fragment.
     */
    private void removeCollageFragment() {
        if (collageFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(collageFragment)
                    .commit();
            collageFragment = null;
        }
    }

    /**
     * An index missing from ratioByIndex lays out a square canvas (ratio 1).
     */
    private void applyRatio(int rIndex) {
        Float aFloat = ratioByIndex.get(rIndex);
        layoutCollageCanvas(aFloat == null ? 1:aFloat);
    }



    /**
     * With show set, the canvas is lifted, and shrunk if needed, to stay visible above an open
     * ratio or background panel. Without it, scale and offset go back to identity. collageLayout
     * and operationArea always receive the same values.
     */
    private void applyCollageScale(boolean show) {



        if (show) {
            int height = bannerAdView.hasLoaded() ?DensityUtil.dp2px(this, 60.f):0;

            int ptH1 = DensityUtil.dp2px(this, 96);
            int ptH2 = DensityUtil.dp2px(this, 70);
            int ptH3 = DensityUtil.dp2px(this, bottomOffset);

            int visibleHeight = DensityUtil.getVisibleHeight(this);

            int trH = ptH2 + ptH1 + ptH3 + collageHeight + height;

            // Everything fits when the visible height covers both bars, the bottom offset, the
            // canvas and the banner. The canvas is then only moved up by half of the 96dp bar.
            if (visibleHeight >= trH) {


                int startTop = ptH1 / 2;


                collageLayout.setScaleX(1.0f);
                collageLayout.setScaleY(1.0f);
                collageLayout.setTranslationY(-startTop);

                operationArea.setScaleX(1.0f);
                operationArea.setScaleY(1.0f);
                operationArea.setTranslationY(-startTop);
            }else {
                //首先看下最少 vH.getVisibleHeight()遮挡的高度是：ptH1 + ptH2 + VPTH3
                int result = visibleHeight - ptH1 - ptH2 - ptH3 + DensityUtil.dp2px(this, 10);

                // Example in px: visible height 1900, bars 288 and 210, offset 150, 10dp = 30,
                // available height 1500. result is 1282, needH is 218, startTop is 124 and the
                // scale is 1282/1500, about 0.85.
                int needH = DensityUtil.dp2px(this, availableHeight) - result;
                int startTop = (needH + DensityUtil.dp2px(this, 10)) / 2;
                float ratio = result / (float)DensityUtil.dp2px(this, availableHeight);
                collageLayout.setScaleX(ratio);
                collageLayout.setScaleY(ratio);
                collageLayout.setTranslationY(-startTop);

                operationArea.setScaleX(ratio);
                operationArea.setScaleY(ratio);
                operationArea.setTranslationY(-startTop);
            }
        }else {
            collageLayout.setTranslationY(0);
            collageLayout.setScaleX(1.0f);
            collageLayout.setScaleY(1.0f);

            operationArea.setScaleX(1.0f);
            operationArea.setScaleY(1.0f);
            operationArea.setTranslationY(0);
        }

    }


    /**
     * Switches the edited attribute and shows only the seek bar it uses. A color of 0, which
     * resetTextStyle sets, is replaced by black before the current stroke or shadow settings are
     * pushed to the selected text.
     */
    private void selectTextColorType(final int type) {
        textEditType = type;
        fontColorButton.setSelected(type == 0);
        shadowColorButton.setSelected(type == 2);
        strokeColorButton.setSelected(type == 1);

        shadowSeekBar.setVisibility(type == 2 ? View.VISIBLE : View.INVISIBLE);
        strokeSeekBar.setVisibility(type == 1 ? View.VISIBLE : View.INVISIBLE);
        fontContainer.setVisibility(View.INVISIBLE);
        // resetTextStyle sets these to 0, so the first switch to stroke or shadow starts from
        // black.
        if (strokeColor == 0) {
            strokeColor = Color.BLACK;
        }

        if (shadowColor == 0) {
            shadowColor = Color.BLACK;
        }
        int colorVal;
        if (type == 0) {
            colorVal = fontColor;
        } else if (type == 1) {
            colorVal = strokeColor;
        } else {
            colorVal = shadowColor;
        }
        colorScrollView.setColorSelected(colorVal);
        if (type == 1) {
            //描边
            textStickerView.setTextStickerStrokeColor(strokeColor);
            textStickerView.setTextStickerStrokeWidth(strokeWidth / 5);

        } else if (type == 2) {
            textStickerView.setTextShadowColor(shadowColor);
            // Maps progress 0..100 to an offset of -10..10. For example, the default 60 becomes 2.
            int offset = (int) ((shadowProgress / 100.0 * 20) - 10);
            textStickerView.setTextStickerShadowOffset(offset);
        }
    }

    /**
     * A sticker already held by StickerManager is placed at once. Otherwise it is downloaded first
     * and placed in the download callback.
     */
    private void useSticker(StickerInfo info) {
        if (info == null) {
            return;
        }
        com.velritia.collage.analytics.Analytics.logEvent("Sticker_Use", "stickerId", String.valueOf(info.resId));
        if (StickerManager.getInstance().containsSticker(info.resId)) {
            StickerInfo stickerInfo = StickerManager.getInstance().findStickerById(info.resId);
            if (stickerView != null) {
                stickerView.addSticker(stickerInfo, true);
            }
        } else {
            downloadAndUseSticker(info);
        }
    }

    private void showTextFontPanel() {
        textColorButton.setSelected(false);
        textFontButton.setSelected(true);
        textBgColorButton.setSelected(false);

        colorContainer.setVisibility(View.INVISIBLE);
        fontContainer.setVisibility(View.VISIBLE);
        textBgColorContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Acts only while the shared action container is hidden. It hides the ratio and border
     * sub-panels, clears the background group selection and slides the container in with
     * bgContainer.
     */
    private void showBackgroundPanel() {
        if (actionPanelContainer.getVisibility() != View.VISIBLE) {

            ratioContainer.setVisibility(View.INVISIBLE);

            borderContainer.setVisibility(View.INVISIBLE);

            bgView.clearGroupSelection();
            ViewAnimUtils.slideVerticalWithSubView(actionPanelContainer, 0, bgContainer);
        }
    }

    /**
     * Preselects the filter remembered for the selected photo, or for photo 0 when none is
     * selected. An index with no map entry unboxes null and throws, and the catch leaves the list
     * selection as it was before the group's filters are loaded and shown.
     */
    private void openFilterGroupFolder(final int groupId) {
        //处理滤镜默认显示
        try {
            if (collageFragment != null) {
                int index = collageFragment.getSelectIndex();
                if (index >= 0) {
                    int infoId = filterIdByIndex.get(index);
                    filterScrollView.setSelectInfoId(infoId);
                }else {
                    filterScrollView.setSelectInfoId(filterIdByIndex.get(0));
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }


        FilterGroup group = FilterManager.getInstance().findGroupById(groupId);
        filterScrollView.setTextbgColor(group.hexColor);
        filterScrollView.setFilterData(group.filterInfos);

        showSubFilterContainer();
    }

    /**
     * Shows the banner only when layout allowed it and an ad has loaded, and only once while it
     * stays visible. In every other case it is GONE.
     */
    private void updateBannerVisibility() {
        if (hasAdBanner && bannerAdView.hasLoaded()) {
            if (bannerAdView.getVisibility() == View.VISIBLE) {
                return;
            }
            bannerAdView.setVisibility(View.VISIBLE);

            if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                ViewAnimUtils.slideHorizontal(bannerAdView, 0);
            }
        }else {
            bannerAdView.setVisibility(View.GONE);
        }

    }

    private void showTextBgPanel() {
        textColorButton.setSelected(false);
        textFontButton.setSelected(false);
        textBgColorButton.setSelected(true);

        colorContainer.setVisibility(View.INVISIBLE);
        fontContainer.setVisibility(View.INVISIBLE);
        textBgColorContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while the border sub-panel is hidden. It hides the background and ratio
     * sub-panels, then slides the shared container in with borderContainer.
     */
    private void showBorderPanel() {
        if (borderContainer.getVisibility() != View.VISIBLE) {
            bgContainer.setVisibility(View.INVISIBLE);
            ratioContainer.setVisibility(View.INVISIBLE);

            ViewAnimUtils.slideVerticalWithSubView(actionPanelContainer, 0, borderContainer);
        }
    }

    /**
     * Shares actionPanelContainer with hideRatioPanel and hideBorderPanel. Whichever runs first
     * while it is visible slides it out.
     */
    private void hideActionPanel() {
        if (actionPanelContainer.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideVerticalWithSubView(actionPanelContainer, View.INVISIBLE, bgContainer);
        }
    }

    private void showFilterGroupDetail(FilterGroup filterGroup) {
        filterDetailView.setVisibility(View.VISIBLE);
        filterDetailView.setGroupInfo(filterGroup);
    }

    private void hideBorderPanel() {
        if (borderContainer.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideVerticalWithSubView(actionPanelContainer, View.INVISIBLE, borderContainer);
        }
    }

    private void showFilterBar() {
        filterBar.setVisibility(View.VISIBLE);
    }

    private void hideFilterDetail() {
        filterDetailView.setVisibility(View.INVISIBLE);
    }

    /**
     * On the first showing the bar is scrolled 480dp to the right. After 300ms on the main thread
     * it scrolls back to the start over 800ms.
     */
    private void showFloatBar() {
        floatToolBar.setVisibility(View.VISIBLE);
        if (firstFloatBar) {
            DebugLog2.logMessage("showFloatBar");
            firstFloatBar = false;
            final HorizontalScrollView scrollView = findViewById(R.id.float_scroll_view);
            scrollView.scrollTo(DensityUtil.dp2px(480.f), 0);

            Observable.timer(300L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            ViewAnimUtils.smoothScrollTo(scrollView, 0, 0, 800L);
                        }
                    });
        }
    }

    private void hideFilterBar() {
        if (filterBar.getVisibility() == View.VISIBLE) {
            filterBar.setVisibility(View.INVISIBLE);
            filterConfigView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Commits the typed text to the selected sticker before closing the input.
     */
    private void submitTextInput() {
        textStickerView.commitText();
        textStickerView.hideInput();
    }

    private void hideFloatBar() {
        floatToolBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Screen location of the last tapped pattern group, the centre base for the circular reveal
     * and hide. It starts at the origin.
     */
    private int[] lastLocation = new int[]{0, 0};
    /**
     * The circle is centred 25dp right of and below the location, and its final radius is the
     * diagonal of the container. For example, 600x300 gives 670. Below Lollipop the container just
     * becomes visible.
     */
    private void revealTextBgPanel(int[] location) {
        DebugLog2.logMessage("measureWidth = " + textBgPageView.getMeasuredWidth());
        try {
            subTextBgContainer.setVisibility(View.VISIBLE);
            int cx = location[0] + DensityUtil.dp2px(25.f);
            int cy = location[1] + DensityUtil.dp2px(25.f);

            int finalRadius = (int) Math.hypot(subTextBgContainer.getMeasuredWidth(), subTextBgContainer.getHeight());
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                Animator anim = android.view.ViewAnimationUtils.createCircularReveal(subTextBgContainer, cx, cy, 0, finalRadius);
                anim.setDuration(200);
                anim.start();
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Hides each panel whose id differs from currentPanel, then sets currentPanel to 0.
     * hideStickerBar and hideTextFunctionBar also zero it midway. With 3, the sticker step sets 0
     * and the text bar is hidden as well, so only panels 1 and 2 can survive a call.
     */
    private void closeAllPanels() {
        if (currentPanel != PANEL_ID_1) {
            hideFilterBar();
        }

        if (currentPanel != PANEL_ID_2) {
            hideStickerBar();
        }

        if (currentPanel != PANEL_ID_3) {
            hideTextFunctionBar();
        }


        if (currentPanel != PANEL_ID_6) {
            hideActionPanel();
        }

        if (currentPanel != PANEL_ID_4) {
            hideRatioPanel();
        }

        if (collageFragment != null) {
            collageFragment.clearFocus();
        }

        hideFloatBar();
        currentPanel = 0;
    }

    /**
     * Reverses the reveal from the same centre. The container becomes invisible only when the
     * animation ends, or at once below Lollipop. A null location uses the origin.
     */
    private void hideTextBgPanelAnimated(int[] location) {
        if (location == null) {
            location = new int[]{0, 0};
        }

        int cx = location[0] + DensityUtil.dp2px(25.f);
        int cy = location[1] + DensityUtil.dp2px(25.f);

        int finalRadius = (int) Math.hypot(subTextBgContainer.getMeasuredWidth(), subTextBgContainer.getHeight());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(subTextBgContainer, cx, cy, finalRadius, 0);
            anim.setDuration(200);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    subTextBgContainer.setVisibility(View.INVISIBLE);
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
            subTextBgContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only while the shared container is hidden. It hides the other two sub-panels and slides
     * in the ratio list.
     */
    private void showRatioPanel() {
        if (actionPanelContainer.getVisibility() != View.VISIBLE) {
            bgContainer.setVisibility(View.INVISIBLE);
            borderContainer.setVisibility(View.INVISIBLE);

            ViewAnimUtils.slideVerticalWithSubView(actionPanelContainer, 0, ratioContainer);
        }
    }

    /**
     * Checks the shared container, not the ratio list, so it also closes the container when it was
     * opened for background or border.
     */
    private void hideRatioPanel() {
        if (actionPanelContainer.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.slideVerticalWithSubView(actionPanelContainer, View.INVISIBLE, ratioContainer);
        }
    }

    /**
     * currentPanel is set only when the bar actually becomes visible. onCategorySelected can call
     * this while the bar is already open without changing state.
     */
    private void showStickerBar() {
        if (stickerBar.getVisibility() != View.VISIBLE) {
            currentPanel = PANEL_ID_2;
            ViewAnimUtils.fadeVisibility(stickerBar, View.VISIBLE);

        }
    }

    /**
     * Also fades out the text bar while the sticker bar is visible. currentPanel is zeroed on
     * every call.
     */
    private void hideStickerBar() {

        if (stickerBar.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.fadeVisibility(stickerBar, View.INVISIBLE);
            hideTextFunctionBar();
        }

        currentPanel = 0;
    }

    private void showSubFilterContainer() {
        subFilterContainer.setVisibility(View.VISIBLE);
    }

    private void hideSubFilterContainer() {
        subFilterContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Refreshes the pattern groups before fading in, so purchase changes show up. currentPanel
     * changes only when the bar was hidden.
     */
    private void showTextFunctionBar() {
        if (textFunctionView.getVisibility() != View.VISIBLE) {
            currentPanel = PANEL_ID_3;
            textBgGroupView.refresh();

            ViewAnimUtils.fadeVisibility(textFunctionView, View.VISIBLE);
        }
    }


    private void hideTextFunctionBar() {
        if (textFunctionView.getVisibility() == View.VISIBLE) {
            ViewAnimUtils.fadeVisibility(textFunctionView, View.INVISIBLE);
        }
        currentPanel = 0;
    }

    /**
     * The path list goes in under "CollageIds", the key onCreate reads back.
     */
    public static void launch(Activity activity, ArrayList<String> photos) {
        Intent intent = new Intent(activity, ComposeFreePhotoesActivity.class);
        intent.putStringArrayListExtra("CollageIds", photos);
        activity.startActivity(intent);
    }

    /**
     * When the first ad is shown, the canvas is laid out again because layoutCollageCanvas now
     * reserves 60dp for the banner. Then the banner visibility is re-checked. With ads off, the
     * banner is GONE.
     */
    private void initBannerAd() {
        bannerAdView = findViewById(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onFirstShowAd() {
                    com.velritia.collage.analytics.Analytics.logEvent("BannerADShow", "in", "FreeCompose");
                    applyRatio(composeRatio);

                    updateBannerVisibility();
                }
                @Override
                public void onClickedAd() {
                    com.velritia.collage.analytics.Analytics.logEvent("BannerADClicked", "in", "FreeCompose");
                }
            });
        }else {
            bannerAdView.setVisibility(View.GONE);
        }

    }

    /**
     * Each path string becomes a Uri. The maximum decode size depends on how many photos are
     * loaded, and the result arrives in onPhotosSelected with request code 0. Failures are printed
     * and the loading indicator stays shown.
     */
    private void loadPhotos() {
        try {
            showLoading();
            List<String> schemes = photoPaths;

            ArrayList<Uri> uris = new ArrayList<Uri>();
            for(int i=0;i<schemes.size();i++){
                uris.add(Uri.parse(schemes.get(i)));
            }

            collageLoadTask = new PhotoLoadTask();
            collageLoadTask.setRequestCode(0);
            collageLoadTask.setListener(this);
            collageLoadTask.setUris(uris);
            collageLoadTask.setMaxSize(ImageSizeUtils.getMaxSizeForImageCount(uris.size()));
            collageLoadTask.execute(new ArrayList[]{uris});
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An opaque ARGB color is a negative int (white is -1), so a negative stored value is restored
     * as a palette color. onBgSelected stores 0 for patterns, which sends restoration to the
     * pattern looked up by name.
     */
    private void restoreBgSelection() {
        int bgColor = BackgroundSettings.getBackgroundColor();
        if (bgColor < 0) {
            int index = ColorPalette.getInstance().getColorName(bgColor);
            if (index != -1) {
                bgView.onColorSelected(bgColor, index);
            }
        }else {
            String bgName = BackgroundSettings.getBackgroundName();
            PatternInfo patternInfo = BackgroundGridsManager.getInstance().findBgInfoByName(bgName);
            if (patternInfo != null) {
                bgView.setGroupInfoSelected(patternInfo);
            }
        }

    }
    /**
     * Asks the fragment to restore its layout, only when it is attached.
     */
    private void refreshCollageFragment() {
        Fragment fragment = collageFragment;
        if (fragment != null && fragment.isAdded()) {

            collageFragment.restoreLayout();
        }
    }

    private void initBorderContainer() {
        borderContainer = findViewById(R.id.border_container);

    }


    private void shareCollage(File imageFile) {
        // Without a saved file, the working bitmap is recycled, the loading indicator is cleared
        // and the next button is enabled again.
        if (imageFile == null || !imageFile.exists()) {
            dismissLoading();
            nextButton.setEnabled(true);

            if (workBitmap != null && !workBitmap.isRecycled()) {
                workBitmap.recycle();
                workBitmap = null;
            }
            return;
        }
        final File photoFile = imageFile;


        // The saved path is passed to PhotoFileUtils.refreshMediaStore before the share screen
        // opens with a file Uri.
        PhotoFileUtils.refreshMediaStore(imageFile.getAbsolutePath(), ComposeFreePhotoesActivity.this);

        PhotoShareActivity.start(ComposeFreePhotoesActivity.this, Uri.fromFile(photoFile));
        dismissLoading();

        nextButton.setEnabled(true);
    }

    /**
     * 初始化子滤镜部分
     */

    private void initFilterDetail() {
        // Starts hidden. onGroupClick shows it for groups not yet downloaded.
        filterDetailView = findViewById(R.id.filter_detail_view);
        filterDetailView.setListener(this);
        hideFilterDetail();
    }

    /**
     * Re-syncs the shared color list and the active seek bar with the stored values for the edited
     * attribute. The shadow label shows progress minus 50, so 60 reads "10".
     */
    private void refreshTextOptions() {
        if (textEditType == 0) {
            colorScrollView.setColorSelected(fontColor);
        } else if (textEditType == 1) {
            strokeSeekBar.setProgress(strokeWidth);
            colorScrollView.setColorSelected(strokeColor);
        } else if (textEditType == 2) {
            shadowSeekBar.setProgress(shadowProgress);
            shadowSeekBar.setTextProgressString(String.valueOf(shadowProgress - 50));
            colorScrollView.setColorSelected(shadowColor);
        }
    }



    /**
     * Requires subFilterContainer, which initLayout finds before calling this. The seek bar
     * reapplies the filter only when the drag stops, so one drag costs one filter pass instead of
     * one per step.
     */
    private void initFilterViews() {
        // 滤镜返回按钮
        filterBackButton = findViewById(R.id.btn_filter_back);
        filterBackButton.setOnClickListener(generalClickListener);
        // 子滤镜区域
        subFilterContainer.setVisibility(View.INVISIBLE);
        // CV的滤镜栏目
        filterScrollView = findViewById(R.id.filter_scroll_view);

        // 滤镜应用时的调节栏目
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
                int progress = seekBar.getProgress();
                filterLevel = progress / 100.0f;
                // 重新应用滤镜
                if (selectedFilter != null) {
                    applyFilter(selectedFilter);
                }
            }
        });

        filterScrollView.setListener(this);
    }

    /**
     * The filter back, text background and text background back buttons are matched through their
     * fields' ids, so those fields must be set before the first click. Close resets every panel
     * and the canvas scale.
     */
    private DebouncedClickListener generalClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.btn_close || v.getId() == R.id.btn_text_close) {

                resetPanels();
                currentPanel = PANEL_ID_0;
            } else if (v.getId() == R.id.btn_text_color) {
                showTextColorPanel();
            } else if (v.getId() == R.id.btn_text_font) {
                showTextFontPanel();
            } else if (v.getId() == R.id.btn_text_add) {
                resetTextStyle();
            } else if (v.getId() == R.id.btn_text_input) {
                submitTextInput();
            } else if (v.getId() == R.id.lsq_fontColorButton) {
                selectTextColorType(0);

            } else if (v.getId() == R.id.lsq_strokeColorButton) {
                selectTextColorType(1);
            } else if (v.getId() == R.id.lsq_shadowColorButton) {
                selectTextColorType(2);
            } else if (v.getId() == filterBackButton.getId()) {
                hideTextBgPanel();
            } else if (v.getId() == textBgColorButton.getId()) {
                showTextBgPanel();
            } else if (v.getId() == textBgBackButton.getId()) {
                hideTextBgPanelAnimated(lastLocation);
            }
        }
    };

    /**
     * The bar starts hidden. showFloatBar displays it when a photo is selected.
     */
    private void initFloatToolBar() {
        floatToolBar = findViewById(R.id.ly_float_tool_bar);
        floatToolBar.setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_1).setOnClickListener(floatToolClickListener);
        findViewById(R.id.btn_2).setOnClickListener(floatToolClickListener);
        findViewById(R.id.btn_3).setOnClickListener(floatToolClickListener);
        findViewById(R.id.btn_4).setOnClickListener(floatToolClickListener);
        findViewById(R.id.btn_5).setOnClickListener(floatToolClickListener);
        findViewById(R.id.btn_6).setOnClickListener(floatToolClickListener);
        findViewById(R.id.btn_7).setOnClickListener(floatToolClickListener);
        findViewById(R.id.btn_8).setOnClickListener(floatToolClickListener);
    }

    /**
     * Except for btn_5 and btn_6, which call redo and undo, each button opens an edit fragment on
     * the selected photo through showEditFragment, which opens nothing while no photo is selected.
     */
    private View.OnClickListener floatToolClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.btn_1:
                    //滤镜
                    openFilterPanel();
                    break;
                case R.id.btn_2:
                    //TuSDK
                    openTusdkPanel();
                    break;
                case R.id.btn_3:
                    //焦点虚化

                    openFocusPanel();
                    break;
                case R.id.btn_4:
                    openSmudgePanel();

                    break;
                case R.id.btn_5:
                    redo();
                    break;
                case R.id.btn_6:
                    undo();
                    break;
                case R.id.btn_7:
                    openCustomFilterPanel();
                    break;
                case R.id.btn_8:
                    // crop
                    openCropPanel();
                    break;
                default:
                    break;
            }

        }
    };


    /**
     * One listener serves both text seek bars and routes by textEditType. Shadow progress 80 gives
     * an offset of 6 and the label "30". Stroke progress 20 gives a drawn width of 4, while
     * strokeWidth keeps 20.
     */
    private SeekBar.OnSeekBarChangeListener textSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (textEditType == 2) {
                //shadow
                int shdowOffset = (int) ((progress / 100.0 * 20) - 10);
                textStickerView.setTextStickerShadowOffset(shdowOffset);
                shadowProgress = progress;
                shadowSeekBar.setTextProgressString(String.valueOf(progress - 50));
            } else if (textEditType == 1) {
                //描边
                int sw = progress / 5;
                textStickerView.setTextStickerStrokeWidth(sw);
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
     * Shows the groups from initData. A later parseFilterConfig replaces them through
     * setGroupInfos.
     */
    private void initFilterFolder() {
        filterGroupScrollView = findViewById(R.id.filter_group_scroll_view);
        filterGroupScrollView.setItemClickListener(this);
        filterGroupScrollView.setGroupInfos(filterGroups);
    }

    /**
     * Adds a new text sticker and resets the style state. The zero shadow and stroke colors become
     * black on the next selectTextColorType call.
     */
    private void resetTextStyle() {
        textStickerView.addText();
        fontColor = Color.WHITE;
        shadowColor = 0;
        strokeColor = 0;
        shadowProgress = 60;
        strokeWidth = 20;
    }

    private final int TYPE_FIRST = 0;
    private final int TYPE_SECOND = 1;
    /**
     * Ratio indices are not in screen order. For example, btn_43 maps to index 2 and ratio 0.75,
     * and btn_34 maps to index 1 and ratio 4/3.
     */
    private void initRatioMaps() {
        iconIdByIndex = new androidx.collection.ArrayMap<>();
        iconIdByIndex.put(0, R.id.iv_11);
        iconIdByIndex.put(9, R.id.iv_12);
        iconIdByIndex.put(5, R.id.iv_32);
        iconIdByIndex.put(6, R.id.iv_23);
        iconIdByIndex.put(2, R.id.iv_43);
        iconIdByIndex.put(1, R.id.iv_34);
        iconIdByIndex.put(3, R.id.iv_54);
        iconIdByIndex.put(4, R.id.iv_45);
        iconIdByIndex.put(7, R.id.iv_169);
        iconIdByIndex.put(8, R.id.iv_916);
        iconIdByIndex.put(10, R.id.iv_fb);
        iconIdByIndex.put(11, R.id.iv_twitter);

        indexByButtonId = new androidx.collection.ArrayMap<>();
        indexByButtonId.put(R.id.btn_11, 0);
        indexByButtonId.put(R.id.btn_12, 9);
        indexByButtonId.put(R.id.btn_32, 5);
        indexByButtonId.put(R.id.btn_23, 6);
        indexByButtonId.put(R.id.btn_43, 2);
        indexByButtonId.put(R.id.btn_34, 1);
        indexByButtonId.put(R.id.btn_54, 3);
        indexByButtonId.put(R.id.btn_45, 4);
        indexByButtonId.put(R.id.btn_169, 7);
        indexByButtonId.put(R.id.btn_916, 8);
        indexByButtonId.put(R.id.btn_fb, 10);
        indexByButtonId.put(R.id.btn_twitter, 11);

        ratioByIndex = new androidx.collection.ArrayMap<>();
        ratioByIndex.put(0, 1.f);
        ratioByIndex.put(9, 2.f);
        ratioByIndex.put(5, 0.6666667f);
        ratioByIndex.put(6, 1.5f);
        ratioByIndex.put(2, 750 / 1000.f);
        ratioByIndex.put(1, 4 / 3.f);
        ratioByIndex.put(3, 16 / 20.f);
        ratioByIndex.put(4, 5 / 4.f);
        ratioByIndex.put(7, 9 / 16.f);
        ratioByIndex.put(8, 16 / 9.f);
        ratioByIndex.put(10, 0.37037036f);
        ratioByIndex.put(11, 512 / 1024.f);
    }


    /**
     * The chosen image comes back in onActivityResult with request code 1002 and the
     * "RequestUriString" extra.
     */
    private void pickPhoto() {
        NewSinglePhotoSelectorActivity.startForResult(this, 1002);
    }

    /**
     * A tap on the already selected button does nothing. An unknown button id counts as index 0.
     * The tapped button's icon is selected and the first child of the previous button cleared,
     * then the ratio is applied and saved.
     */
    private DebouncedClickListener ratioClickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(final View v) {


            if (selectedRatioView == v) {
                return;
            }
            Integer iindex = indexByButtonId.get(v.getId());
            if (iindex == null) {
                iindex = 0;
            }

            Integer resID = iconIdByIndex.get(iindex);

            // The icon is searched inside the tapped button, so each button must contain the icon
            // id mapped to its index.
            View view = v.findViewById(resID == null ? R.id.iv_11 : resID);
            view.setSelected(true);
            if (selectedRatioView != null) {
                selectedRatioView.getChildAt(0).setSelected(false);
            }
            if (v instanceof FrameLayout) {
                selectedRatioView = (FrameLayout) v;
            }

            setRatioType(iindex);

            BackgroundSettings.saveRatioType(iindex);
        }
    };

    /**
     * Every child of the ratio row gets the same listener, so each child needs an entry in
     * indexByButtonId, or it acts as index 0.
     */
    private void initRatioButtons() {
        LinearLayout layout = findViewById(R.id.ly_ratio_content);
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setOnClickListener(ratioClickListener);
        }
    }

    /**
     * Marks the icon for the saved ratio, or the square one for an unknown index, and records its
     * parent as the selected button so the first tap can clear it.
     */
    private void selectDefaultRatio() {

        Integer resId = iconIdByIndex.get(composeRatio);
        if (resId == null) {
            resId = R.id.iv_11;
        }
        View view = ratioContainer.findViewById(resId);
        view.setSelected(true);
        if (view.getParent() instanceof FrameLayout) {
            selectedRatioView = (FrameLayout) view.getParent();
        }
    }

    private void openTusdkPanel() {
        BaseImageFragment fragment = CustomAdjustFragment.newInstance(this);
        showEditFragment(fragment);
    }



    /**
     * 贴纸部分初始化
     */

    private void initStickerView() {
        stickerView = findViewById(R.id.view_stickerview);
        // A null info means no sticker is selected any longer, which closes the sticker bar.
        stickerView.setStickerViewActionLisener(info -> onStickerAction(info));
    }

    private void openCropPanel() {
        BaseImageFragment fragment = CropFragment.newInstance(this);
        showEditFragment(fragment);
    }

    /**
     * The page starts with the first display group's patterns, or empty when there are none.
     * Colors and patterns both end up as a PatternInfo on the selected text.
     */
    private void initTextBgView() {
        textBgBackButton = findViewById(R.id.btn_text_bg_back);
        textBgBackButton.setOnClickListener(generalClickListener);
        textBgColorContainer = findViewById(R.id.ly_text_bg_color_view);
        textBgColorContainer.setVisibility(View.INVISIBLE);
        textBgColorView = findViewById(R.id.color_text_bg_view);
        textBgPageView = findViewById(R.id.text_bg_page_view);
        textBgGroupView = findViewById(R.id.text_bg_group_view);
        subTextBgContainer = findViewById(R.id.sub_text_bg_view_container);

        textBgColorView.setListener(textColorListener);

        List<PatternInfo> bgInfos = new ArrayList<>();
        List<PatternGroupInfo> groups = new ArrayList<>(BackgroundGridsManager.getInstance().getDisplayGroups());
        textBgGroupView.setData(groups);
        if (groups.size() > 0) {
            bgInfos.clear();
            bgInfos.addAll(groups.get(0).getBgInfos());
        }
        textBgPageView.setData(bgInfos);
        textBgPageView.setItemClickListener(this);
        textBgGroupView.setItemClickListener(this);
    }

    /**
     * The fragment reports its result to this activity through onFilterSelected.
     */
    private void openFilterPanel() {
        CustomFilterPhotoFragment fragment = CustomFilterPhotoFragment.newInstance();
        fragment.setDelegate(this);
        showEditFragment(fragment);
    }


    /**
     * A plain color becomes a PatternInfo holding only bgColor. Group and page selections are
     * cleared so only the color list shows a mark.
     */
    private ColorScrollView.OnColorSelectedListener textColorListener = new ColorScrollView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color, int i) {
            textBgInfo = new PatternInfo();
            textBgInfo.bgColor = color;
            textStickerView.setTextBGColor(textBgInfo);
            textBgGroupView.setPositionSelected(-1);
            textBgPageView.clearSelection();
        }
    };

    /**
     * Must run after initData, because the seek bars take shadowProgress and strokeWidth as their
     * starting positions.
     */
    private void initTextViews() {
        // 文字相关功能模块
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
        textBgColorButton = findViewById(R.id.btn_text_bg_color);


        fontContainer = findViewById(R.id.ly_font_container);
        colorContainer = findViewById(R.id.ly_color_container);

        fontScrollView = findViewById(R.id.font_scroll_view);
        fontScrollView.setItemClickedListener(this);
        colorScrollView = findViewById(R.id.color_scroll_view);
        colorScrollView.setListener(textStyleColorListener);

        shadowSeekBar = findViewById(R.id.shadow_seek_bar);
        shadowSeekBar.setProgress(shadowProgress);
        shadowSeekBar.setOnSeekBarChangeListener(textSeekBarListener);
        shadowSeekBar.setVisibility(View.INVISIBLE);

        strokeSeekBar = findViewById(R.id.stroke_seek_bar);
        strokeSeekBar.setProgress(strokeWidth);
        strokeSeekBar.setOnSeekBarChangeListener(textSeekBarListener);
        strokeSeekBar.setVisibility(View.INVISIBLE);

        initTextBgView();

        textInputButton.setOnClickListener(generalClickListener);
        textColorButton.setOnClickListener(generalClickListener);
        textFontButton.setSelected(true);
        textFontButton.setOnClickListener(generalClickListener);
        textAddButton.setOnClickListener(generalClickListener);

        textCloseButton.setOnClickListener(generalClickListener);

        fontColorButton.setSelected(true);
        fontColorButton.setOnClickListener(generalClickListener);
        strokeColorButton.setOnClickListener(generalClickListener);
        shadowColorButton.setOnClickListener(generalClickListener);

        textBgColorButton.setOnClickListener(generalClickListener);


        textStickerView = findViewById(R.id.lsq_text_stickerView);

        EditText textInput = findViewById(R.id.edit_text_input);

        FrameLayout inputContainer = findViewById(R.id.ly_input);
        textStickerView.setInputLayout(inputContainer);
        textStickerView.setTextInput(textInput);
        textStickerView.setDelegate(this);

    }

    /**
     * The analytics key is Color_ plus textEditType, for example Color_1 for stroke. Stroke and
     * shadow re-send their current width or offset with the new color, then the controls are
     * re-synced.
     */
    private ColorScrollView.OnColorSelectedListener textStyleColorListener = new ColorScrollView.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color, int i) {

            try {

                com.velritia.collage.analytics.Analytics.logEvent("Text_Sticker_Color",
                        String.format(Locale.US, "Color_%d", textEditType), String.valueOf(i));
            }catch (Exception e) {
                e.printStackTrace();
            }

            if (textEditType == 0) {
                fontColor = color;
                textStickerView.setTextStickerColor(color);
            } else if (textEditType == 1) {
                strokeColor = color;
                textStickerView.setTextStickerStrokeWidth(strokeWidth / 5);
                textStickerView.setTextStickerStrokeColor(color);
            } else if (textEditType == 2) {
                shadowColor = color;
                int shdowOffset = (int) ((shadowProgress / 100.0 * 20) - 10);
                textStickerView.setTextStickerShadowOffset(shdowOffset);
                textStickerView.setTextShadowColor(color);
            }

            refreshTextOptions();
        }
    };
    /**
     * 开启Focus
     */
    private void openFocusPanel() {
        // The focus blur fragment reports back through the same onFilterSelected callback.
        CustomFocusBlurFragment focusBlurFragment = CustomFocusBlurFragment.newInstance();
        focusBlurFragment.setListener(this);
        showEditFragment(focusBlurFragment);
    }
    /**
     * 初始化各个布局
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initLayout() {

        // For example, an 800dp screen gives 800 - 70 - 50 = 680dp.
        availableHeight = DensityUtil.getScreenHeightDp(this) - 70 - bottomOffset;
        // 内容
        layoutContainer = findViewById(R.id.layout_container);
        layoutContainer.setOnTouchListener((v, event) -> onLayoutTouch(v, event));

        collageLayout = findViewById(R.id.collage_layout);
        operationArea = findViewById(R.id.layout_operation_area);

        nextButton = findViewById(R.id.layout_next);
        nextButton.setOnClickListener(nextClickListener);
        prePageButton = findViewById(R.id.layout_pre);
        prePageButton.setOnClickListener(v -> onPreviousClicked(v));
        closeButton = findViewById(R.id.btn_close);
        closeButton.setOnClickListener(generalClickListener);

        loadingIndicator = findViewById(R.id.avi_loading);

        actionPanelContainer = findViewById(R.id.action_panel_container);
        filterConfigView = findViewById(R.id.filter_config_view);
        filterBar = findViewById(R.id.lsq_filter_bar);
        subFilterContainer = findViewById(R.id.sub_filter_container);
        ratioContainer = findViewById(R.id.ly_ratio_container);
        initRatioButtons();

        bgContainer = findViewById(R.id.bg_container);

        bgView = findViewById(R.id.view_background);
        bgView.setOnBgChangeListener(this);
        bgView.setActivity(this);

        initFilterViews();
        initFilterFolder();
        initFilterDetail();

        initTextViews();
        initStickerView();
        initStickerPage();

        // The config loads come after initFilterFolder and initStickerPage because parsing writes
        // into filterGroupScrollView and stickerPageScrollView.
        fetchRemoteFilterConfig();
        loadFilterConfig();
        fetchRemoteStickerConfig();
        loadStickerConfig();

        initFloatToolBar();
        initBorderContainer();
        //底部布局

        bottomActionLayout = findViewById(R.id.ly_bottom_action);

        bottomActionLayout.bringToFront();
        bottomActionLayout.removeAllViews();
        // toolNameIds and toolIconIds are parallel arrays. The tag i is the index
        // bottomToolClickListener branches on, so 0 is ratio and 5 is add photo.
        for (int i = 0; i < toolNameIds.length; i++) {
            View btn = createToolButton(toolNameIds[i], toolIconIds[i]);
            btn.setOnClickListener(bottomToolClickListener);
            btn.setTag(i);
            ProgressBarTints.setRippleBackground(btn);
            bottomActionLayout.addView(btn);
        }

        initBannerAd();

        restoreBgSelection();

        selectDefaultRatio();

        // 注册事件
        BillingHelper.getInstance().addListener(this);
    }

    /**
     * Runs on the UI thread after a single-photo filter pass and ends the loading started in
     * applyFilter.
     */
    private void updateFilteredBitmap(Bitmap filteredBitmap, int index) {
        if (collageFragment != null) {
            collageFragment.replaceFreeBitmap(filteredBitmap, index);
        }

        dismissLoading();
    }

    /**
     * Delegates to collageFragment.resetFreeView. It assumes the fragment exists.
     */
    private void undo() {
        collageFragment.resetFreeView();
    }


    /**
     * Delegates to collageFragment.flipSelected. It assumes the fragment exists.
     */
    private void redo() {
        collageFragment.flipSelected();
    }

    /**
     * Runs on the UI thread after an all-photos filter pass. It pushes the whole list and ends the
     * loading.
     */
    private void refreshAllBitmaps() {
        if (collageFragment != null) {
            collageFragment.setBitmaps(collageBitmaps);
        }
        dismissLoading();
    }

    private void openSmudgePanel() {
        CustomMosaicFragment fragment = CustomMosaicFragment.newInstance();
        fragment.setDelegate(this);
        showEditFragment(fragment);
    }

    private void openCustomFilterPanel() {
        CustomSmudgeFragment fragment = CustomSmudgeFragment.newInstance();
        fragment.setDelegate(this);
        showEditFragment(fragment);
    }

    /**
     * 使用图片来进行滤镜处理
     *
     * @param filter
     */
    private synchronized void applyFilterToBitmaps(FilterInfo filter) {
        // Synchronized so overlapping filter threads run one at a time. Filtering always starts
        // from originalBitmaps, so changing strength never stacks effects. Only the selected photo
        // is filtered, or every photo when none is selected, and filterIdByIndex records the
        // choice.
        if (collageFragment != null && collageFragment.getSelectIndex() >= 0) {
            int index = collageFragment.getSelectIndex();

            Bitmap bitmap = originalBitmaps.get(index);
            Bitmap filterBitmap = null;

            filterIdByIndex.put(index, filter.getFilterId());
            if (filter.getGroupId() == 110 || filter.getGroupId() == 109) {
                //glitch滤镜

                filterBitmap = FilterUtils.applyFilter(this, bitmap,
                        filter.getGlitchProgram(filterLevel), 1.f);
            } else {
                filterBitmap = FilterUtils.applyPreset(this, bitmap, filter.getCommonFilterInfo(), filterLevel);
            }

            collageBitmaps.set(index, filterBitmap);
            final Bitmap result = filterBitmap;
            final int resultIndex = index;
            runOnUiThread(() -> updateFilteredBitmap(result, resultIndex));
        } else {
            Bitmap bitmap;
            for (int index = 0; index < originalBitmaps.size(); index++) {
                bitmap = originalBitmaps.get(index);
                Bitmap filterBitmap = null;
                filterIdByIndex.put(index, filter.getFilterId());
                if (filter.getGroupId() == 110 || filter.getGroupId() == 109) {
                    //glitch滤镜
                    filterBitmap = FilterUtils.applyFilter(this, bitmap,
                            filter.getGlitchProgram(filterLevel), 1.f);
                } else {
                    filterBitmap = FilterUtils.applyPreset(this, bitmap, filter.getCommonFilterInfo(), filterLevel);
                }

                collageBitmaps.set(index, filterBitmap);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshAllBitmaps();
                }
            });
        }
    }

    /**
     * Runs on the UI thread for the "none" filter item. It copies the originals back for the
     * selected photo, or for all photos when none is selected.
     */
    private synchronized void restoreBitmaps() {
        if (collageFragment != null && collageFragment.getSelectIndex() >= 0) {
            int index = collageFragment.getSelectIndex();
            Bitmap bitmap = originalBitmaps.get(index);
            collageBitmaps.set(index, bitmap);
            if (collageFragment != null) {
                collageFragment.replaceFreeBitmap(bitmap, index);
            }
        } else {
            for (int index = 0; index < originalBitmaps.size(); index++) {
                Bitmap bitmap = originalBitmaps.get(index);
                collageBitmaps.set(index, bitmap);
            }
            if (collageFragment != null) {
                collageFragment.setBitmaps(collageBitmaps);
            }
        }
    }

    /**
     * Each fragment is removed in its own transaction. setRatioType calls this before adding the
     * first collage fragment.
     */
    private void removeFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                getSupportFragmentManager().beginTransaction().remove(fragments.get(i)).commit();
            }
        }
    }

    /**
     * Selecting a sticker makes the sticker tool current and clears text and photo selection, the
     * floating bar, the text bar and the filter bar.
     */
    private void onStickerAction(StickerInfo info) {
        if (info != null) {
            currentPanel = PANEL_ID_2;
            textStickerView.deselectAll();
            if (collageFragment != null) {
                collageFragment.clearFocus();
            }
            hideFloatBar();
            hideTextFunctionBar();
            hideFilterBar();
        } else {
            hideStickerBar();
        }
    }

    @Override
    public void onProcessStart(int requestCode) {
        // 开始处理
        DebugLog2.logMessage("ComposeFreeActivity StartProcessing");
    }

    @Override
    public void onProcessFailed(int requestCode) {
        // 处理失败
        DebugLog2.logMessage("ComposeFreeActivity ProcessFailed");
    }

    /**
     * Request 0 appends the decoded images to originalBitmaps and makes the result list itself
     * collageBitmaps, then builds the canvas. Request 1 appends the first decoded image to both
     * lists and its URI to photoPaths, then adds it to the fragment.
     */
    @Override
    public void onPhotosSelected(ArrayList<Bitmap> resultSlices, int requestCode) {
        dismissLoading();

        DebugLog2.logMessage("ComposeFreeActivity dismissProcessDialog...");
        if (requestCode == 0) {

            if (resultSlices != null && resultSlices.size() > 0) {
                originalBitmaps.addAll(resultSlices);

                collageBitmaps = resultSlices;
                try {
                    setRatioType(composeRatio);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(this, DensityUtil.isChinese() ? "裁图失败！" : "Crop failed", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1 && resultSlices.size() > 0) {
            boolean success = true;

            if (collageBitmaps.size() >= 0) {

                photoPaths.add(lastRequestUri);
                originalBitmaps.add(resultSlices.get(0));
                collageBitmaps.add(resultSlices.get(0));
            } else {
                success = false;
            }

            if (collageFragment != null && success) {
                collageFragment.addBitmap(resultSlices.get(0));
            }
        }

    }

    private String lastRequestUri;
    private int workBitmapIndex;
    /**
     * Nothing opens while no photo is selected. The photo is also written to a temp file for the
     * fragment, and its index is kept so the result returns to the same slot even if selection
     * changes meanwhile.
     */
    protected void showEditFragment(BaseImageFragment fragment) {

        if (collageFragment != null) {
            int index = collageFragment.getSelectIndex();
            if (index >= 0 && index < collageBitmaps.size()) {
                Bitmap selectBitmap = collageBitmaps.get(index);
                fragment.setBitmap(selectBitmap);

                File saveTemp = PhotoFileUtils.saveTempBitmap(selectBitmap);
                fragment.setTempFile(saveTemp);

                FragmentNavigator.show(this, fragment, TransitionType.fade, TransitionType.fade);
                workBitmapIndex = index;
            }

        }

    }

    /**
     * Reselects the photo that was edited, then inserts the result for a crop or replaces the
     * photo for other edits. Only collageBitmaps gets the new bitmap. originalBitmaps keeps the
     * earlier one, which later filters and the filter reset start from.
     */
    @Override
    public void onFilterSelected(BaseImageFragment fragment, AdjustResult result) {
        if (fragment != null && result != null) {
            fragment.close();
            if (collageFragment != null) {
                int index = collageFragment.getSelectIndex();
                int workIndex = workBitmapIndex;
                if (index != workIndex) {
                    collageFragment.selectByIndex(workIndex);
                    index = workIndex;
                }
                if (fragment instanceof CropFragment) {
                    collageFragment.insertBitmap(result.bitmap, index);
                } else {
                    collageFragment.replaceFreeBitmap(result.bitmap, index);
                }
                collageBitmaps.set(index, result.bitmap);
            }
        }
    }


    /**
     * The floating bar appears for a selected photo only when no tool panel is open. Deselection
     * hides it.
     */
    @Override
    public void onViewSelected(FreeStyleImageView view, int index) {
        if (view != null) {
            if (currentPanel == PANEL_ID_0) {
                showFloatBar();
            }
        } else {
            hideFloatBar();
        }
    }

    /**
     * The three lists are shortened together, and only when the index is inside photoPaths, so
     * they stay aligned.
     */
    @Override
    public synchronized void onViewRemoved(int index) {
        DebugLog2.logMessage("onFreeCollageViewDeleteView:" + index);
        if (photoPaths.size() > index) {
            photoPaths.remove(index);
            originalBitmaps.remove(index);

            collageBitmaps.remove(index);
        }

        hideFloatBar();
    }

    /**
     * currentPanel is set to 0 first so closeAllPanels hides every panel, then the text tool
     * becomes current. Deselection also resets the canvas scale and closes the shared action
     * container.
     */
    @Override
    public void onTextStickerSelected(TextStickerView contentView) {
        if (contentView != null) {
            currentPanel = PANEL_ID_0;
            closeAllPanels();
            currentPanel = PANEL_ID_3;
            showTextFunctionBar();
        } else {
            hideTextFunctionBar();
            applyCollageScale(false);

            hideRatioPanel();
            hideActionPanel();
            currentPanel = PANEL_ID_0;
        }
    }

    @Override
    public void onTextStickerStartMove(TextStickerView contentView) {
        if (collageFragment != null) {
            collageFragment.clearFocus();
        }
        hideFloatBar();
    }

    @Override
    public void onFontSelected(TextFontInfo fontInfo) {
        if (fontInfo != null && textStickerView != null) {
            textStickerView.setTextFontInfo(fontInfo);
            try {
                com.velritia.collage.analytics.Analytics.logEvent("Text_Sticker_Font", "FontName", String.valueOf(fontInfo.displayName));
            }catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }


    private LinearLayout bottomActionLayout;


    /**
     * The order of both arrays fixes the tool indices used by bottomToolClickListener. The two
     * arrays must have equal length.
     */
    private final int[] toolNameIds = new int[]{R.string.action_ratio, R.string.backgrounds
            , R.string.collage_edge, R.string.lsq_edit_text_title, R.string.lsq_edit_entry_sticker, R.string.add};
    private final int[] toolIconIds = new int[]{R.mipmap.btn_ratio, R.mipmap.btn_background_color,
            R.mipmap.btn_border, R.mipmap.lsq_style_default_edit_icon_text, R.mipmap.lsq_style_default_edit_icon_sticker, R.mipmap.btn_replace};

    /**
     * The more button opens the sticker library, which reports back through onDismissed and
     * request 1001.
     */
    private void initStickerPage() {

        stickerBar = findViewById(R.id.lsq_sticker_bar);
        stickerPageScrollView = findViewById(R.id.sticker_page_scroll_view);
        stickerPageScrollView.setDelegate(this);

        stickerPageScrollView.showMoreButton();
    }

    /**
     * Item 0 restores the originals and clears the filter. A new filter starts at its own default
     * strength. Tapping the current filter again only toggles the strength bar.
     */
    @Override
    public void onFilterSelected(FilterInfo filterInfo, int index) {

        if (index == 0) {
            //filter reset
            restoreBitmaps(); //恢复
            selectedFilter = null;
            filterConfigView.setVisibility(View.INVISIBLE);
            return;
        }
        if (filterInfo != null) {

            if (selectedFilter != filterInfo) {
                filterLevel = filterInfo.getFilterLevel();
                filterSeekBar.setProgress((int) (filterLevel * 100));

                selectedFilter = filterInfo;
                applyFilter(filterInfo);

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
     * Request code 1 routes the result to the append branch. The size limit uses the photo count
     * before this photo is added.
     */
    private void addPhotoFromUri(Uri uri) {
        try {
            showLoading();
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);

            singlePhotoLoadTask = new PhotoLoadTask();
            singlePhotoLoadTask.setRequestCode(1);
            singlePhotoLoadTask.setListener(this);
            singlePhotoLoadTask.setUris(uris);
            singlePhotoLoadTask.setMaxSize(ImageSizeUtils.getMaxSizeForImageCount(photoPaths.size()));
            singlePhotoLoadTask.execute(new ArrayList[]{uris});
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The width is a fifth and a half of the screen, rounded down. For example, 1080 gives 196, so
     * about five and a half buttons fit across the scrolling row.
     */
    protected View createToolButton(int labelId, int iconId) {
        int width1 = (int) Math.floor(DensityUtil.getScreenWidth() / 5.5f);
        TextButton btn = new TextButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width1, ViewGroup.LayoutParams.MATCH_PARENT);


        int outerLRMargins = 0;
        params.setMargins(outerLRMargins, 0, outerLRMargins, 0);
        btn.setLayoutParams(params);
        btn.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dp2px(this, 10);
        btn.setPadding(0, padding, 0, padding);
        btn.setTextColor(getResources().getColor(R.color.basic_title_color));
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        btn.setText(labelId);

        int size = DensityUtil.dp2px(this, 30);
        Drawable drawable = getResources().getDrawable(iconId);
        drawable.setBounds(0, 0, size, size);
        btn.setCompoundDrawables(null, drawable, null, null);
        ProgressBarTints.setRippleBackground(btn);

        return btn;
    }

    /**
     * 布局的触摸监听事件
     *
     * @param v
     * @param event
     * @return
     */
    private boolean onLayoutTouch(View v, MotionEvent event) {

        if (collageFragment != null) {
            collageFragment.clearFocus();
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

    /**
     * Closes every panel, restores the canvas scale and clears photo focus, leaving no tool
     * current.
     */
    private void resetPanels() {
        closeAllPanels();

        applyCollageScale(false);

        currentPanel = 0;

        if (collageFragment != null) {
            collageFragment.clearFocus();
        }

        hideFloatBar();
    }

    private void onPreviousClicked(View v) {
        //返回上一步
        confirmExit();
    }

    /**
     * 保存拼图并进入分享页面
     */
    private View.OnClickListener nextClickListener = new DebouncedClickListener() {
        // Runs on the UI thread with the saved file, or null when saving gave none.
        private void onSaveFinished(File file) {
            shareCollage(file);
            dismissLoading();
        }

        // Runs on the worker thread. Stickers are placed in view pixels, so they are scaled by
        // bitmap width over view width. For example, 2160/1080 gives 2. Text is drawn first and
        // image stickers over it.
        private void saveCollage() {
            Canvas canvas = new Canvas(workBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(4.0f);
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            float scale = (float) workBitmap.getWidth() / textStickerView.getWidth();
            if (!textStickerView.isEmpty()) {
                textStickerView.drawStickers(canvas, scale, paint);
            }
            if (stickerView.hasStickers()) {
                stickerView.drawStickers(canvas, scale, paint);
            }
            File file = PhotoFileUtils.saveBitmapToStorage(workBitmap);
            runOnUiThread(() -> onSaveFinished(file));
        }

        private void onSaveFailed() {
            dismissLoading();
            if (workBitmap != null && !workBitmap.isRecycled()) {
                workBitmap.recycle();
                workBitmap = null;
            }
        }

        // The next button stays disabled until shareCollage re-enables it, so the collage cannot
        // be saved twice at once. If no bitmap was rendered, it is re-enabled at once.
        @Override
        public void onDebouncedClick(View v) {
            nextButton.setEnabled(false);
            hideFloatBar();
            if (collageFragment != null) {
                collageFragment.clearFocus();
                workBitmap = collageFragment.renderBitmap();
            }
            if (workBitmap == null) {
                nextButton.setEnabled(true);
                return;
            }
            try {
                showLoading();
                new Thread(() -> saveCollage()).start();
            } catch (Exception ex) {
                ex.printStackTrace();
                runOnUiThread(() -> onSaveFailed());
            }
        }
    };

    /**
     * setRatio
     *
     * @param ratioType
     */
    public void setRatioType(int ratioType) {
        // When the ratio changes, the lift and shrink are removed before layout and applied again
        // afterwards against the new height. The fragment is created on the first call with the
        // current bitmaps and size. Every call sends the new size and deletes the fragment's
        // selection.
        boolean scaleChanged = false;

        if (composeRatio != ratioType) {
            applyCollageScale(false);
            scaleChanged = true;
        }

        composeRatio = ratioType;
        applyRatio(ratioType);

        if (collageFragment == null) {
            //第一次添加需要add
            removeFragments();
            collageFragment = FreeComposeFragment.newInstance(collageBitmaps, collageWidth, collageHeight);
            getSupportFragmentManager().beginTransaction().add(R.id.collage_layout
                    , collageFragment, FRAGMENT_TAG)
                    .commit();
        }

        collageFragment.setDelegate(this);
        collageFragment.setCollageSize(collageWidth, collageHeight);
        collageFragment.deleteSelected();

        if (scaleChanged) {
            applyCollageScale(true);
        }
    }


    /**
     * bottom tool click
     */
    private View.OnClickListener bottomToolClickListener = new DebouncedClickListener() {
        // Each tool closes the others before setting currentPanel. Text and sticker set show to
        // false, and only the ratio and background tools adjust the canvas scale. Add photo leaves
        // panels as they are.
        @Override
        public void onDebouncedClick(View view) {
            DebugLog2.logMessage("ComposeFreeActivity onSafeClick");
            boolean show = true;
            String eventName = "";
            int index = (int) view.getTag();
            if (index == 0) {
                eventName = "LayoutRatio";
                closeAllPanels();
                currentPanel = PANEL_ID_4;
                showRatioPanel();
            } else if (index == 1) {
                eventName = "Background";
                closeAllPanels();
                currentPanel = PANEL_ID_6;
                showBackgroundPanel();
            } else if (index == 2) {
                eventName = "Border";
                closeAllPanels();
                currentPanel = PANEL_ID_7;
                refreshCollageFragment();
            } else if (index == 3) {
                eventName = "Text";
                closeAllPanels();
                currentPanel = PANEL_ID_3;
                showTextFunctionBar();

                textStickerView.setVisibility(View.VISIBLE);
                if (textStickerView.isEmpty()) {

                    textStickerView.addText();
                }
                show = false;
            } else if (index == 4) {
                eventName = "Sticker";
                closeAllPanels();
                currentPanel = PANEL_ID_2;
                showStickerBar();

                stickerView.setVisibility(View.VISIBLE);
                show = false;
            } else if (index == 5) {
                eventName = "AddPhoto";
                pickPhoto();
            }

            com.velritia.collage.analytics.Analytics.logEvent("FreeComposeLayoutAction", "actions", eventName);

            if (currentPanel != PANEL_ID_3 && textStickerView.getVisibility() == View.VISIBLE) {
                textStickerView.deselectAll();
            }

            if (currentPanel != PANEL_ID_2 && stickerView.getVisibility() == View.VISIBLE) {
                stickerView.deselectAll();
            }

            if (index == 0 || index == 1) {
                applyCollageScale(show);
            }
        }
    };


    /**
     * Failures are printed so a missing indicator cannot stop the caller.
     */
    public void showLoading(){
        try {
            loadingIndicator.setVisibility(View.VISIBLE);
            loadingIndicator.show();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onClose() {
        hideFilterDetail();
    }

    /**
     * After a successful group download, the detail view is closed, the group list refreshed and
     * the new group's filters opened.
     */
    @Override
    public void onDownloadResult(boolean suc, int groupId) {
        if (suc) {
            hideFilterDetail();


            if (filterGroupScrollView != null) {
                filterGroupScrollView.refresh();
            }

            openFilterGroupFolder(groupId);
        }
    }

    @Override
    public void onStickerSelected(StickerInfo info) {
        useSticker(info);
    }

    @Override
    public void onStickerClicked(StickerInfo info) {
        useSticker(info);
    }

    private void noop() {

    }


    /**
     * A pattern from the page replaces the text background, and the color list mark is cleared so
     * only one source is selected.
     */
    @Override
    public void onItemClick(PatternInfo itemInfo) {
        textBgColorView.clearSelection();
        textBgGroupView.setPositionSelected(textBgGroupView.getClickIndex());
        if (textStickerView != null) {
            textStickerView.setTextBGColor(itemInfo);
        }
    }


    @Override
    public void onCategorySelected(StickerCategoryInfo catetoryInfo) {
        showStickerBar();
    }

    public void dismissLoading() {
        loadingIndicator.hide();
        loadingIndicator.setVisibility(View.INVISIBLE);
    }


    /**
     * Only a successful "remove_ad" purchase counts. It broadcasts the app event, stores the VIP
     * type, refreshes the group and font lists so they can reflect the purchase, and hides the
     * banner.
     */
    @Override
    public void onPurchaseResult(boolean suc, String skuId, String error) {
        if (suc && "remove_ad".equalsIgnoreCase(skuId)) {
            RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
            PreferenceHelper.setVipType(this, 1);
            filterGroupScrollView.refresh();
            textBgGroupView.refresh();
            fontScrollView.refresh();
            bannerAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onInitResult(boolean suc, String result) {

    }

    @Override
    public void onConsumeResult(boolean suc, String consumeId, String error) {

    }

    @Override
    public void onQueryResult(boolean suc, ArrayList<String> skuIds, String error) {

    }

    @Override
    public void onSkuDetailsResult(boolean suc, List<SkuDetails> skuDetailsList, String result) {

    }

    /**
     * Logs the request and starts the purchase of the "remove_ad" product. The result arrives in
     * onPurchaseResult.
     */
    @Override
    public void onProRequested() {
        try {
            com.velritia.collage.analytics.Analytics.logEvent("Buy_Event", "in", "FilterDetail");
            BillingHelper.getInstance().buyProduct(this, "remove_ad");

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The collage fragment is removed before the activity finishes.
     */
    public void exitActivity() {
        //关闭Activity
        removeCollageFragment();
        this.finish();
    }

    /**
     * A group already held by FilterManager opens its filter list. Any other group shows the
     * detail view with its download action.
     */
    @Override
    public void onGroupClick(FilterGroup groupInfo) {
        if (groupInfo == null) {
            return;
        }

        if (FilterManager.getInstance().hasGroup(groupInfo.groupId)) {
            DebugLog2.logMessage("open folder");
            openFilterGroupFolder(groupInfo.groupId);
        } else {

            showFilterGroupDetail(groupInfo);
        }

    }

    @Override
    public void onMoreClick() {
        CustomFilterMaterialActivity.startForResult(this);
    }


    @Override
    public void onFilterClick(int groupId, boolean hasLock) {
    }

    @Override
    public void onDismissed() {
        StickerLibActivity.startForResult(this);
    }

    @Override
    public void onTextChanged(String text) {

    }


    /**
     * A color is stored as its value with an empty name. A pattern is stored by name with color 0,
     * which restoreBgSelection reads as a pattern.
     */
    @Override
    public void onBgSelected(BaseResInfo info) {
        if (info instanceof PatternInfo) {
            PatternInfo patternInfo = (PatternInfo) info;
            if (patternInfo.isColor()) {
                BackgroundSettings.setBackgroundColor(patternInfo.getBgColor());
                BackgroundSettings.setBackgroundName("");
            } else {
                BackgroundSettings.setBackgroundColor(0);
                BackgroundSettings.setBackgroundName(patternInfo.getName());
            }
            if (collageFragment != null) {
                collageFragment.setBackgroundInfo(patternInfo);
            }
        }
    }

    /**
     * When the fragment finishes loading, every panel is closed and the canvas scale is reset.
     */
    @Override
    public void onDataLoaded() {
        currentPanel = 0;
        resetPanels();
    }

    /**
     * When the last text sticker is gone, the panels are closed and the canvas returns to normal
     * scale.
     */
    @Override
    public void onTextStickerCountChanged(int layers) {
        if (layers <=0) {
            closeAllPanels();

            applyCollageScale(false);


        }
    }

    @Override
    public void onFilterUsed(int groupId) {
        hideFilterDetail();
    }

    /**
     * Results other than OK are ignored. 1003 reopens a filter group from "GroupId", 1002 adds the
     * picked photo and remembers its URI for onPhotosSelected, and 1001 selects the returned
     * sticker group and places the sticker with id "rid_key".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String result = "onActivityResult resutltCode:" + resultCode;

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        if (requestCode == 1003) {
            filterGroupScrollView.refresh();
            if (data.hasExtra("GroupId")) {
                int groupId = data.getIntExtra("GroupId", 100);

                filterGroupScrollView.scrollToGroup(groupId);
                openFilterGroupFolder(groupId);
            }
        } else if (requestCode == 1002 && data.hasExtra("RequestUriString")) {
            lastRequestUri = data.getStringExtra("RequestUriString");
            Uri uri = Uri.parse(lastRequestUri);
            addPhotoFromUri(uri);
        }

        if (requestCode == 1001 && data != null) {
            int groupId = data.getIntExtra("group_key", 0);
            int rid = data.getIntExtra("rid_key", 0);

            stickerPageScrollView.setSelectedListId(groupId);
            stickerPageScrollView.refreshStickerPages();

            StickerInfo stickerInfo = StickerManager.getInstance().findStickerById(rid);
            useSticker(stickerInfo);
        }
    }



    /**
     * initData and initLayout run before the photo paths are read, so all views exist when the
     * load result arrives. Without paths only a toast is shown and no canvas is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_compose);

        initData();
        initLayout();


        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                photoPaths = bundle.getStringArrayList("CollageIds");
            }
        }


        if (photoPaths != null && photoPaths.size() > 0) {
            loadPhotos();
        }else {
            Toast.makeText(this, "No photo to show", Toast.LENGTH_SHORT).show();
        }


        if (AdConfigHelper.getInstance().isAdEnabled()) {
            NativeAdManager.getInstance(AdConfigHelper.getInstance().saveWallPlacement, AdConfigHelper.getInstance().saveWallAdId, "")
                    .fetchAd();
        }
    }

    /**
     * Clearing the task listeners keeps late decode results away from this finished activity. The
     * fragment is removed with commitAllowingStateLoss because its state may already be saved at
     * this point.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解绑事件
        BillingHelper.getInstance().removeListener(this);
        DebugLog2.logMessage("onDestroy..");
        if (collageFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(collageFragment)
                    .commitAllowingStateLoss();
            collageFragment = null;
        }

        if (singlePhotoLoadTask != null) {
            singlePhotoLoadTask.setListener(null);
        }

        if (collageLoadTask != null) {
            collageLoadTask.setListener(null);
        }


        if (collageBitmaps != null) {
            collageBitmaps.clear();
        }

        if (originalBitmaps != null) {
            originalBitmaps.clear();
        }


    }

    /**
     * Back first closes open panels. When nothing was open it asks before leaving. Both paths
     * consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (handleBackPress()) {
                return true;
            }
            confirmExit();
            return true;
        }
        return false;
    }

    /**
     * Refreshes the filter groups on return, for example after the material screen has changed
     * them.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (filterGroupScrollView != null) {
            filterGroupScrollView.refresh();
        }

    }

    /**
     * Stores the photo paths, image count, selection index and canvas size, plus a "module" marker
     * when a collage fragment exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog2.logMessage("onSaveInstanceState...");

        outState.putStringArrayList("CollageIds", photoPaths);
        outState.putInt("imagesCounts", collageBitmaps.size());
        outState.putInt("selectIndex", selectIndex);

        outState.putInt("collageViewWidth", collageWidth);
        outState.putInt("collageViewHeight", collageHeight);

        //判断collageFragment是否存在
        if (collageFragment != null) {
            outState.putString("composePhotoType", "module");
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The location is stored before showing, because showBgPatterns reveals from lastLocation.
     */
    @Override
    public void onGroupSelected(PatternGroupInfo groupInfo, int[] location) {
        lastLocation = location;
        showBgPatterns(groupInfo);
    }
}
