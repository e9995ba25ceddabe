/*
 * Runs a single-photo editor screen. A photo is loaded through PhotoSelector and shown in two
 * stacked image views, and it is handed to child tool fragments whose results come back through
 * onChildResult. Each tool result's file is pushed onto an undo stack, which has a matching redo
 * stack, and the newest file is what the next tool, saving and undo/redo work from. A layout mode
 * puts the photo in a square frame that can be dragged and pinched over a chosen background: a
 * blurred copy, a solid color or a pattern. Saving in that mode renders the composed square
 * instead. Decoding, blurring and saving run on plain threads, and the edited bitmap is applied
 * back on the UI thread through setFinishedBitmap.
 */
package com.velritia.collage.ui.tusdk.custom;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.analytics.Analytics;
import com.vellaria.ad.manager.NativeAdManager;
import com.vellaria.ad.manager.RewardAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AppConfig;
import com.velritia.collage.config.AdUnlockManager;
import com.velritia.collage.artstyle.PatternDownloader;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.edit.ButtonStyler;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.util.ui.EditToolType;
import com.velritia.collage.util.ui.TransitionType;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.stickers.activity.CustomStickerPhotoFragment;
import com.velritia.collage.ui.common.BaseEditPhotoFragment;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.common.UnlockDialogFragment;
import com.velritia.collage.ui.crop.CustomCropFragment;
import com.velritia.collage.ui.custom.CustomCropListener;
import com.velritia.collage.ui.custom.filter.CustomFilterPhotoFragment;
import com.velritia.collage.ui.custom.text.CustomTextStickerFragment;
import com.velritia.collage.ui.focus.CustomFocusBlurFragment;
import com.velritia.collage.ui.photoselector.PhotoSelector;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.ui.smudge.BitmapBlur;
import com.velritia.collage.ui.smudge.CustomMosaicFragment;
import com.velritia.collage.ui.smudge.CustomSmudgeFragment;
import com.velritia.collage.view.TImageButton;
import com.velritia.collage.view.TextButton;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collage.view.compose.framebg.PatternGroupScrollView;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives crop, photo selection, color, background item and pattern group callbacks itself, so
 * the views and the selector are wired with setListener(this) or setItemClickListener(this).
 */
public class EditMultipleFragment extends BaseEditPhotoFragment implements CustomCropListener, PhotoSelector.PhotoSelectListener, ColorScrollView.ColorChangeListener, CollageBGScrollView.BgItemClickListener, PatternGroupScrollView.PatternGroupListener {


    /**
     * Opens the editor for the photo at path and saves the final result to the album, not to a
     * temp location. Exceptions while creating or showing the fragment are only printed.
     */
    public static void launch(Activity activity, String path) {
        try {
            EditMultipleFragment fragment = new EditMultipleFragment();
            fragment.setPhotoUri(path);
            fragment.setSaveToAlbum(true);
            fragment.setSaveToTemp(false);
            FragmentNavigator.show(activity, fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like launch, but queues a tool to open once the photo is shown. entryType picks the tool in
     * scheduleOpenTool. toolType is kept as pendingFilterValue (filter folder or sticker id) and
     * subsetId as pendingSelectedId (sticker list or pattern group id).
     */
    public static void launchWithEdit(Activity activity, String path, int entryType, int toolType, int subsetId) {
        try {
            EditMultipleFragment fragment = new EditMultipleFragment();
            fragment.setPhotoUri(path);
            fragment.setSaveToAlbum(true);
            fragment.setSaveToTemp(false);
            fragment.pendingEditType = entryType;
            fragment.pendingFilterValue = toolType;
            fragment.pendingSelectedId = subsetId;
            FragmentNavigator.show(activity, fragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Threshold used by pushHistory when trimming the undo stack; pushHistory never trims the
     * first entry.
     */
    private static final int MAX_HISTORY_SIZE = 10;

    /**
     * The bitmap currently shown as the edited result. applyBitmap replaces it, and it is used for
     * the ratios, the child tools and the export.
     */
    private Bitmap sourceBitmap;
    /**
     * The photo as first loaded; it backs originalImageView and is the input of the background
     * blur.
     */
    private Bitmap croppedBitmap;
    /**
     * Blurred copy of croppedBitmap, filled in by the blur thread and null until that thread
     * finishes.
     */
    private Bitmap blurredBitmap;
    /**
     * imageRatio is the photo's width/height. fitRatio is the frame ratio: it equals imageRatio
     * normally and is 1 in layout mode.
     */
    private float imageRatio = 1.0f;
    private float fitRatio = 1.0f;
    /**
     * Frame (imageContainer) size in pixels, recomputed by layoutImageViews.
     */
    private int viewWidth, viewHeight;
    /**
     * Size of the two image views at scale 1; pinch scaling multiplies these.
     */
    private int imageWidth, imageHeight;
    private int spareSize, unusedInt;

    private FrameLayout loadingContainer;
    private NativeViewMulti bannerAdView;
    private FrameLayout imageContainer;
    private ImageView originalImageView;
    private ImageView editedImageView;
    private LinearLayout stepWrapLayout;
    private TextView stepPrevView;
    private TextView stepNextView;
    private LinearLayout actionsWrap;
    private FrameLayout backButton;

    private FrameLayout backgroundButton;
    private ImageView cancelButton;
    private ImageView completeButton;
    private FrameLayout doneButton;
    private FrameLayout bgBackButton;

    private TImageButton blurButton;

    private LinearLayout bgColorWrap;
    private ColorScrollView colorSelectView;
    private ImageView bgImageView;
    private CollageBGScrollView bgPageView;
    private LinearLayout subBgContainer;
    private PatternGroupScrollView bgGroupView;

    /**
     * selectedPattern is the background being previewed, with null meaning the blurred photo.
     * pendingPattern is the last one confirmed with completeButton, and cancelButton restores it.
     */
    private PatternInfo selectedPattern;
    private PatternInfo pendingPattern;
    /**
     * Held while the unlock dialog is open so the reward flow can switch it to loading or dismiss
     * it; null otherwise.
     */
    private UnlockDialogFragment unlockDialog;

    private final int DEFAULT_BLUR_RADIUS = 60;
    PhotoSelector photoSelector;

    /**
     * True while the photo sits in a square frame over a background and can be dragged or pinched.
     */
    private boolean layoutMode;
    /**
     * Undo stack of history files, newest last, whose first entry is the loaded photo. redoFiles
     * holds the files popped by undo, also newest last.
     */
    private final ArrayList<File> undoFiles = new ArrayList<>();
    private final ArrayList<File> redoFiles = new ArrayList<>();
    /**
     * Set by layoutImageViews when there is room for the banner beside the frame.
     */
    private boolean bannerVisible = false;

    /**
     * Tool request from launchWithEdit, consumed once by scheduleOpenTool and then zeroed.
     */
    private int pendingEditType = 0;
    private int pendingFilterValue = 0;
    private int pendingSelectedId = 0;

    /**
     * Tool list shown in the action bar, filled lazily by getEntries.
     */
    private List<EditToolType> entries = null;

    /**
     * Shared debounced listener for every clickable view here; all clicks are routed to
     * onViewClick.
     */
    protected View.OnClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            onViewClick(view);
        }
    };


    /**
     * Supplies a bitmap before loading; onPhotosSelected replaces it once the selector returns.
     */
    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    @Override
    protected boolean isPhotoRequired() {
        confirmExit();
        return false;
    }

    /**
     * Starts loading the photo. It shows the loading overlay and configures a PhotoSelector for
     * this single URI with a maximum of one photo at the default canvas size. The result arrives
     * through onPhotosSelected or onPhotoSelectCancel, which hide the overlay; a parse or setup
     * exception hides it at once.
     */
    private void pickImageFromPath(String path) {
        try {
            Uri uri = Uri.parse(path);
            showLoading();

            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(uri);
            photoSelector = new PhotoSelector();
            photoSelector.setListener(this);
            photoSelector.setInitialUris(uris);
            photoSelector.setMaxCount(1);
            photoSelector.setCanvasSize(ImageSizeUtils.getDefaultImageSize());
            photoSelector.setUriGroups(new ArrayList[]{uris});
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }
    }

    @Override
    public void onPhotoSelectCancel(int requestCode) {
        hideLoading();
    }

    @Override
    public void onPhotoSelectError(int requestCode) {

    }

    /**
     * The first bitmap becomes both the original and the edited photo, and its temp file becomes
     * the only undo entry, which undo never pops. An empty or null result leaves the screen
     * unchanged but still hides the loading overlay.
     */
    @Override
    public void onPhotosSelected(ArrayList<Bitmap> photos, int requestCode) {
        hideLoading();
        if (photos != null && photos.size() > 0) {
            croppedBitmap = photos.get(0);
            sourceBitmap = croppedBitmap;
            undoFiles.clear();
            undoFiles.add(PhotoFileUtils.saveTempBitmap(croppedBitmap));
            onCropFinished();
        }
    }

    /**
     * Shows the loaded photo, sizes the frame for its ratio and pushes it to the edited view, then
     * starts the blur and the queued tool. updateAspectRatio must run before layoutImageViews
     * because the layout reads fitRatio and imageRatio.
     */
    private void onCropFinished() {
        DebugLog2.logMessage("finishCropImage");
        originalImageView.setImageBitmap(croppedBitmap);

        updateAspectRatio();
        layoutImageViews();

        setFinishedBitmap(sourceBitmap);

        startBlurTask();
        scheduleOpenTool();
    }

    /**
     * Delays the queued tool by 300 ms on a Handler bound to the calling thread's looper, then
     * clears the pending values so the request runs only once. Types other than sticker, filter
     * and layout are cleared without opening anything.
     */
    private void scheduleOpenTool() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pendingEditType > 0) {
                    if (pendingEditType == TuSdkConstants.TYPE_STICKER) {
                        openEntry(EditToolType.TypeSticker);
                    } else if (pendingEditType == TuSdkConstants.TYPE_FILTER) {
                        openEntry(EditToolType.TypeFilter);
                    } else if (pendingEditType == TuSdkConstants.TYPE_LAYOUT) {
                        // Buttons carry their EditToolType as a tag (see buildActionEntries). Layout
                        // mode is switched through that button so its icon and label change too.
                        // If no such button is found, toggleLayoutMode does nothing.
                        LinearLayout layout = getActionsWrap();
                        if (layout != null) {
                            View view = layout.findViewWithTag(EditToolType.TypeLayout);
                            toggleLayoutMode(view);
                            showBgColorPanel();
                            // Selects the requested group in the group strip and opens its
                            // patterns. If findGroupById returns null the panel stays closed,
                            // because applyPatternGroup ignores null.
                            bgGroupView.setSelectedId(pendingSelectedId);
                            applyPatternGroup(BackgroundGridsManager.getInstance().findGroupById(pendingSelectedId));
                        }
                    }

                    pendingEditType = 0;
                    pendingFilterValue = 0;
                    pendingSelectedId = 0;
                }
            }
        }, 300);
    }

    /**
     * A child tool finished. onFragmentResult closes the child and pushes the result file to
     * history, and then the result bitmap is shown.
     */
    @Override
    public void onChildResult(BaseEditPhotoFragment fragment, AdjustResult result) {
        onFragmentResult(fragment, result);
        setFinishedBitmap(result.bitmap);
    }

    /**
     * Child tools and onViewClick read the current edited bitmap through this; null means no photo
     * is loaded yet.
     */
    @Override
    public Bitmap loadPhotoBitmap() {
        return sourceBitmap;
    }

    /**
     * Falls back to the layout from getLayoutRes when none was set before the base class inflates.
     */
    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle s) {
        if (getLayoutId() == 0) {
            setLayoutId(getLayoutRes());
        }
        return super.onCreateView(i, c, s);
    }

    /**
     * Opens the share screen for the result file; both the prepared and the saved callback reach
     * it posted to the UI thread.
     */
    private void shareImageRef(AdjustResult e) {
        PhotoShareActivity.start(getActivity(), Uri.fromFile(e.file));
    }

    @Override
    protected void onPhotoPrepared(AdjustResult result) {
        postToUi(() -> shareImageRef(result));
    }

    private void onEditResult(AdjustResult editResult) {
        PhotoShareActivity.start(getActivity(), Uri.fromFile(editResult.file));
    }

    @Override
    protected void onPhotoSaved(AdjustResult editResult) {
        postToUi(() -> onEditResult(editResult));
    }

    /**
     * Order matters. initState sets the frame size that setupImageLayout (called from bindViews)
     * reads. The step getters attach click listeners, and refreshStepButtons disables undo and
     * redo while history is empty. Loading starts only after loadingContainer is bound.
     */
    @Override
    protected void setupViews(ViewGroup rootView) {
        super.setupViews(rootView);
        initState();
        bindViews();
        getStepPrev();
        getStepNext();
        buildActionEntries();
        refreshStepButtons();
        pickImageFromPath(getPhotoUri());
        if (AppConfig.getInstance().adsEnabled) {
            NativeAdManager.getInstance("savewall", AppConfig.getInstance().saveWallAdIdPrimary, AppConfig.getInstance().saveWallAdIdSecondary).fetchAd();
        }
    }

    /**
     * The starting frame is the screen width by the screen height minus 122dp; layoutImageViews
     * replaces it once a photo is loaded. Both patterns start as white, so cancel and export have
     * a color before any choice is made.
     */
    private void initState() {
        viewWidth = DensityUtil.getScreenWidth();
        viewHeight = DensityUtil.getScreenHeight() - DensityUtil.dp2px(122);
        layoutMode = false;

        updateAspectRatio();

        selectedPattern = new PatternInfo();
        selectedPattern.bgColor = Color.WHITE;
        pendingPattern = new PatternInfo();
        pendingPattern.bgColor = Color.WHITE;
    }

    /**
     * Recomputes the ratios from the current bitmap. For example, 3000x2000 gives imageRatio 1.5
     * and fitRatio 1.5, or fitRatio 1 in layout mode. With no bitmap both ratios are 1.
     */
    private void updateAspectRatio() {
        if (sourceBitmap != null) {
            imageRatio = sourceBitmap.getWidth() * 1.0f / sourceBitmap.getHeight();
            if (!layoutMode) {
                fitRatio = imageRatio;
            } else {
                fitRatio = 1.0f;
            }
        } else {
            imageRatio = 1.0f;
            fitRatio = 1.0f;
        }
    }

    /**
     * Binds the toolbar and background panel views and routes their clicks to clickListener, then
     * builds the image views and the banner. imageContainer must be bound before setupImageLayout
     * runs.
     */
    private void bindViews() {
        backButton = (FrameLayout) findView(R.id.btn_back);
        cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
        completeButton = (ImageView) findView(R.id.lsq_completeButton);
        doneButton = (FrameLayout) findView(R.id.lsq_doneButton);
        backgroundButton = (FrameLayout) findView(R.id.btn_backgound);
        bgBackButton = (FrameLayout) findView(R.id.btn_bg_back);

        backButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        backgroundButton.setOnClickListener(clickListener);
        bgBackButton.setOnClickListener(clickListener);

        imageContainer = (FrameLayout) findView(R.id.image_container);

        bgColorWrap = (LinearLayout) findView(R.id.ly_bg_color_wrapview);
        bgImageView = (ImageView) findView(R.id.iv_bg_view);

        colorSelectView = (ColorScrollView) findView(R.id.color_select_view);
        bgPageView = (CollageBGScrollView) findView(R.id.bg_page_view);
        bgGroupView = (PatternGroupScrollView) findView(R.id.bg_group_view);
        subBgContainer = (LinearLayout) findView(R.id.sub_bg_view_container);
        loadingContainer = (FrameLayout) findView(R.id.ly_loading_container);

        blurButton = (TImageButton) findView(R.id.btn_blur);
        blurButton.setOnClickListener(clickListener);
        colorSelectView.setListener(this);

        setupImageLayout();
        setupPatternViews();
        initBannerAd();
    }

    /**
     * Shows the banner only when the layout left room for it and the ad has loaded, fading it in
     * if banner animation is enabled. A banner that is already visible is left alone so the fade
     * does not replay. In every other case the banner is hidden.
     */
    private void updateBannerVisibility() {
        DebugLog2.logMessage("showBanner");
        if (bannerVisible && bannerAdView.hasLoaded()) {
            if (bannerAdView.getVisibility() == View.VISIBLE) {
                return;
            }
            bannerAdView.setVisibility(View.VISIBLE);
            if (AppConfig.getInstance().bannerAnimationEnabled) {
                ViewAnimUtils.fadeVisibility(bannerAdView, 0);
            }
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * With ads disabled the banner is hidden and no ad is fetched. The ad ids are set only when
     * both primary and secondary are non-empty. onFirstShowAd rechecks visibility because the ad
     * may load after the layout pass.
     */
    private void initBannerAd() {
        bannerAdView = (NativeViewMulti) findView(R.id.banner_native_view);
        if (!AppConfig.getInstance().adsEnabled) {
            bannerAdView.setVisibility(View.GONE);
            return;
        }
        if (!TextUtils.isEmpty(AppConfig.getInstance().bannerAdIdPrimary) && !TextUtils.isEmpty(AppConfig.getInstance().bannerAdIdSecondary)) {
            bannerAdView.setAdId("photopickbanner", AppConfig.getInstance().bannerAdIdPrimary, AppConfig.getInstance().bannerAdIdSecondary);
        }
        bannerAdView.fetchAd();
        bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
            @Override
            public void onClickedAd() {
                Analytics.logEvent("BannerADClicked", "in", "Edit");
            }

            @Override
            public void onFirstShowAd() {
                Analytics.logEvent("BannerADShow", "in", "Edit");
                updateBannerVisibility();
            }
        });
    }

    /**
     * Sizes the frame and adds two image views to it, the original first and the edited one
     * second. Later FrameLayout children draw on top, so the edited bitmap covers the original.
     * The touch listener on the frame drives drag and pinch in layout mode.
     */
    private void setupImageLayout() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        layoutParams.gravity = Gravity.CENTER;
        imageContainer.requestLayout();

        originalImageView = new ImageView(getContext());
        imageContainer.addView(originalImageView);
        imageContainer.setOnTouchListener(touchListener);

        editedImageView = new ImageView(getContext());
        imageContainer.addView(editedImageView);
    }

    /**
     * Fills the group strip with the stored groups, with the mosaic (blur) group inserted at index
     * 0. The page strip gets that first group's patterns.
     */
    private void setupPatternViews() {
        List<PatternInfo> pset = BackgroundGridsManager.getInstance().getDefaultBgInfos();
        List<PatternGroupInfo> gset = new ArrayList<>(BackgroundGridsManager.getInstance().getGroups());
        gset.add(0, PatternGroupInfo.mosaicInfo());

        bgGroupView.setData(gset);
        List<PatternInfo> current = (gset.size() > 0) ? gset.get(0).getBgInfos() : pset;
        bgPageView.setData(current);

        bgPageView.setItemClickListener(this);
        bgGroupView.setItemClickListener(this);
    }

    /**
     * Blurs on a new thread so loading does not wait for it; the result lands in blurredBitmap.
     */
    private void startBlurTask() {
        new Thread(() -> computeBlurBitmap()).start();
    }

    private void computeBlurBitmap() {
        if (croppedBitmap != null) {
            blurredBitmap = BitmapBlur.blur(croppedBitmap, DEFAULT_BLUR_RADIUS);
        }
    }

    /**
     * Pinch and drag state. startPinchDistance is the finger spacing at the second touch,
     * baseScale is the scale kept after the last pinch and currentScale is the live one. touchMode
     * is 0 when idle, 1 for drag and 2 for pinch.
     */
    private float startPinchDistance = 1.0f;
    private float currentScale = 1.0f;
    private float baseScale = 1.0f;
    private Point touchPoint = new Point(0, 0);

    private int touchMode = 0;

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (layoutMode) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoint.set((int) event.getX(), (int) event.getY());
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        startPinchDistance = getPointerDistance(event);
                        touchMode = 2;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (touchMode == 1) {
                            int dx = (int) event.getX() - touchPoint.x;
                            int dy = (int) event.getY() - touchPoint.y;
                            moveImage(dx, dy);
                            touchPoint.set((int) event.getX(), (int) event.getY());
                        } else if (touchMode == 2) {
                            if (event.getPointerCount() == 2) {
                                float d = getPointerDistance(event) / startPinchDistance;
                                currentScale = baseScale * d;
                                scaleImage(currentScale);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        baseScale = currentScale;
                        touchMode = 0;
                        break;
                }
            }
            return layoutMode;
        }
    };

    /**
     * Distance between the first two pointers; for example, 300px apart on x and 400px on y gives
     * 500. Any other pointer count returns 1, so the pinch divisor is nonzero in that case.
     */
    private float getPointerDistance(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 1.0f;
        }
    }

    /**
     * Drags by shifting the left and top margins of both image views by the same amount, which
     * keeps the original and edited views aligned. renderExportBitmap reads these margins as the
     * photo's offset.
     */
    private void moveImage(final int dx, final int dy) {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) originalImageView.getLayoutParams();
        param.leftMargin += dx;
        param.topMargin += dy;
        originalImageView.requestLayout();

        param = (FrameLayout.LayoutParams) editedImageView.getLayoutParams();
        param.leftMargin += dx;
        param.topMargin += dy;
        editedImageView.requestLayout();
    }

    /**
     * Sets both views to the base image size times the scale, truncated to whole pixels.
     * renderExportBitmap derives outScale back from the original view's width.
     */
    private void scaleImage(float outScale) {
        DebugLog2.logMessage("scaleImageView.scale = " + outScale);
        int w = (int) (imageWidth * outScale);
        int h = (int) (imageHeight * outScale);
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) originalImageView.getLayoutParams();
        param.width = w;
        param.height = h;
        originalImageView.requestLayout();

        param = (FrameLayout.LayoutParams) editedImageView.getLayoutParams();
        param.width = w;
        param.height = h;
        editedImageView.requestLayout();
    }

    /**
     * Fits the frame into the screen area at fitRatio, then fits the image into the frame at
     * imageRatio. The area is the screen minus 10dp padding on each side, with 166dp more taken
     * from the height. Example: an area of 1000x1400 (ratio 0.714) in layout mode (fitRatio 1)
     * gives a 1000x1000 frame, and a 1.5 photo then gets 1000x667 (ceil of 666.7). Ratios below
     * 0.1 return early and keep the previous layout. Margins and scale are reset, so any drag or
     * pinch is lost.
     */
    private void layoutImageViews() {
        if (fitRatio < 0.1) {
            return;
        }
        int bannerHeight = DensityUtil.dp2px(60);
        int padding = DensityUtil.dp2px(10);
        int w = DensityUtil.getScreenWidth() - padding * 2;
        int h = DensityUtil.getScreenHeight() - DensityUtil.dp2px(166) - padding * 2;
        float rect = w * 1f / h;

        // A frame shape wider than the area is limited by width; otherwise it is limited by
        // height.
        if (fitRatio > rect) {
            viewWidth = w;
            viewHeight = (int) (viewWidth / fitRatio);
        } else {
            viewHeight = h;
            viewWidth = (int) (viewHeight * fitRatio);
        }
        // The banner is only shown when the free space below the image can hold it
        bannerVisible = h - viewHeight >= bannerHeight;

        // The ratios are exactly equal outside layout mode, where fitRatio was copied from
        // imageRatio, so the image fills the frame.
        if (imageRatio > fitRatio) {
            imageWidth = viewWidth;
            imageHeight = (int) Math.ceil(imageWidth / imageRatio);
        } else if (imageRatio == fitRatio) {
            imageWidth = viewWidth;
            imageHeight = viewHeight;
        } else {
            imageHeight = viewHeight;
            imageWidth = (int) Math.ceil(imageHeight * imageRatio);
        }

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        param.width = viewWidth;
        param.height = viewHeight;
        // Pushes the centered frame down by half the banner height when the banner shows.
        param.topMargin = bannerVisible ? bannerHeight / 2 : 0;
        param.gravity = Gravity.CENTER;
        imageContainer.requestLayout();

        param = (FrameLayout.LayoutParams) originalImageView.getLayoutParams();
        param.leftMargin = 0;
        param.topMargin = 0;
        param.width = imageWidth;
        param.height = imageHeight;
        param.gravity = Gravity.CENTER;
        originalImageView.requestLayout();

        param = (FrameLayout.LayoutParams) editedImageView.getLayoutParams();
        param.leftMargin = 0;
        param.topMargin = 0;
        param.width = imageWidth;
        param.height = imageHeight;
        param.gravity = Gravity.CENTER;
        editedImageView.requestLayout();
        baseScale = 1.0f;
        currentScale = 1.0f;
        updateBannerVisibility();
    }

    /**
     * Rebuilds the tool bar from getEntries and tags each button with its EditToolType;
     * onViewClick and scheduleOpenTool find buttons by this tag. Types for which createEntryView
     * returns null are left out.
     */
    private void buildActionEntries() {
        LinearLayout container = getActionsWrap();
        if (container != null) {
            container.removeAllViews();
            for (EditToolType entry : getEntries()) {
                View btn = createEntryView(entry);
                if (btn != null) {
                    btn.setTag(entry);
                    btn.setOnClickListener(clickListener);
                    container.addView(btn);
                }
            }
        }
    }

    public LinearLayout getStepWrap() {
        if (stepWrapLayout == null) {
            stepWrapLayout = (LinearLayout) findView(R.id.lsq_stepwrap);
        }
        return stepWrapLayout;
    }

    /**
     * Lazily binds the undo button and attaches the click listener only on that first lookup;
     * getStepNext does the same for redo.
     */
    public TextView getStepPrev() {
        if (stepPrevView == null) {
            stepPrevView = (TextView) findView(R.id.lsq_step_prev);
            if (stepPrevView != null) {
                stepPrevView.setOnClickListener(clickListener);
            }
        }
        return stepPrevView;
    }

    public TextView getStepNext() {
        if (stepNextView == null) {
            stepNextView = (TextView) findView(R.id.lsq_step_next);
            if (stepNextView != null) {
                stepNextView.setOnClickListener(clickListener);
            }
        }
        return stepNextView;
    }

    public LinearLayout getActionsWrap() {
        if (actionsWrap == null) {
            actionsWrap = (LinearLayout) findView(R.id.lsq_actions_wrapview);
        }
        return actionsWrap;
    }

    /**
     * An unset or empty list is replaced by the main tool types.
     */
    public List<EditToolType> getEntries() {
        if (entries == null || entries.size() == 0) {
            entries = EditToolType.getMainToolTypes();
        }
        return entries;
    }

    /**
     * Builds a button with its text under the icon for a tool type, or returns null for a null or
     * unlisted type. For up to five tools the screen width is split evenly. With more, each button
     * gets screen/4.6: 1080px with 7 tools gives floor(234.8) = 234px, so the row is wider than
     * the screen.
     */
    protected View createEntryView(EditToolType entry) {
        if (entry == null) return null;
        int length;
        int iconResId;
        switch (entry) {
            case TypeCuter:
                length = R.string.lsq_edit_entry_cuter;
                iconResId = R.mipmap.lsq_style_default_edit_icon_edit;
                break;
            case TypeFilter:
                length = R.string.lsq_edit_entry_filter;
                iconResId = R.mipmap.lsq_style_default_edit_icon_filter;
                break;
            case TypeSticker:
                length = R.string.lsq_edit_entry_sticker;
                iconResId = R.mipmap.lsq_style_default_edit_icon_sticker;
                break;
            case TypeLayout:
                length = R.string.lsq_edit_layout_title;
                iconResId = R.mipmap.btn_relayout;
                break;
            case TypeText:
                length = R.string.lsq_edit_text_title;
                iconResId = R.mipmap.lsq_style_default_edit_icon_text;
                break;
            case TypeAdjust:
                length = R.string.lsq_filter_set_adjustment;
                iconResId = R.mipmap.lsq_style_default_edit_icon_adjustment;
                break;
            case TypeSmudge:
                length = R.string.lsq_edit_entry_smudge;
                iconResId = R.mipmap.btn_smudge_pen;
                break;
            case TypeFocusBlur:
                length = R.string.lsq_filter_set_aperture;
                iconResId = R.mipmap.lsq_style_default_edit_icon_depthfield;
                break;
            case TypeSharpness:
                length = R.string.lsq_filter_set_sharpness;
                iconResId = R.mipmap.lsq_style_default_edit_icon_sharpness;
                break;
            case TypeVignette:
                length = R.string.lsq_filter_set_vignette;
                iconResId = R.mipmap.lsq_style_default_edit_icon_vignette;
                break;
            case TypeMosaic:
                length = R.string.lsq_filter_set_mosaic;
                iconResId = R.mipmap.btn_mosaic;
                break;
            default:
                return null;
        }
        float columns = DensityUtil.getScreenWidth();
        float itemsShown = getEntries().size();

        int itemWidth = (int) Math.floor(columns / (itemsShown <= 5 ? itemsShown : 4.6f));

        TextButton button = new TextButton(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        param.setMargins(0, 0, 0, 0);
        button.setLayoutParams(param);
        button.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dp2px(getActivity(), 10);
        button.setPadding(0, padding, 0, padding);
        button.setTextColor(getContext().getResources().getColor(R.color.basic_title_color));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setText(length);
        int size = DensityUtil.dp2px(getContext(), 30);
        Drawable drawable = getContext().getResources().getDrawable(iconResId);
        drawable.setBounds(0, 0, size, size);
        button.setCompoundDrawables(null, drawable, null, null);
        ButtonStyler.apply(button);
        return button;
    }

    /**
     * Until a bitmap is loaded, only the back button responds. Entry buttons are matched by their
     * EditToolType tag, other views by id.
     */
    protected void onViewClick(View view) {
        if (view.getId() != backButton.getId() && loadPhotoBitmap() == null) {
            return;
        }
        if (view.getId() == getStepPrev().getId()) {
            undo();
        } else if (view.getId() == getStepNext().getId()) {
            redo();
        } else if (view.getTag() != null && view.getTag() instanceof EditToolType) {
            EditToolType entry = ((EditToolType) view.getTag());
            if (entry == EditToolType.TypeLayout) {
                toggleLayoutMode(view);
            } else {
                openEntry((EditToolType) view.getTag());
            }
            try {
                Analytics.logEvent("Edit_Event_Action", "actions", entry.name());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getId() == backButton.getId()) {
            confirmExit();
        } else if (view.getId() == doneButton.getId()) {
            saveImage();
        } else if (view.getId() == cancelButton.getId()) {
            showPatternBgPanel();
        } else if (view.getId() == completeButton.getId()) {
            pickPatternBg();
        } else if (view.getId() == backgroundButton.getId()) {
            showBgColorPanel();
        } else if (view.getId() == blurButton.getId()) {
            showBlurBg();
        } else if (view.getId() == bgBackButton.getId()) {
            // Closes the pattern panel with the animation centered on the last group click.
            hidePanel(lastClickPosition);
        }
    }

    /**
     * Deletes every history file, including the base one, and empties both stacks.
     */
    protected void clearHistory() {
        deleteFiles(undoFiles);
        deleteFiles(redoFiles);
    }

    /**
     * Delete results are not checked; the list is cleared either way.
     */
    protected void deleteFiles(List<File> files) {
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
            files.clear();
        }
    }

    /**
     * Replaces the undo stack contents. The getters return the live lists, not copies.
     */
    protected void setUndoFiles(List<File> files) {
        undoFiles.clear();
        undoFiles.addAll(files);
        return;
    }

    protected List<File> getUndoFiles() {
        return undoFiles;
    }

    protected void setRedoFiles(List<File> files) {
        redoFiles.clear();
        redoFiles.addAll(files);
        return;
    }

    protected List<File> getRedoFiles() {
        return redoFiles;
    }

    /**
     * Needs at least two entries because the first is the loaded photo. It moves the newest undo
     * file to redo and shows the file now on top. For example, [A,B,C] becomes [A,B] with redo
     * [C], and B is decoded and shown.
     */
    protected void undo() {
        if (undoFiles.size() >= 2) {
            redoFiles.add(undoFiles.remove(undoFiles.size() - 1));
            File file = currentFile();
            refreshStepButtons();
            loadImageFile(file);
        }
    }

    /**
     * Reverse of undo: moves the newest redo file back onto the undo stack and shows it.
     */
    protected void redo() {
        if (redoFiles.size() == 0) {
            return;
        }
        undoFiles.add(redoFiles.remove(redoFiles.size() - 1));
        File file = currentFile();
        refreshStepButtons();
        loadImageFile(file);
    }

    protected void loadImageFile(File imageFile) {
        loadImageAsync(imageFile, true);
    }

    /**
     * Decodes on a new thread; missing files and directories are ignored.
     */
    protected void loadImageAsync(File imageFile, final boolean recycleBitmap) {
        if (imageFile != null && imageFile.exists() && imageFile.isFile()) {
            new Thread(() -> decodeFile(imageFile)).start();
        }
    }

    private void decodeFile(File imageFile) {
        setFinishedBitmap(BitmapUtils.decodeBitmapFile(imageFile.getAbsolutePath()));
    }

    /**
     * Can be called from any thread, because the bitmap is applied on the UI thread through
     * postToUi.
     */
    public void setFinishedBitmap(Bitmap result) {
        postToUi(() -> applyBitmap(result));
    }

    /**
     * Null results are ignored. The frame is laid out again only when the size changed, for
     * example after a crop, so drag and pinch survive edits that keep the size. Only the edited
     * view is updated; the original view keeps the first photo.
     */
    private void applyBitmap(Bitmap result) {
        if (result == null) {
            return;
        }
        final Bitmap oldBitmap = this.sourceBitmap;
        int oldW = (null == oldBitmap ? 0 : oldBitmap.getWidth());
        int oldH = (null == oldBitmap ? 0 : oldBitmap.getHeight());

        sourceBitmap = result;
        updateAspectRatio();

        if (oldW != result.getWidth() || oldH != result.getHeight()) {
            layoutImageViews();
        }

        if (editedImageView != null) {
            editedImageView.setImageBitmap(result);
        }
    }

    /**
     * Returns the top of the undo stack. When history is empty it returns a fresh temp file of
     * sourceBitmap, which is not added to history.
     */
    public synchronized File currentFile() {
        if (undoFiles.size() == 0) {
            return PhotoFileUtils.saveTempBitmap(sourceBitmap);
        } else {
            return undoFiles.get(undoFiles.size() - 1);
        }
    }

    /**
     * Ignores missing files. It trims old entries starting at position 1, so the base photo stays.
     * With 12 entries the overflow is 2, so entries 1 and 2 are removed and deleted, leaving 10
     * before the new file is added. A new edit also deletes the redo files.
     */
    public synchronized void pushHistory(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }
        int overflow = undoFiles.size() - MAX_HISTORY_SIZE;
        if (overflow > 1) {
            List<File> temp = new ArrayList<File>();
            for (int i = 1; i <= overflow; i++) {
                File source = undoFiles.get(i);
                temp.add(source);
            }
            undoFiles.removeAll(temp);
            deleteFiles(temp);
        }
        undoFiles.add(file);
        deleteFiles(redoFiles);
        refreshStepButtons();
    }

    protected final void refreshStepButtons() {
        updateStepButtons(undoFiles.size(), redoFiles.size());
    }

    /**
     * Undo needs more than one entry because the base cannot be popped. Disabled buttons are
     * dimmed to half opacity.
     */
    protected void updateStepButtons(int undoCount, int redoCount) {
        setViewEnabled(getStepPrev(), undoCount > 1);
        setViewEnabled(getStepNext(), redoCount > 0);
    }

    private void setViewEnabled(View view, boolean enable) {
        if (view != null) {
            view.setEnabled(enable);
            view.setAlpha(enable ? 1.0f : 0.5f);
        }
    }

    /**
     * Does nothing unless given the layout TextButton, and that covers a null from
     * findViewWithTag. Entering layout mode makes the frame square, swaps the button's icon and
     * label, and shows the background button. Leaving it restores the photo's ratio. The new
     * layout resets position and scale.
     */
    private void toggleLayoutMode(View view) {
        if (!(view instanceof TextButton)) return;

        TextButton button = (TextButton) view;
        if (layoutMode) {
            fitRatio = imageRatio;
            layoutMode = false;

            button.setTopDrawable(getResources().getDrawable(R.mipmap.btn_relayout));
            button.setText(getText(R.string.lsq_edit_layout_title));
            backgroundButton.setVisibility(View.INVISIBLE);
        } else {
            fitRatio = 1.0f;
            layoutMode = true;
            button.setTopDrawable(getResources().getDrawable(R.mipmap.btn_relayout_or));
            button.setText(getText(R.string.lsq_edit_layout_title_or));
            backgroundButton.setVisibility(View.VISIBLE);
        }
        layoutImageViews();
    }

    /**
     * Shows the background panel and hides undo/redo; stepPrevView and stepNextView must already
     * be bound by setupViews.
     */
    private void showBgColorPanel() {
        bgColorWrap.setVisibility(View.VISIBLE);
        hideStepButtons();
    }

    private void hideStepButtons() {
        stepPrevView.setVisibility(View.INVISIBLE);
        stepNextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Selects the blurred photo as the background. Setting selectedPattern to null is what makes
     * renderExportBitmap draw blurredBitmap. The color and pattern selections are cleared.
     */
    private void showBlurBg() {
        bgImageView.setImageBitmap(blurredBitmap);
        colorSelectView.setColorSelected(0);
        bgPageView.clearSelection();
        selectedPattern = null;
        try {
            Analytics.logEvent("Edit_Fit_Layout_Bg_Color", "bgColor", "Blur");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel: closes the panel and returns to the last confirmed background (pendingPattern). It
     * shows the blur when that is null, and reapplies a pattern only if the preview differs from
     * it.
     */
    private void showPatternBgPanel() {
        bgColorWrap.setVisibility(View.INVISIBLE);
        showStepButtons();
        if (pendingPattern == null) {
            bgImageView.setImageBitmap(blurredBitmap);
        } else if (pendingPattern != selectedPattern) {
            applyPatternBg(pendingPattern);
        }
        selectedPattern = pendingPattern;
    }

    /**
     * Confirm: closes the panel and records the previewed background as confirmed.
     */
    private void pickPatternBg() {
        bgColorWrap.setVisibility(View.INVISIBLE);
        pendingPattern = selectedPattern;
        showStepButtons();
    }

    private void confirmExit() {
        PreferenceHelper.ConfirmDialogHelper.showConfirmDialog(getContext(), R.string.tip, R.string.ui_save_tip, (dialog, which) -> onExitConfirmed(dialog, which));
    }

    /**
     * Only a non-positive button leads to exitEditMode; the positive button triggers nothing here.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            exitEditMode();
        }
    }

    private void showStepButtons() {
        stepPrevView.setVisibility(View.VISIBLE);
        stepNextView.setVisibility(View.VISIBLE);
    }


    /**
     * Saves off the UI thread.
     */
    protected void saveImage() {
        new Thread(() -> saveToFile()).start();
    }

    /**
     * Outside layout mode the current history file is exported as it is. In layout mode a rendered
     * square composition is written to a new temp file and exported instead. Nothing happens when
     * the current file is missing.
     */
    private void saveToFile() {
        File file = currentFile();
        if (file != null && file.exists() && file.isFile()) {
            if (layoutMode) {
                Bitmap bitmap = renderExportBitmap();
                file = PhotoFileUtils.saveTempBitmap(bitmap);
            }
            onNewImageFile(file);
        }
    }

    /**
     * Maps a tool type to its child editor. Types without a branch here, including TypeLayout,
     * open nothing.
     */
    protected void openEntry(EditToolType type) {
        if (type == EditToolType.TypeFilter) {
            openFilterEditor();
        } else if (type == EditToolType.TypeSticker) {
            openStickerEditor();
        } else if (type == EditToolType.TypeAdjust) {
            openAdjustEditor();
        } else if (type == EditToolType.TypeCuter) {
            openCropEditor();
        } else if (type == EditToolType.TypeText) {
            openTextEditor();
        } else if (type == EditToolType.TypeMosaic) {
            openMosaicEditor();
        } else if (type == EditToolType.TypeSmudge) {
            openSmudgeEditor();
        } else if (type == EditToolType.TypeFocusBlur) {
            openFocusBlurEditor();
        }
    }

    /**
     * A pending value from launchWithEdit preselects a filter folder.
     */
    private void openFilterEditor() {
        CustomFilterPhotoFragment fragment = CustomFilterPhotoFragment.newInstance();
        fragment.addOperation(this);
        if (pendingFilterValue > 0) {
            fragment.setPendingFolderId(pendingFilterValue);
        }
        openChildFragment(fragment);
    }

    /**
     * Closes the child, then records its output file in history; pushHistory skips a missing file.
     */
    protected void onFragmentResult(BaseEditPhotoFragment fragment, AdjustResult result) {
        if (fragment == null || result == null) return;
        fragment.handleBack();
        pushHistory(result.file);
    }

    /**
     * Pending values from launchWithEdit preselect a sticker and a sticker list.
     */
    private void openStickerEditor() {
        CustomStickerPhotoFragment fragment = CustomStickerPhotoFragment.newInstance();
        fragment.addOperation(this);
        if (pendingFilterValue > 0) {
            fragment.setPendingStickerId(pendingFilterValue);
        }

        if (pendingSelectedId > 0) {
            fragment.setPendingListId(pendingSelectedId);
        }

        openChildFragment(fragment);
    }

    private void openAdjustEditor() {
        openChildFragment(CustomAdjustFragment.addOperation(this));
    }

    private void openCropEditor() {
        openChildFragment(CustomCropFragment.addOperation(this));
    }

    private void openTextEditor() {
        CustomTextStickerFragment fragment = CustomTextStickerFragment.newInstance();
        fragment.addOperation(this);
        openChildFragment(fragment);
    }

    private void openSmudgeEditor() {
        CustomSmudgeFragment fragment = CustomSmudgeFragment.newInstance();
        fragment.addOperation(this);
        openChildFragment(fragment);
    }

    private void openFocusBlurEditor() {
        CustomFocusBlurFragment fragment = CustomFocusBlurFragment.newInstance();
        fragment.addOperation(this);
        openChildFragment(fragment);
    }

    private void openMosaicEditor() {
        CustomMosaicFragment fragment = CustomMosaicFragment.newInstance();
        fragment.addOperation(this);
        openChildFragment(fragment);
    }

    /**
     * Every child starts from the current edited bitmap and the current history file.
     */
    protected void openChildFragment(BaseEditPhotoFragment fragment) {
        fragment.setPhotoBitmap(loadPhotoBitmap());
        fragment.setTempFile(currentFile());
        FragmentNavigator.show(getActivity(), fragment, TransitionType.fade, TransitionType.fade);
    }

    /**
     * Decodes the exported file and passes both the bitmap and the file to saveResult.
     */
    protected void onNewImageFile(File file) {
        AdjustResult result = new AdjustResult();
        result.bitmap = BitmapUtils.decodeBitmapFile(file.getAbsolutePath());
        result.file = file;
        saveResult(result);
    }

    /**
     * A pattern tile was picked: clears the color selection, previews the pattern and marks its
     * group as selected.
     */
    @Override
    public void onPatternSelected(PatternInfo bgInfo) {
        colorSelectView.setColorSelected(0);
        selectedPattern = bgInfo;
        applyPatternBg(bgInfo);
        bgGroupView.setPositionSelected(bgGroupView.getClickIndex());
    }

    /**
     * A solid color replaces any image or pattern. selectedPattern becomes a new PatternInfo with
     * only bgColor set, and export draws it with canvas.drawColor when the pattern yields no
     * bitmap.
     */
    @Override
    public void onColorSelector(int color, int i) {
        try {
            Analytics.logEvent("Edit_Fit_Layout_Bg_Color", "bgColor", String.valueOf(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        bgImageView.setImageBitmap(null);
        bgImageView.setBackgroundColor(color);
        bgPageView.clearSelection();
        selectedPattern = new PatternInfo();
        selectedPattern.bgColor = color;
    }

    /**
     * VIP groups need an ad unlock unless already unlocked; other groups download directly.
     */
    private void unlockOrDownloadGroup(PatternGroupInfo ginfo) {
        if (ginfo.isVip && !AdUnlockManager.getInstance().isPatternAdUnlocked(ginfo.resId)) {
            showUnlockDialog(ginfo);
        } else {
            downloadPatternGroup(ginfo);
        }
    }

    /**
     * Keeps the dialog so the reward flow can update it. Cancel just forgets it, and confirm
     * starts the rewarded ad.
     */
    private void showUnlockDialog(PatternGroupInfo ginfo) {
        unlockDialog = UnlockDialogFragment.showDialog(
                getFragmentManager(),
                "unlockAd",
                ginfo.getIcon(),
                ginfo.getIconBitmap(),
                new UnlockDialogFragment.Listener() {
                    @Override
                    public void onCancel() {
                        unlockDialog = null;
                    }

                    @Override
                    public void onConfirm() {
                        loadRewardAd3(ginfo);
                    }
                });
    }

    /**
     * The dialog shows loading first. When the ad loads, the dialog closes and the ad is shown,
     * and earning the reward records the unlock and downloads the group. If the ad fails to load,
     * the dialog is cancelled and the group downloads anyway. Closing the ad without a reward
     * records nothing.
     */
    private void loadRewardAd3(PatternGroupInfo info) {
        if (unlockDialog != null) {
            unlockDialog.showLoadingState();
        }
        RewardAdManager.getInstance().loadRewardAd(new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {
                DebugLog2.logMessage("onRewardedAdLoaded ");
                if (unlockDialog != null) {
                    unlockDialog.dismiss();
                    unlockDialog = null;
                }
                try {
                    RewardAdManager.getInstance().showRewardAd(getActivity(), new RewardedAdCallback() {
                        @Override
                        public void onRewardedAdOpened() {
                            DebugLog2.logMessage("onRewardedAdOpened");
                        }

                        @Override
                        public void onRewardedAdClosed() {
                            DebugLog2.logMessage("onRewardedAdClosed");
                        }

                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            DebugLog2.logMessage("onUserEarnedReward = " + rewardItem.getType());
                            if (info != null) {
                                AdUnlockManager.getInstance().addPatternAdId(info.resId);
                                downloadPatternGroup(info);
                            }
                        }

                        @Override
                        public void onRewardedAdFailedToShow(int i) {
                            DebugLog2.logMessage("onRewardedAdFailedToShow = " + i);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRewardedAdFailedToLoad(int i) {
                DebugLog2.logMessage("onRewardedAdFailedToLoad = " + i);
                if (unlockDialog != null) {
                    unlockDialog.onCancel();
                }
                downloadPatternGroup(info);
            }
        });
    }

    /**
     * Marks the group as downloading and refreshes the strip so it can show that state. On success
     * the flag is cleared and the group's patterns open; on failure the flag is cleared and a
     * toast is shown. Progress is ignored.
     */
    private void downloadPatternGroup(PatternGroupInfo ginfo) {
        bgGroupView.refreshItems(-1);
        ginfo.isDownloading = true;
        PatternDownloader.getInstance().downloadGroup(ginfo, new PatternDownloader.PatternDownloadListener() {
            @Override
            public void onSuccess3(PatternGroupInfo response) {
                ginfo.isDownloading = false;
                bgGroupView.refreshItems(-1);
                applyPatternGroup(ginfo);
            }

            @Override
            public void onFailure3(PatternGroupInfo response) {
                Toast.makeText(getContext(), R.string.download_failed, Toast.LENGTH_LONG).show();
                ginfo.isDownloading = false;
                bgGroupView.refreshItems(-1);
            }

            @Override
            public void onProgress(float p) {

            }
        });
    }

    /**
     * The mosaic group stands for the blurred background and opens no panel. Other groups open
     * from local data if BackgroundGridsManager already has them, otherwise through unlock or download.
     * The click position becomes the origin of the reveal and hide animations.
     */
    @Override
    public void onPatternGroupClick(PatternGroupInfo group, int[] position) {
        if (group.isMosaic()) {
            selectedPattern = null;
            showBlurBg();
        } else {
            lastClickPosition = position;
            // A group already known to BackgroundGridsManager opens from local data, with no
            // unlock or download.
            PatternGroupInfo target = BackgroundGridsManager.getInstance().findGroupById(group.resId);
            if (target != null) {
                applyPatternGroup(target);
            } else {
                unlockOrDownloadGroup(group);
            }
        }
    }

    /**
     * Loads the group's patterns into the page strip and highlights the confirmed pattern (0 when
     * the blur is confirmed). It then reveals the panel from the last click.
     */
    private void applyPatternGroup(PatternGroupInfo pGroup) {
        if (pGroup == null) {
            return;
        }
        bgPageView.setData(pGroup.getBgInfos());
        bgPageView.setSelectedId((pendingPattern == null) ? 0 : pendingPattern.resId);
        revealPanel(lastClickPosition);
    }

    /**
     * Screen position of the last group click, used as the animation origin; starts at 0,0.
     */
    private int[] lastClickPosition = {0, 0};

    /**
     * Makes the panel visible. On API 21 and later it grows a circle from a point 25dp right of
     * and below the click, out to the panel's diagonal; a 1080x400 panel gives radius 1151. Older
     * versions show the panel without animation.
     */
    private void revealPanel(int[] position) {
        DebugLog2.logMessage("measureWidth = " + bgPageView.getMeasuredWidth());
        subBgContainer.setVisibility(View.VISIBLE);
        int[] pos = position;
        int left = pos[0] + DensityUtil.dp2px(25);
        int top = pos[1] + DensityUtil.dp2px(25);
        int radius = (int) Math.hypot(subBgContainer.getMeasuredWidth(), subBgContainer.getHeight());

        if (Build.VERSION.SDK_INT >= 21) {
            Animator anim = ViewAnimationUtils.createCircularReveal(subBgContainer, left, top, 0, radius);
            anim.setDuration(200);
            anim.start();
        }
    }

    /**
     * Reverse of revealPanel: shrinks the circle to zero and hides the panel when the animation
     * ends, while older versions hide it at once. A null position falls back to 0,0.
     */
    private void hidePanel(int[] position) {
        int[] pos = position == null ? new int[]{0, 0} : position;
        int left = pos[0] + DensityUtil.dp2px(25);
        int top = pos[1] + DensityUtil.dp2px(25);
        int radius = (int) Math.hypot(subBgContainer.getMeasuredWidth(), subBgContainer.getHeight());

        if (Build.VERSION.SDK_INT >= 21) {
            Animator anim = ViewAnimationUtils.createCircularReveal(subBgContainer, left, top, radius, 0);
            anim.setDuration(200);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    subBgContainer.setVisibility(View.INVISIBLE);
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
            subBgContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Previews a pattern. No bitmap means a solid background color. A tiled pattern repeats its
     * bitmap as the view background, and any other bitmap is shown as the image over white.
     * Exceptions are printed, not thrown.
     */
    private void applyPatternBg(PatternInfo patternInfo) {
        try {
            Bitmap bitmap = patternInfo.getImageBitmap();
            if (bitmap == null) {
                bgImageView.setImageBitmap(null);
                bgImageView.setBackgroundColor(patternInfo.getBgColor());
            } else if (patternInfo.isTiledImage) {
                bgImageView.setImageBitmap(null);
                BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                bgImageView.setBackground(bd);
            } else {
                bgImageView.setBackgroundColor(Color.WHITE);
                bgImageView.setImageBitmap(bitmap);
            }
            try {
                Analytics.logEvent("Edit_Fit_Layout_Bg_Color", "bgColor", String.valueOf(patternInfo.name));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Composes the export on a square canvas the size of the photo's longer side, drawing the
     * background first and then the photo. Exceptions are printed, and the bitmap created so far
     * is returned, or null if creating it failed.
     */
    private Bitmap renderExportBitmap() {
        int width;
        int height;
        int edgeLimit;
        Canvas canvas;
        Bitmap bitmap = null;

        try {
            width = sourceBitmap.getWidth();
            height = sourceBitmap.getHeight();
            edgeLimit = Math.max(width, height);
            bitmap = Bitmap.createBitmap(edgeLimit, edgeLimit, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);

            try {
                Bitmap bgb = null;
                // A null selectedPattern means the blurred background. A tiled pattern is first
                // repeated into a square bitmap so it tiles instead of stretching, and other
                // pattern bitmaps are stretched over the square.
                if (selectedPattern == null) {
                    bgb = blurredBitmap;
                } else {
                    if (selectedPattern.isTiledImage) {
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), selectedPattern.getImageBitmap());
                        // An opaque tile can use the smaller RGB_565 format; a tile with
                        // transparency needs ARGB_8888.
                        Bitmap.Config config = (drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
                        drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        drawable.setBounds(0, 0, edgeLimit, edgeLimit);
                        bgb = Bitmap.createBitmap(edgeLimit, edgeLimit, config);
                        drawable.draw(new Canvas(bgb));
                    } else {
                        bgb = selectedPattern.getImageBitmap();
                    }
                }

                // With no background bitmap, the canvas is filled with the pattern's solid color.
                if (bgb == null) {
                    canvas.drawColor(selectedPattern.getBgColor());
                } else {
                    canvas.drawBitmap(bgb, new Rect(0, 0, bgb.getWidth(), bgb.getHeight()),
                            new Rect(0, 0, edgeLimit, edgeLimit),
                            paint);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Maps the on-screen drag and zoom to full resolution: scale converts view pixels to
            // canvas pixels, and outScale is the pinch zoom. Example: a 3000x2000 photo (square
            // 3000) shown at 1000x667 gives scale 3. A 50px left drag then gives offsetX 150, and
            // a zoom of 1.2 places the 3600px-wide photo at x = (3000-3600)/2+150 = -150.
            float offsetX = 0, offsetY = 0, outScale = 1.0f;
            Matrix matrix = new Matrix();
            if (layoutMode) {
                float scale = edgeLimit * 1.0f / Math.max(imageWidth, imageHeight);
                FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) originalImageView.getLayoutParams();
                outScale = param.width / (float) imageWidth;
                offsetX = scale * param.leftMargin;
                offsetY = scale * param.topMargin;

                matrix.postScale(outScale, outScale);

            }
            if (width > height) {
                matrix.postTranslate((edgeLimit - width * outScale) / 2 + offsetX, (edgeLimit - height * outScale) / 2 + offsetY);
            } else {
                matrix.postTranslate((edgeLimit - width * outScale) / 2 + offsetX, (edgeLimit - height * outScale) / 2 + offsetY);
            }
            canvas.drawBitmap(sourceBitmap, matrix, paint);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Leaves an overlay that is already visible alone.
     */
    private void showLoading() {
        if (loadingContainer.getVisibility() == View.VISIBLE) return;
        loadingContainer.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Layout used by onCreateView when no layout id was set.
     */
    public static int getLayoutRes() {
        return R.layout.photo_activity_edit_multiple_fragment;
    }
}
