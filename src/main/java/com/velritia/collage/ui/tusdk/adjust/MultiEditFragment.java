/*
 * Hosts a single-photo editor: it loads one image from a URI, shows it in a fitted frame, opens
 * tool sub-fragments on it and keeps each result as a temp file in an undo/redo history. The
 * loaded bitmap flows from PhotoLoadTask into onPhotosSelected, then onCropFinished sizes the
 * views, starts a background blur and restores the saved background; tool results return through
 * applyFragmentResult into addToHistory and setImageBitmapAsync. In edit-layout mode the image
 * sits in a square frame over a chosen colour, pattern or blurred copy, can be dragged and
 * pinch-zoomed, and is rendered into a square bitmap on export. selectedPattern holds the
 * background being previewed while pendingPattern holds the last confirmed one, and
 * BackgroundSettings keeps the confirmed choice and the layout mode between sessions.
 */
package com.velritia.collage.ui.tusdk.adjust;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.vellaria.ad.manager.NativeAdManager;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.artstyle.BackgroundGridsManager;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.model.BaseResInfo;
import com.velritia.collage.model.PatternGroupInfo;
import com.velritia.collage.model.PatternInfo;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.stickers.activity.CustomStickerPhotoFragment;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.common.FragmentNavigator;
import com.velritia.collage.ui.crop.CropFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.custom.filter.CustomFilterPhotoFragment;
import com.velritia.collage.ui.custom.text.TextStickerFragment;
import com.velritia.collage.ui.focus.CustomFocusBlurFragment;
import com.velritia.collage.ui.neo.CustomDripFragment;
import com.velritia.collage.ui.neo.CustomSpriteFragment;
import com.velritia.collage.ui.photoselector.PhotoLoadTask;
import com.velritia.collage.ui.share.PhotoShareActivity;
import com.velritia.collage.ui.smudge.CustomMosaicFragment;
import com.velritia.collage.ui.smudge.CustomSmudgeFragment;
import com.velritia.collage.ui.smudge.StackBlur;
import com.velritia.collage.util.BackgroundSettings;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.PhotoFileUtils;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.EditToolType;
import com.velritia.collage.util.ui.ImageSizeUtils;
import com.velritia.collage.util.ui.ProgressBarTints;
import com.velritia.collage.util.ui.TransitionType;
import com.velritia.collage.view.TImageButton;
import com.velritia.collage.view.TextButton;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collage.view.compose.framebg.CollageBGScrollView;
import com.velritia.collage.view.compose.framebg.PatternGroupScrollView;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.BitmapUtils;

import com.velritia.collage.analytics.Analytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the listener interfaces of the background pickers, the photo loader, the tool
 * fragments and billing so each can call back here; the view fields are filled in initViews and
 * are used only after setupViews has run.
 */
public class MultiEditFragment extends BaseImageFragment  implements CollageBGScrollView.BgItemClickListener, ColorScrollView.OnColorSelectedListener,
        PhotoLoadTask.PhotoSelectorListener, FilterSelectListener, PatternGroupScrollView.GroupSelectListener, BillingHelper.BillingListener {

    /**
     * Undo entries beyond this count, apart from the original at index 0, are trimmed by
     * addToHistory; see the worked count there.
     */
    private final static int MAX_HISTORY_SIZE=10;

    /**
     * Radius passed to StackBlur for the background copy; it is applied after downscaling, so it
     * counts in pixels of the reduced bitmap.
     */
    private final int blurRadius=60;

    private FrameLayout bgButtonLayout;
    private FrameLayout bgBackLayout;
    private FrameLayout loadingContainer;
    private TImageButton blurButton;


    /**
     * Deferred action set by startEditorWithFunction; scheduleEditAction runs it once after the
     * image loads and then zeroes all three fields, so resId and listId only seed that first tool
     * (sticker, font, filter group or background group).
     */
    private int functionType=0;
    private int resId = 0;
    private int listId = 0;

    /**
     * 无限放大模式
     */
    private boolean isEditLayoutMode=false;


    /**
     * Width/height ratio of the current bitmap, and the ratio of the display frame: equal to
     * originalAspect normally, or 1 (square) in edit-layout mode. updateAspectRatioLayout compares
     * the two to size the frame and the image inside it.
     */
    private float originalAspect =1;
    private float displayAspect =1;

    PhotoLoadTask photoSelector;
    private LinearLayout stepWrap;
    private TextView prevStepButton;
    private TextView nextStepButton;
    private ImageView cancelButton;
    private ImageView completeButton;

    private FrameLayout doneButton;
    private FrameLayout backButton;

    private ImageView contentImageView;
    private ImageView overlayImageView;

    /**
     * sourceBitmap is the photo as first loaded and stays in contentImageView; currentBitmap is
     * the latest edited result, shown on overlayImageView and handed to tools and to export.
     */
    private Bitmap sourceBitmap;
    private Bitmap currentBitmap;

    /**
     * Downscaled, blurred copy of sourceBitmap built on a worker thread; it is null until
     * createBlurredBitmap finishes, so readers check it or accept a null image.
     */
    private Bitmap blurredBitmap;


    private ImageView bgImageView;
    private FrameLayout imageContainer;
    /**
     * Frame size fitted to the screen (viewWidth/viewHeight) and the unzoomed image size inside it
     * (scaledWidth/scaledHeight), in pixels and set by updateAspectRatioLayout; pinch zoom
     * multiplies the scaled size and export uses it to map screen offsets to bitmap pixels.
     */
    private int viewWidth;
    private int viewHeight;
    private int scaledWidth;
    private int scaledHeight;
    private int pendingWidth;
    private int pendingHeight;

    /**
     * Background being previewed in the panel; null means the blurred background.
     */
    private PatternInfo selectedPattern;
    /**
     * Temp files of each edit state: index 0 is the originally loaded image and the last entry is
     * the current one; redoStack holds the states popped by undo, newest last.
     */
    private final ArrayList<File> undoStack = new ArrayList<>();
    private final ArrayList<File> redoStack = new ArrayList<>();

    /**
     * Last confirmed background, restored by the cancel button and written to BackgroundSettings
     * by the complete button.
     */
    private PatternInfo pendingPattern;

    private LinearLayout actionsWrap;
    private List<EditToolType> editActions;
    private LinearLayout bgColorWrap;
    private ColorScrollView colorScrollView;
    private CollageBGScrollView bgScrollView;
    private PatternGroupScrollView groupScrollView;
    private LinearLayout subBgContainer;



    /**
     * Set by updateAspectRatioLayout when ads are enabled and at least 60dp of height is left
     * beside the frame; updateBanner reads it.
     */
    private boolean showBanner=false;
    private NativeViewMulti bannerAdView;

    /**
     * Shared by every button in this editor; the debounced base class filters rapid repeat taps
     * before onActionClicked routes the tap by view id or tag.
     */
    protected View.OnClickListener clickListener = new DebouncedClickListener() {

        @Override
        public void onDebouncedClick(View v) {
            onActionClicked(v);
        }
    };

    public MultiEditFragment() {
    }

    /**
     * Rebuilds the tool bar from getEditActions; each button is tagged with its EditToolType,
     * which onActionClicked reads to choose the tool. Types that createActionButton doesn't map
     * return null and are skipped.
     */
    private void buildActionButtons() {
        LinearLayout container = getActionsWrap();
        if (container != null) {
            container.removeAllViews();
            List<EditToolType> actions = getEditActions();
            for (EditToolType actionId : actions) {
                View btn = this.createActionButton(actionId);
                if (btn != null) {
                    btn.setTag(actionId);
                    btn.setOnClickListener(clickListener);
                    container.addView(btn);
                }
            }
        }
    }

    private void openAdjust() {
        CustomAdjustFragment frag = CustomAdjustFragment.newInstance(this);
        openEditFragment(frag);
    }

    /**
     * The dialog's listener closes the editor only for a non-positive button; see
     * onExitDialogClick.
     */
    private void confirmExit() {
        DialogInterface.OnClickListener l = (dialog, which) -> onExitDialogClick(dialog, which);
        PreferenceHelper.ConfirmDialogHelper.showConfirmDialog(getContext(), R.string.tip,  R.string.ui_save_tip,
                l);
    }

    /**
     * Opens the background picker and hides undo/redo until the cancel or complete button calls
     * showStepButtons.
     */
    private void showBackgroundPanel() {
        bgColorWrap.setVisibility(View.VISIBLE);
        groupScrollView.refresh();
        hideStepButtons();
    }

    /**
     * Hides the banner whenever it shouldn't show or has no loaded ad; returns early if it is
     * already visible, so the slide-in runs only on the change from hidden to visible. Called
     * after each layout pass and on the ad's first show.
     */
    private void updateBanner(){
        DebugLog2.logMessage("showBanner");

        if (!showBanner || !bannerAdView.hasLoaded()) {
            bannerAdView.setVisibility(View.GONE);
            return;
        }

        if(bannerAdView.getVisibility() == View.VISIBLE) {
            return;
        }
        bannerAdView.setVisibility(View.VISIBLE);

        if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
            ViewAnimUtils.slideHorizontal(bannerAdView, 0);
        }
    }
    /**
     * Shows the blurred copy as the background and clears every picker highlight, colour index 0
     * being the unselected state; selectedPattern null is what marks blur elsewhere.
     */
    private void applyBlurBackground() {
        this.bgImageView.setImageBitmap(blurredBitmap);
        this.colorScrollView.setColorSelected(0);
        this.bgScrollView.clearSelection();
        selectedPattern = null;

        try {
            Analytics.logEvent("Edit_Fit_Layout_Bg_Color", "bgColor", "Blur");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts the editor for a photo with no preset tool, with the album-save flag on and the
     * temp-save flag off. A failure is printed and nothing is shown.
     */
    public static void startEditor(Activity activity, @Nullable String photoUri){
        try{
            BaseImageFragment frag = new MultiEditFragment();
            frag.setPhotoUri(photoUri);
            frag.setSaveToAlbum(true);
            frag.setSaveToTemp(false);
            FragmentNavigator.show(activity, frag);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Order matters: sizes and the layout-mode flag are read before initViews sizes the image
     * container, the step buttons are looked up (and get listeners) before refreshStepButtons
     * enables them, and the image load starts last because its callback uses all these views. The
     * ad prefetch runs only when ads are enabled.
     */
    @Override
    protected void setupViews(ViewGroup view) {
        super.setupViews(view);
        initSizes();
        initViews();
        getPrevStepButton();
        getNextStepButton();
        buildActionButtons();
        refreshStepButtons();
        loadInitialImage(getPhotoUri());
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            NativeAdManager adManager = NativeAdManager.getInstance("savewall", "");
            adManager.fetchAd();
        }
    }

    /**
     * Cancel path: hides the panel and reverts the preview to pendingPattern, the last confirmed
     * background; a null pending value means blur. When the preview already is the confirmed one
     * nothing is redrawn. Otherwise the picker highlights are rebuilt: a colour entry or a
     * pattern, whose group is highlighted too.
     */
    private void applySelectedPattern() {

        this.bgColorWrap.setVisibility(View.INVISIBLE);
        showStepButtons();

        if (pendingPattern == null) {
            this.bgImageView.setImageBitmap(blurredBitmap);
            selectedPattern = null;
            return;
        }

        if (pendingPattern == selectedPattern) {
            return;
        }
        bgScrollView.clearSelection();


        // An opaque ARGB int has its top bit set and is negative in Java (Color.WHITE is -1), so a
        // value below 0 marks a solid-colour entry and 0 means no colour.
        if (pendingPattern.getBgColor() < 0) {
            clearBgSelection();
            colorScrollView.setColorSelected(pendingPattern.getBgColor());

        } else {
            colorScrollView.setColorSelected(0);
            bgScrollView.setSelectedId(pendingPattern != null ? pendingPattern.resId : 0);
        }

        BaseResInfo group = BackgroundGridsManager.getInstance().findGroupByItemName(pendingPattern.getName());
        if (group != null) {
            groupScrollView.setSelectedId(group.resId);
        }
        setBackgroundFromPattern(pendingPattern);

        selectedPattern = pendingPattern;
    }

    /**
     * The layout id must be set before the base class inflates the view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setLayoutId(getLayoutId());

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Like startEditor, but records a tool to open automatically; the fields are set before the
     * fragment is shown so scheduleEditAction finds them once the image has loaded.
     */
    public static void startEditorWithFunction(Activity activity, @Nullable String photoUri,
                                               int function, int resId, int listId){

        try{
            MultiEditFragment frag = new MultiEditFragment();
            frag.setPhotoUri(photoUri);
            frag.setSaveToAlbum(true);
            frag.setSaveToTemp(false);

            frag.functionType = function;
            frag.resId = resId;
            frag.listId = listId;

            FragmentNavigator.show(activity, frag);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public static int getLayoutId() {
        return R.layout.photo_activity_edit_multiple_fragment;
    }

    /**
     * Complete path: confirms the preview as pendingPattern and persists it. A colour is saved
     * with an empty name, a pattern with colour 0 and its name, and blur with colour 0 and the
     * name "blur"; restoreBackground reads them back with the colour checked first.
     */
    private void applyPendingPattern() {

        bgColorWrap.setVisibility(View.INVISIBLE);
        pendingPattern = selectedPattern;

        if (pendingPattern != null) {
            if (pendingPattern.getBgColor() < 0) {
                BackgroundSettings.setBackgroundColor(pendingPattern.getBgColor());
                BackgroundSettings.setBackgroundName("");
            } else {
                BackgroundSettings.setBackgroundColor(0);
                BackgroundSettings.setBackgroundName(pendingPattern.getName());
            }
        }else {
            BackgroundSettings.setBackgroundColor(0);
            BackgroundSettings.setBackgroundName("blur");
        }

        showStepButtons();
    }

    /**
     * Location of the last tapped background group; the reveal and hide animations of the pattern
     * list centre on it.
     */
    private int[] lastLocation = {0, 0};

    /**
     * Circularly reveals the pattern list around a point 25dp right of and below loc, growing to
     * the container's diagonal over 200ms. Below Lollipop the container simply appears. The
     * container is made visible before anything can throw, so a printed exception still leaves it
     * shown.
     */
    private void revealBgPanel(int[] loc) {

        DebugLog2.logMessage("measureWidth = " +  bgScrollView.getMeasuredWidth());

        try {
            subBgContainer.setVisibility(View.VISIBLE);

            int centerX = loc[0] + DensityUtil.dp2px(25);
            int centerY = loc[1] + DensityUtil.dp2px(25);

            int revealRadius = (int) Math.hypot((double) subBgContainer.getMeasuredWidth(), (double) subBgContainer.getHeight());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Animator animatorActive = ViewAnimationUtils.createCircularReveal(subBgContainer, centerX, centerY, 0, revealRadius);
                animatorActive.setDuration(200);
                animatorActive.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    private void openCropper() {
        CropFragment frag = CropFragment.newInstance(this);
        openEditFragment(frag);
    }

    /**
     * A second call while the panel is visible changes nothing.
     */
    private void showLoading() {
        if(loadingContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A non-zero resId/listId left by startEditorWithFunction preselects a sticker and a sticker
     * list; both are zero once the deferred action has run.
     */
    private void openStickers() {

        CustomStickerPhotoFragment f = CustomStickerPhotoFragment.newInstance();

        f.setDelegate(this);
        if(resId > 0) {
            f.setPendingRid(resId);
        }
        if(listId > 0) {
            f.setPendingListId(listId);
        }

        openEditFragment(f);
    }

    /**
     * Uses the fields directly, so it relies on setupViews having called getPrevStepButton and
     * getNextStepButton first.
     */
    private void showStepButtons() {
        prevStepButton.setVisibility(View.VISIBLE);
        nextStepButton.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the persisted background in this order: a negative saved colour wins; otherwise the
     * saved name is looked up as a pattern and its group highlighted; otherwise the blurred copy
     * is shown if it exists. It runs twice after a load, at once and again from onBlurReady, so
     * the blur fallback appears when the blur is ready. The colour and pattern cases set both
     * pendingPattern and selectedPattern so cancel returns to them.
     */
    private void restoreBackground() {

        try {

            final int defaultColor = BackgroundSettings.getBackgroundColor();
            if (defaultColor < 0) {
                bgImageView.setBackgroundColor(defaultColor);
                colorScrollView.setColorSelected(defaultColor);
                bgScrollView.clearSelection();
                PatternInfo info = new PatternInfo();
                info.setBgColor(defaultColor);
                pendingPattern = info;
                selectedPattern = pendingPattern;
                return;
            }

            String defaultBgName = BackgroundSettings.getBackgroundName();
            PatternInfo info = BackgroundGridsManager.getInstance().findBgInfoByName(defaultBgName);

            if (info != null) {

                setBackgroundFromPattern(info);
                colorScrollView.setColorSelected(0);

                BaseResInfo info2 = BackgroundGridsManager.getInstance().findGroupByItemName(defaultBgName);
                if (info2 != null) {
                    groupScrollView.setSelectedId(info2.resId);
                }

                pendingPattern = info;
                selectedPattern = pendingPattern;
            } else {
                DebugLog2.logMessage("DefaultBackground = blur");
                if (blurredBitmap != null) {
                    bgImageView.setImageBitmap(blurredBitmap);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unregisters the billing listener added in initViews.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingHelper.getInstance().removeListener(this);
    }

    /**
     * Back asks for confirmation instead of leaving directly; onExitDialogClick does the closing.
     */
    @Override
    protected boolean onBackPressed() {
        confirmExit();
        return false;
    }

    /**
     * The first frame is the full screen width by the screen height less 122dp;
     * updateAspectRatioLayout replaces these with the fitted size once an image is loaded.
     */
    private void initSizes() {
        this.viewWidth = DensityUtil.getScreenWidth();
        this.viewHeight = DensityUtil.getScreenHeight() - DensityUtil.dp2px(66 + 56);
        this.isEditLayoutMode = BackgroundSettings.isEditLayoutMode();
        updateAspectRatio();
    }

    /**
     * Euclidean distance between the first two pointers; any other pointer count returns 1.
     */
    private float getPinchDistance(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } else {
            return 1;
        }
    }

    /**
     * Pans both image views by the same offset so the edited overlay stays aligned with the
     * original beneath it. The margins shift the views from their centred position;
     * updateAspectRatioLayout sets them back to 0.
     */
    private void moveImage(int dx, int dy) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
        lp.leftMargin += dx;
        lp.topMargin += dy;
        contentImageView.requestLayout();
        lp = (FrameLayout.LayoutParams) overlayImageView.getLayoutParams();
        lp.leftMargin += dx;
        lp.topMargin += dy;

        overlayImageView.requestLayout();
    }


    private void openDrip()
    {
        CustomDripFragment frag = CustomDripFragment.newInstance();
        frag.setResultListener(this);
        openEditFragment(frag);
    }


    private void openFocusBlur() {
        CustomFocusBlurFragment frag = CustomFocusBlurFragment.newInstance();
        frag.setListener(this);
        openEditFragment(frag);
    }

    /**
     * Pinch and drag state for edit-layout mode: touchMode 0 is idle, 1 is a one-finger drag, 2 is
     * a pinch. baseScale is the zoom kept at the last pointer-up and currentScale the live value;
     * relayout puts both back to 1.
     */
    private Point touchPoint = new Point(0, 0);

    private float currentScale = 1.0f;
    private float baseScale = 1.0f;
    private float initialSpan = 1.0f;

    private int touchMode = 0;
    /**
     * Example: a 4000x3000 bitmap gives originalAspect 1.333; displayAspect is also 1.333, or 1 in
     * edit-layout mode. With no bitmap both are 1.
     */
    private void  updateAspectRatio() {
        if(currentBitmap != null){
            originalAspect = currentBitmap.getWidth() * 1.0f / currentBitmap.getHeight();
            if(!isEditLayoutMode) {
                displayAspect = originalAspect;
            }else {
                displayAspect = 1;
            }

        }else {
            originalAspect = 1.0f;
            displayAspect = 1;
        }

    }



    private void openMosaic() {
        CustomMosaicFragment frag = CustomMosaicFragment.newInstance();

        frag.setDelegate(this);
        openEditFragment(frag);
    }

    private void openNeon() {

        CustomSpriteFragment frag = CustomSpriteFragment.newInstance();
        frag.setResultListener(this);
        openEditFragment(frag);
    }

    /**
     * Opens the sub-editor for a tool type. TypeLayout has no branch because onActionClicked
     * toggles it in place, and any type without a branch does nothing.
     */
    protected void dispatchEditAction(EditToolType actionId) {
        if (actionId == EditToolType.TypeFilter) {
            this.openFilter();
        }else if (actionId == EditToolType.TypeSticker) {
            this.openStickers();
        }else if (actionId == EditToolType.TypeAdjust) {
            this.openAdjust();
        }else if (actionId == EditToolType.TypeCuter) {
            this.openCropper();
        }else if (actionId == EditToolType.TypeText) {
            this.openText();
        }else if (actionId == EditToolType.TypeMosaic) {
            this.openMosaic();
        }else if (actionId == EditToolType.TypeSmudge) {
            this.openSmudge();
        }else if (actionId == EditToolType.TypeFocusBlur) {
            this.openFocusBlur();
        }else if (actionId == EditToolType.TypeNeon) {
            this.openNeon();
        }else if (actionId == EditToolType.TypeDrip) {
            this.openDrip();
        }

    }

    private void openSmudge() {
        CustomSmudgeFragment frag =  CustomSmudgeFragment.newInstance();

        frag.setDelegate(this);
        openEditFragment(frag);
    }

    /**
     * Moves the newest redo entry back on top of the undo stack and shows it; showFile decodes the
     * file on a worker thread.
     */
    protected void redo() {
        if (redoStack.size() == 0) {
            return;
        }

        File redoFile = redoStack.remove(redoStack.size() - 1);
        undoStack.add(redoFile);
        File fileToLoad = getCurrentFile();
        refreshStepButtons();

        showFile(fileToLoad);
    }

    /**
     * The state below the top becomes current. Example: undo [orig, A, B], redo [] becomes undo
     * [orig, A], redo [B], and A is loaded.
     */
    protected void undo() {
        // we cannot undo the original
        if (undoStack.size() < 2) {
            return;
        }

        File undoFile = undoStack.remove(undoStack.size() - 1);
        redoStack.add(undoFile);
        File fileToLoad = getCurrentFile();
        refreshStepButtons();

        showFile(fileToLoad);
    }

    /**
     * A preset resId is passed as the font id for the text tool.
     */
    private void openText() {
        TextStickerFragment frag = TextStickerFragment.newInstance();

        frag.setCallback(this);
        if(resId > 0) {
            frag.setFontId(resId);
        }
        openEditFragment(frag);
    }

    /**
     * A preset resId selects the filter group.
     */
    private void openFilter() {
        CustomFilterPhotoFragment frag =  CustomFilterPhotoFragment.newInstance();
        frag.setDelegate(this);
        if(resId > 0) {
            frag.setPendingGroupId(resId);
        }
        openEditFragment(frag);
    }

    /**
     * 关闭背景板
     */
    private void hideBgPanel(int[] loc) {

        // Reverse of revealBgPanel: shrinks from the container's diagonal to 0 around the same
        // point and hides the container only when the animation ends, so it stays visible while
        // shrinking. A null location falls back to (0, 0).
        if (loc == null) {
            loc = new int[]{0, 0};
        }

        int centerX = loc[0] + DensityUtil.dp2px(25);
        int centerY = loc[1] + DensityUtil.dp2px(25);

        int finalRadius = (int) Math.hypot((double) subBgContainer.getMeasuredWidth(), (double) subBgContainer.getHeight());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator anim = ViewAnimationUtils.createCircularReveal(subBgContainer, centerX, centerY, finalRadius, 0);
            anim.setDuration(200);
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // INVISIBLE keeps the container measured, and the next reveal takes its radius
                    // from that measured size.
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

        }else {
            subBgContainer.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * INVISIBLE rather than GONE keeps the step bar's layout unchanged while the panel is open.
     */
    private void hideStepButtons(){

        prevStepButton.setVisibility(View.INVISIBLE);
        nextStepButton.setVisibility(View.INVISIBLE);
    }

    /**
     * The callback logs ad events and, on first show, calls updateBanner, which still shows the ad
     * only if the last layout left room for it. With ads disabled the banner view is hidden from
     * the start.
     */
    private void initBannerAd() {
        bannerAdView = findView(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {

                @Override
                public void onClickedAd(){
                    Analytics.logEvent("BannerADClicked", "in", "Edit");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow", "in", "Edit");
                    updateBanner();
                }
            });
        }else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Finds and wires the fixed views. The background button is shown only in edit-layout mode,
     * and toggleEditLayout flips it later; setupImageViews needs viewWidth/viewHeight from
     * initSizes.
     */
    private void initViews() {
        this.backButton = findView(R.id.btn_back);
        this.cancelButton = findView(R.id.lsq_cancelButton);
        this.completeButton = findView(R.id.lsq_completeButton);
        this.doneButton = findView(R.id.lsq_doneButton);
        this.bgButtonLayout = findView(R.id.btn_backgound);
        this.bgBackLayout = findView(R.id.btn_bg_back);

        this.backButton.setOnClickListener(clickListener);
        this.doneButton.setOnClickListener(clickListener);
        this.cancelButton.setOnClickListener(clickListener);
        this.completeButton.setOnClickListener(clickListener);
        this.bgButtonLayout.setOnClickListener(clickListener);
        this.bgBackLayout.setOnClickListener(clickListener);

        imageContainer = findView(R.id.image_container);

        bgColorWrap = findView(R.id.ly_bg_color_wrapview);
        bgImageView = findView(R.id.iv_bg_view);
        colorScrollView = findView(R.id.color_select_view);
        bgScrollView = findView(R.id.bg_page_view);
        groupScrollView = findView(R.id.bg_group_view);
        subBgContainer = findView(R.id.sub_bg_view_container);
        loadingContainer = findView(R.id.ly_loading_container);
        this.blurButton = findView(R.id.btn_blur);
        this.blurButton.setOnClickListener(clickListener);

        colorScrollView.setListener(this);

        if(isEditLayoutMode){
            bgButtonLayout.setVisibility(View.VISIBLE);
        }else {
            bgButtonLayout.setVisibility(View.INVISIBLE);
        }

        setupImageViews();

        setupPatternGroups();

        initBannerAd();

        BillingHelper.getInstance().addListener(this);
    }

    /**
     * Runs as the task posted after the blur finishes, so restoreBackground can fall back to the
     * blur that is now ready.
     */
    private void onBlurReady() {
        restoreBackground();
    }

    /**
     * Runs on a worker thread. The blur is computed on a half-size copy, and if that runs out of
     * memory it retries at quarter size. The result is stored before onBlurReady is posted, so the
     * posted restore sees it; with no source loaded nothing happens.
     */
    private void createBlurredBitmap(){
        if (sourceBitmap != null) {

            try {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / 2, sourceBitmap.getHeight() / 2, true);
                blurredBitmap = StackBlur.stackBlur(scaledBitmap, blurRadius);
            }catch (OutOfMemoryError e){
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, sourceBitmap.getWidth() / 4, sourceBitmap.getHeight() / 4, true);
                blurredBitmap = StackBlur.stackBlur(scaledBitmap, blurRadius);
            }
            postTask(()-> onBlurReady());
        }
    }

    private void processBitmapAsync() {
        new Thread(()-> createBlurredBitmap()).start();
    }

    /**
     * Builds the group list with the mosaic entry at index 0, which onGroupSelected treats as the
     * blur background, followed by the manager's display groups. The pattern list starts with the
     * items of the index-0 group.
     */
    private void setupPatternGroups() {

        List<PatternInfo> defaultBgInfos = new ArrayList<>();
        List<PatternGroupInfo> infos = new ArrayList<>();

        infos.add(0, PatternGroupInfo.mosaicInfo());

        List<PatternGroupInfo>  list2 = BackgroundGridsManager.getInstance().getDisplayGroups();
        infos.addAll(list2);

        groupScrollView.setData(infos);

        List<PatternInfo> bgInfos;
        if(infos.size()>0){
            bgInfos = infos.get(0).getBgInfos();
        }else {
            bgInfos=defaultBgInfos;
        }
        bgScrollView.setData(bgInfos);


        bgScrollView.setItemClickListener(this);
        groupScrollView.setItemClickListener(this);


    }

    /**
     * 加载原始文件
     */
    private void loadImageFile(File file) {
        // Runs on the thread started by loadFileAsync; the decoded bitmap reaches the views
        // through setImageBitmapAsync.
        Bitmap originalBitmap = BitmapUtils.decodeBitmapFile(file.getAbsolutePath());
        setImageBitmapAsync(originalBitmap);
    }

    /**
     * Called through postTask from onImageResult with the exported file.
     */
    private void shareResultImage(AdjustResult adjustResult) {
        PhotoShareActivity.start(getActivity(), Uri.fromFile(adjustResult.file));
    }

    /**
     * Loads one bitmap from the URI, capped at the default image size, and shows the loading panel
     * until onPhotosSelected or onSelectCancelled hides it. A parse or start failure hides it
     * again at once.
     */
    private void loadInitialImage(String photoUri) {

        try {
            Uri sourceUri = Uri.parse(photoUri);

            showLoading();

            ArrayList<Uri> list = new ArrayList<>();
            list.add(sourceUri);
            photoSelector = new PhotoLoadTask();
            photoSelector.setListener(this);
            photoSelector.setUris(list);
            photoSelector.setMaxCount(1);
            photoSelector.setMaxSize(ImageSizeUtils.getDefaultImageSize());
            photoSelector.execute(list);

        }catch (Exception e){
            e.printStackTrace();
            hideLoading();
        }

    }

    /**
     * Disabled buttons are drawn at half opacity; a null view is ignored.
     */
    private void setViewEnabled(View btn, boolean enabled) {
        if (btn != null) {
            btn.setEnabled(enabled);
            btn.setAlpha(enabled ? 1.0f : 0.5f);
        }
    }


    /**
     * Closes for any button other than the positive one, so the positive choice keeps the editor
     * open.
     */
    private void onExitDialogClick(DialogInterface dialog, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) {
            close();
        }
    }

    private void hideLoading() {

        loadingContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on a worker thread from the done button. In edit-layout mode the composed square image
     * is saved as a new temp file and exported instead; otherwise the top history file is used as
     * it is. loadFromFile decodes it and hands it to handleResult.
     */
    private void exportCurrentFile() {

        File file = getCurrentFile();

        if (file != null && file.exists() && file.isFile()) {

            if(isEditLayoutMode){
                Bitmap bitmap = renderExportBitmap();
                file = PhotoFileUtils.saveTempBitmap(bitmap);
            }
            loadFromFile(file);
        }
    }

    /**
     * Runs the action recorded by startEditorWithFunction 300ms after the image is ready, then
     * zeroes functionType, resId and listId so it happens only once. Any exception is printed.
     */
    private void scheduleEditAction() {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (functionType > 0) {
                        if (functionType == EditActionIds.ACTION_STICKER) {
                            dispatchEditAction(EditToolType.TypeSticker);
                        } else if (functionType == EditActionIds.ACTION_FILTER) {
                            dispatchEditAction(EditToolType.TypeFilter);
                        } else if (functionType == EditActionIds.ACTION_LAYOUT) {

                            LinearLayout container = getActionsWrap();
                            if (container != null) {
                                View v = container.findViewWithTag(EditToolType.TypeLayout);
                                // Forcing the flag false makes toggleEditLayout switch layout mode
                                // on, whatever the saved mode was; then the background panel opens
                                // on group listId with its first pattern applied and selected.
                                isEditLayoutMode = false;
                                toggleEditLayout(v);
                                showBackgroundPanel();
                                groupScrollView.setSelectedId(listId);
                                PatternGroupInfo groupInfo = BackgroundGridsManager.getInstance().findGroupById(listId);
                                if (groupInfo != null) {
                                    applyPatternGroup(groupInfo);
                                    bgScrollView.setSelectedIndex(0);
                                    selectedPattern = groupInfo.getBgInfos().get(0);
                                    setBackgroundFromPattern(selectedPattern);
                                }
                            }

                        } else if (functionType == EditActionIds.ACTION_TEXT) {
                            dispatchEditAction(EditToolType.TypeText);
                        } else if (functionType == EditActionIds.ACTION_DRIP) {
                            dispatchEditAction(EditToolType.TypeDrip);
                        }
                        functionType = 0;
                        resId = 0;
                        listId = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 300);
    }

    /**
     * The content view is added first and the overlay second, so the overlay, which shows the
     * edited bitmap, draws on top. Touches are taken on the container, so a drag or pinch works
     * anywhere in the frame.
     */
    private void setupImageViews() {

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        lp.width = viewWidth;
        lp.height = viewHeight;
        lp.gravity = Gravity.CENTER;
        imageContainer.requestLayout();

        contentImageView = new ImageView(getContext());
        imageContainer.addView(contentImageView);
        imageContainer.setOnTouchListener(imageTouchListener);


        overlayImageView = new ImageView(getContext());
        imageContainer.addView(overlayImageView);
    }

    /**
     * Consumes touches only in edit-layout mode; otherwise it returns false and leaves the event
     * unhandled. A drag moves by the change since the last event; a pinch scales by the span ratio
     * against the span at the second pointer-down. Example: baseScale 1, start span 200px and span
     * 300px give currentScale 1.5; after the pointer-up baseScale is 1.5 and the next pinch
     * continues from it.
     */
    private View.OnTouchListener imageTouchListener = new View.OnTouchListener() {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!isEditLayoutMode) {
                return false;
            } else {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touchPoint.set((int) event.getX(), (int) event.getY());
                        touchMode = 1;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        initialSpan = getPinchDistance(event);
                        touchMode = 2;
                        break;
                    case MotionEvent.ACTION_UP:
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        baseScale = currentScale;
                        touchMode = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:

                        if(touchMode == 1){

                            moveImage(((int) event.getX()) - touchPoint.x, ((int) event.getY()) - touchPoint.y);
                            // The anchor is reset on each move so moveImage gets per-event deltas
                            // rather than the total since the down event.
                            touchPoint.set((int) event.getX(), (int) event.getY());

                        } else if (touchMode == 2 && event.getPointerCount() == 2) {

                            float span = getPinchDistance(event);
                            currentScale = baseScale * span / initialSpan;

                            scaleImage(currentScale);
                        }
                        break;

                }
                return true;
            }
        }
    };

    /**
     * Resizes both views to the unzoomed size times scale, e.g. 1020x765 at 1.5 becomes 1530x1147;
     * their gravity and pan margins are left as they are.
     */
    private void scaleImage(float scale){
        DebugLog2.logMessage("scaleImageView.scale = " + scale);

        int w = (int) (scaledWidth * scale);
        int h = (int)(scaledHeight * scale);


        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        contentImageView.requestLayout();


        lp = (FrameLayout.LayoutParams) overlayImageView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        overlayImageView.requestLayout();
    }

    private void shareCroppedImage(AdjustResult adjustResult) {
        PhotoShareActivity.start(getActivity(), Uri.fromFile(adjustResult.file));
    }

    /**
     * Runs after the first bitmap arrives: contentImageView keeps the original while
     * setImageBitmapAsync shows currentBitmap on the overlay. The layout is fitted now, the blur
     * starts on a worker thread, the saved background is applied, and any preset action is
     * scheduled.
     */
    private void onCropFinished() {
        DebugLog2.logMessage("finishCropImage");

        contentImageView.setImageBitmap(sourceBitmap);

        updateAspectRatio();
        updateAspectRatioLayout();
        setImageBitmapAsync(currentBitmap);
        processBitmapAsync();

        this.restoreBackground();

        scheduleEditAction();
    }

    /**
     * Ignores views that aren't TextButtons. Turning the mode on makes the frame square and shows
     * the background button; turning it off restores the image's own aspect. The new mode is
     * persisted, and the relayout resets pan and zoom.
     */
    private void toggleEditLayout(View v) {

        if(!(v instanceof TextButton)){
            return;
        }

        TextButton button = (TextButton)v;
        if(isEditLayoutMode) {
            displayAspect = originalAspect;
            isEditLayoutMode = false;
            button.setTopDrawable(this.getResources().getDrawable(R.mipmap.btn_relayout));
            button.setText(getText(R.string.lsq_edit_layout_title));

            bgButtonLayout.setVisibility(View.INVISIBLE);
        }else {
            displayAspect = 1;
            isEditLayoutMode = true;
            button.setTopDrawable(this.getResources().getDrawable(R.mipmap.btn_relayout_or));
            button.setText(getText(R.string.lsq_edit_layout_title_or));

            bgButtonLayout.setVisibility(View.VISIBLE);
        }
        BackgroundSettings.setEditLayoutMode(isEditLayoutMode);

        updateAspectRatioLayout();
    }

    /**
     * Fits a frame of displayAspect into the screen width and the screen height less 166dp, each
     * less 10dp on both sides, then fits the image of originalAspect inside that frame. Example at
     * density 3 on a 1080x2340 screen: the box is 1020x1782 (aspect 0.572); a 4:3 image in square
     * mode gets a 1020x1020 frame and a 1020x765 image, in normal mode a 1020x765 frame filled by
     * the image.
     */
    private void updateAspectRatioLayout() {
        // An aspect below 0.1 is not laid out, so the previous sizes stay.
        if(displayAspect < 0.1){
            return;
        }

        final int bannerHeight = DensityUtil.dp2px(60);

        final int spacing = DensityUtil.dp2px(10);
        int containerWidth = DensityUtil.getScreenWidth();
        int containerHeight = (DensityUtil.getScreenHeight() - DensityUtil.dp2px(104+60+2))  ;
        int availableWidth = containerWidth - spacing * 2;
        int availableHeight = containerHeight - spacing * 2;

        // A frame wider than the box is limited by width, otherwise by height.
        if (displayAspect > availableWidth * 1.0f / availableHeight) {
            viewWidth = availableWidth;
            viewHeight = (int) (availableWidth / displayAspect);
        } else {
            viewHeight = availableHeight;
            viewWidth = (int) (availableHeight * displayAspect);
        }

        // The banner is allowed only when at least 60dp of height remains beside the frame; the
        // frame then moves down by half the banner height.
        showBanner = AdConfigHelper.getInstance().isAdEnabled() && (availableHeight - viewHeight >= bannerHeight);

        // originalAspect differs from displayAspect only in square mode: a landscape image spans
        // the frame width, a portrait one the frame height, with the other side rounded up.
        if (originalAspect > displayAspect) {
            scaledWidth=viewWidth;
            scaledHeight = (int) Math.ceil(scaledWidth / originalAspect);
        } else if (originalAspect == displayAspect) {
            scaledWidth=viewWidth;
            scaledHeight=viewHeight;
        } else {
            scaledHeight=viewHeight;
            scaledWidth = (int) Math.ceil(scaledHeight * originalAspect);
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();
        lp.width = viewWidth;
        lp.height = viewHeight;
        lp.topMargin = showBanner ? bannerHeight/2: 0;
        lp.gravity = Gravity.CENTER;
        imageContainer.requestLayout();

        lp = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = scaledWidth;
        lp.height = scaledHeight;
        lp.gravity = Gravity.CENTER;
        contentImageView.requestLayout();

        lp = (FrameLayout.LayoutParams) overlayImageView.getLayoutParams();
        lp.leftMargin = 0;
        lp.topMargin = 0;
        lp.width = scaledWidth;
        lp.height = scaledHeight;
        lp.gravity = Gravity.CENTER;
        overlayImageView.requestLayout();
        // A new base size means earlier zoom factors no longer apply.
        baseScale = 1.0f;
        currentScale = 1.0f;

        updateBanner();
    }

    /**
     * Ignores null. The layout is recomputed only when the pixel size changes, e.g. after a crop,
     * so results of the same size keep the current pan and zoom. Reached through
     * setImageBitmapAsync's posted task.
     */
    private void setCurrentBitmap(Bitmap bitmap) {

        if (bitmap != null) {
            int oldWidth = currentBitmap == null ? 0 : currentBitmap.getWidth();
            int oldHeight = currentBitmap == null ? 0 : currentBitmap.getHeight();
            currentBitmap = bitmap;
            updateAspectRatio();

            if (oldWidth != bitmap.getWidth() || oldHeight != bitmap.getHeight()) {
                updateAspectRatioLayout();
            }

            if (overlayImageView != null) {
                overlayImageView.setImageBitmap(bitmap);
            }
        }


    }

    /**
     * Composes the edit-layout export: a square of side max(w, h) of currentBitmap, the background
     * view drawn scaled by side / max(scaledWidth, scaledHeight), and the bitmap centred, then
     * offset by the on-screen zoom and pan mapped to bitmap pixels. Returns null if an exception
     * occurs before the square is created.
     */
    private Bitmap renderExportBitmap(){

        Bitmap resultBitmap = null;
        try {

            int w = currentBitmap.getWidth();
            int h = currentBitmap.getHeight();

            int size = Math.max(w, h);
            resultBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(resultBitmap);
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setAntiAlias(true);

            try {
                resultCanvas.save();

                // Screen-to-export factor. Example: a 4000x3000 bitmap in a 1020x1020 frame gives
                // side 4000 and factor 4000/1020, about 3.92.
                float  scaleRadio = size * 1.0f / Math.max(scaledWidth, scaledHeight);
                resultCanvas.scale(scaleRadio, scaleRadio);
                bgImageView.draw(resultCanvas);

                resultCanvas.restore();
            }catch (Exception e){
                e.printStackTrace();
            }

            Matrix matrix = new Matrix();

            float scale = 1;
            float tx = 0;
            float ty = 0;
            if(isEditLayoutMode){

                float  scaleRadio = size * 1.0f / Math.max(scaledWidth, scaledHeight);

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentImageView.getLayoutParams();
                // The zoom is read back from the content view's width, which is scaledWidth times
                // currentScale; the pan margins are multiplied by the same factor, so a 51px drag
                // becomes 200px.
                scale = lp.width *1.0f / scaledWidth;
                tx = lp.leftMargin * scaleRadio;
                ty = lp.topMargin * scaleRadio;
                matrix.postScale(scale, scale);
            }


            // Centres the scaled bitmap, then adds the pan. Example with no zoom or pan: (0, (4000
            // - 3000) / 2) = (0, 500).
            if(w > h){
                matrix.postTranslate((size - w * scale) / 2 + tx, (size -  h * scale) / 2 + ty);
            }else {
                matrix.postTranslate((size - w * scale) / 2 + tx, (size -  h * scale) / 2 + ty);
            }

            resultCanvas.drawBitmap(currentBitmap, matrix, paint);

        }catch (Exception e){
            e.printStackTrace();
        }

        return resultBitmap;
    }

    /**
     * Used from worker threads such as loadImageFile; the view update itself runs through
     * postTask.
     */
    public void setImageBitmapAsync(final Bitmap bitmap){
        postTask(()-> setCurrentBitmap(bitmap));
    }

    /**
     * Previews a pattern tapped in the list: the colour highlight is cleared and the last clicked
     * group is marked selected. Confirming is left to the complete button.
     */
    @Override
    public void onItemClick(final PatternInfo patternInfo) {
        colorScrollView.setColorSelected(0);

        selectedPattern = patternInfo;
        setBackgroundFromPattern(patternInfo);

        groupScrollView.setPositionSelected(groupScrollView.getClickIndex());

    }

    /**
     * Only a successful remove_ad purchase acts: it posts an app event, stores VIP type 1, hides
     * the banner and refreshes the group list.
     */
    @Override
    public void onPurchaseResult(boolean suc, String sku, String errorMessage) {

        if(suc) {
            if ("remove_ad".equalsIgnoreCase(sku)) {
                RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                PreferenceHelper.setVipType(getContext(), 1);
                bannerAdView.setVisibility(View.GONE);
                groupScrollView.refresh();

            }
        }
    }


    /**
     * Returns the live list rather than a copy, so callers change the history directly.
     */
    protected List<File> getRedoStack()
    {
        return redoStack;
    }

    protected List<File> getUndoStack()
    {
        return undoStack;
    }


    /**
     * The mosaic group, first in the list, stands for blur and applies it at once; any other group
     * opens its pattern list from the tapped location.
     */
    @Override
    public void onGroupSelected(PatternGroupInfo groupInfo, int[] loc) {

        if (groupInfo.isMosaic()) {
            selectedPattern = null;
            applyBlurBackground();
            return;
        }
        lastLocation = loc;

        applyPatternGroup(groupInfo);

    }

    /**
     * Loads the group's patterns, passes the previewed pattern's id (0 when none) for
     * highlighting, and reveals the list from the last tapped location.
     */
    private void applyPatternGroup(PatternGroupInfo groupInfo) {

        if (groupInfo == null) {
            return;
        }

        bgScrollView.setData(groupInfo.getBgInfos());
        bgScrollView.setSelectedId(selectedPattern==null? 0 :selectedPattern.resId);
        revealBgPanel(lastLocation);
    }

    /**
     * Hands the export result to the share screen on the posted task queue.
     */
    @Override
    protected void onImageResult(AdjustResult adjustResult)
    {
       postTask(()-> shareResultImage(adjustResult));
    }

    /**
     * Replaces the contents in place; the fields are final, so other references to the lists stay
     * attached to the history.
     */
    protected void setUndoStack(List<File> list)
    {
        undoStack.clear();
        undoStack.addAll(list);
    }

    protected void setRedoStack(List<File> list)
    {
        redoStack.clear();
        redoStack.addAll(list);
    }

    /**
     * Closes the finished tool and pushes its output file; the caller updates the displayed bitmap
     * separately, as onFilterSelected does.
     */
    protected void applyFragmentResult(BaseImageFragment frag, AdjustResult adjustResult)
    {
        if (frag != null && adjustResult != null) {
            frag.close();
            addToHistory(adjustResult.file);
        }
    }

    /**
     * Also serves onActionClicked as the check that an image has been loaded.
     */
    @Override
    public Bitmap loadBitmap() {
        return currentBitmap;
    }

    /**
     * Ignores a missing or non-regular file. Trims older entries, starting at index 1, once the
     * size exceeds MAX_HISTORY_SIZE by more than one. Example: 12 entries give numToRemove 2,
     * removing indices 1 and 2 and deleting their files, which leaves 10 before the new file is
     * added; at 11 entries nothing is trimmed. Each accepted file discards and deletes the redo
     * branch.
     */
    public synchronized void addToHistory(File file)
    {
        if (file == null || !file.exists() || !file.isFile()) {
            return;
        }

        int numToRemove = undoStack.size() - MAX_HISTORY_SIZE;

        if (numToRemove > 1) {
            List<File> toRemove = new ArrayList<>();
            for (int i = 1; i <= numToRemove; i++) {  // keep the first one!
                toRemove.add(undoStack.get(i));
            }

            undoStack.removeAll(toRemove);
            deleteFiles(toRemove);
        }

        undoStack.add(file);
        deleteFiles(redoStack);
        refreshStepButtons();
    }

    /**
     * Deletes each file and then empties the passed list itself, which is how addToHistory and
     * clearHistory empty the stacks.
     */
    protected void deleteFiles(List<File> files)
    {
        if (files != null) {
            for (File file2 : files) {
                file2.delete();
            }
            files.clear();
        }
    }


    /**
     * Decodes on the calling thread; exportCurrentFile calls it from a worker thread.
     */
    protected void loadFromFile(File file)
    {
        AdjustResult adjustResult = new AdjustResult();
        adjustResult.bitmap = BitmapUtils.decodeBitmapFile(file.getAbsolutePath());
        adjustResult.file = file;
        handleResult(adjustResult);
    }


    /**
     * Loading ended without a bitmap, so only the loading panel is removed.
     */
    @Override
    public void onSelectCancelled(int requestCode) {
        hideLoading();
    }

    /**
     * Hands the temp result to the share screen on the posted task queue.
     */
    @Override
    protected void onTempResult(AdjustResult adjustResult) {
        postTask(()->shareCroppedImage(adjustResult));
    }

    /**
     * Takes the first bitmap as both original and current, and resets history to a single temp
     * file of it, the base that undo never pops. A null or empty list only hides the loading
     * panel.
     */
    @Override
    public void onPhotosSelected(ArrayList<Bitmap> bitmaps, int requestCode) {
        hideLoading();
        if(bitmaps != null && bitmaps.size() > 0){
            sourceBitmap = bitmaps.get(0);
            currentBitmap = sourceBitmap;
            undoStack.clear();
            File file = PhotoFileUtils.saveTempBitmap(sourceBitmap);
            undoStack.add(file);

            onCropFinished();

        }
    }

    @Override
    public void onProcessFailed(int requestCode) {

    }


    /**
     * Tools receive the current bitmap and the top history file; they report back through listener
     * methods such as onFilterSelected.
     */
    protected void openEditFragment(BaseImageFragment frag)
    {
        frag.setBitmap(loadBitmap());
        frag.setTempFile(getCurrentFile());
        FragmentNavigator.show(getActivity(), frag, TransitionType.fade, TransitionType.fade);
    }

    protected void showFile(File file)
    {
        loadFileAsync(file, true);
    }

    @Override
    protected void onRootReady(ViewGroup parent)
    {
        super.onRootReady(parent);
    }

    /**
     * Decodes on a new thread; currentStep is not read. A missing or non-regular file is ignored
     * and the view keeps its image.
     */
    protected void loadFileAsync(final File file, boolean currentStep)
    {
        if (file != null && file.exists() && file.isFile()) {
            new Thread( ()-> loadImageFile(file)).start();
        }
    }

    /**
     * With empty history it writes currentBitmap to a new temp file on each call without recording
     * it; otherwise it returns the top entry. Synchronized with addToHistory, which also reads and
     * changes undoStack.
     */
    public synchronized File getCurrentFile()
    {
        if (undoStack.size() == 0) {
            return PhotoFileUtils.saveTempBitmap(currentBitmap);
        }
        return undoStack.get(undoStack.size() - 1);
    }

    @Override
    public void onQueryResult(boolean suc, ArrayList<String> goods, String resultCode) {

    }

    @Override
    public void onSkuDetailsResult(boolean suc, List<SkuDetails> list, String resultCode) {

    }

    @Override
    public void onConsumeResult(boolean suc, String sku, String resultCode) {

    }

    @Override
    public void onInitResult(boolean suc, String resultCode) {

    }

    /**
     * A picked colour replaces any image and becomes the preview as a new PatternInfo carrying
     * only that colour, so applyPendingPattern persists it as a colour.
     */
    @Override
    public void onColorSelected(int color, int colorIndex) {

        try {
            Analytics.logEvent("Edit_Fit_Layout_Bg_Color", "bgColor", String.valueOf(colorIndex));
        }catch (Exception e){
            e.printStackTrace();
        }

        this.bgImageView.setImageBitmap(null);
        this.bgImageView.setBackgroundColor(color);

        clearBgSelection();
        selectedPattern = new PatternInfo();
        selectedPattern.bgColor = color;

    }

    /**
     * Clears the pattern and group highlights; position -1 selects no group.
     */
    public void clearBgSelection() {
        bgScrollView.clearSelection();
        groupScrollView.setPositionSelected(-1);
    }

    /**
     * Tool results arrive here: the file is recorded in history and the bitmap then shown.
     * adjustResult has to be non-null, since its bitmap is read after the guarded call.
     */
    @Override
    public void onFilterSelected(BaseImageFragment frag, AdjustResult adjustResult)
    {
        applyFragmentResult(frag, adjustResult);

        setImageBitmapAsync(adjustResult.bitmap);


    }

    /**
     * Three cases: no bitmap gives a solid bgColor; a tiled pattern becomes a repeating background
     * drawable with the image cleared; otherwise the image is shown over white. A failure is
     * printed and the background is left as far as it got.
     */
    private void setBackgroundFromPattern(PatternInfo patternInfo) {

        try {

            Bitmap bitmap = patternInfo.getImageBitmap();
            if (bitmap == null) {
                bgImageView.setImageBitmap(null);
                bgImageView.setBackgroundColor(patternInfo.getBgColor());
            } else {
                if (patternInfo.isTiledImage) {
                    bgImageView.setImageBitmap(null);
                    BitmapDrawable bd = new BitmapDrawable(getResources(), bitmap);
                    bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    bgImageView.setBackground(bd);
                } else {
                    bgImageView.setBackgroundColor(Color.WHITE);
                    bgImageView.setImageBitmap(bitmap);
                }
            }

            try {
                Analytics.logEvent("Edit_Fit_Layout_Bg_Color", "bgColor", String.valueOf(patternInfo.name));
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or unmapped type, which buildActionButtons skips. TypeLayout's label
     * and icon follow the current mode.
     */
    protected View createActionButton(EditToolType actionId) {
        if (actionId == null) {
            return null;
        }
        int iconId = 0, textId = 0;
        switch (actionId) {
            case TypeCuter:
                textId = R.string.lsq_edit_entry_cuter;
                iconId = R.mipmap.lsq_style_default_edit_icon_edit;
                break;
            case TypeFilter:
                textId = R.string.lsq_edit_entry_filter;
                iconId = R.mipmap.lsq_style_default_edit_icon_filter;
                break;
            case TypeSticker:
                textId = R.string.lsq_edit_entry_sticker;
                iconId = R.mipmap.lsq_style_default_edit_icon_sticker;
                break;
            case TypeLayout:
                if (this.isEditLayoutMode) {
                    textId = R.string.lsq_edit_layout_title_or;
                    iconId = R.mipmap.btn_relayout_or;
                } else {
                    textId = R.string.lsq_edit_layout_title;
                    iconId = R.mipmap.btn_relayout;
                }
                break;
            case TypeText:
                textId = R.string.lsq_edit_text_title;
                iconId = R.mipmap.lsq_style_default_edit_icon_text;
                break;
            case TypeAdjust:
                textId = R.string.lsq_filter_set_adjustment;
                iconId = R.mipmap.lsq_style_default_edit_icon_adjustment;
                break;
            case TypeSmudge:
                textId = R.string.lsq_edit_entry_smudge;
                iconId = R.mipmap.btn_smudge_pen;
                break;
            case TypeFocusBlur:
                textId = R.string.lsq_filter_set_aperture;
                iconId = R.mipmap.lsq_style_default_edit_icon_depthfield;
                break;
            case TypeSharpness:
                textId = R.string.lsq_filter_set_sharpness;
                iconId = R.mipmap.lsq_style_default_edit_icon_sharpness;
                break;
            case TypeVignette:
                textId = R.string.lsq_filter_set_vignette;
                iconId = R.mipmap.lsq_style_default_edit_icon_vignette;
                break;
            case TypeMosaic:
                textId = R.string.lsq_filter_set_mosaic;
                iconId = R.mipmap.btn_mosaic;
                break;
            case TypeNeon:
                textId = R.string.lsq_edit_entry_neon;
                iconId = R.mipmap.lsq_style_default_edit_icon_sprite;
                break;
            case TypeDrip:
                textId = R.string.lsq_edit_entry_drip;
                iconId = R.mipmap.lsq_style_default_edit_icon_drip;
                break;

            default:
                return null;
        }

        // Up to 5 tools share the screen width equally; with more, 5.6 widths fit the screen, so
        // the sixth button is cut off. Example: 1080px and 10 tools give floor(1080 / 5.6) =
        // 192px; 4 tools give 270px.
        float maxVCount = 5.6f;
        float w = DensityUtil.getScreenWidth();
        int actionCount = getEditActions().size();
        if (actionCount <= 5) {
            maxVCount = (float) actionCount;
        }

        int itemWidth = (int) Math.floor(w / maxVCount);

        final TextButton button = new TextButton(getActivity());

        LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        lps.setMargins(0, 0, 0, 0);
        button.setLayoutParams(lps);

        button.setGravity(Gravity.CENTER);
        int padding = DensityUtil.dp2px(getActivity(), 10);
        button.setPadding(0, padding, 0, padding);
        button.setTextColor(getContext().getResources().getColor(R.color.basic_title_color));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        button.setText(textId);

        // The icon gets fixed 30dp bounds, since setCompoundDrawables draws with the drawable's
        // own bounds.
        int buttonSize = DensityUtil.dp2px(getContext(), 30);

        Drawable drawable= getContext().getResources().getDrawable(iconId);
        drawable.setBounds(0, 0, buttonSize, buttonSize);
        button.setCompoundDrawables(null, drawable, null, null);

        ProgressBarTints.setRippleBackground(button);

        return button;
    }

    /**
     * Replaces currentBitmap without relayout or redraw; setCurrentBitmap is the path that updates
     * the views.
     */
    public void setOriginalBitmap(Bitmap bitmap) {

        currentBitmap = bitmap;
    }

    protected final void refreshStepButtons()
    {
        updateStepButtons(undoStack.size(), redoStack.size());
    }

    /**
     * Undo needs more than one entry because the bottom one is the original; e.g. sizes 1 and 0
     * disable both buttons.
     */
    protected void updateStepButtons(int undoNum, int redoNum)
    {
        boolean canUndo = undoNum > 1;
        boolean canRedo = redoNum > 0;

        setViewEnabled(getPrevStepButton(), canUndo);
        setViewEnabled(getNextStepButton(), canRedo);
    }

    /**
     * Deletes every temp file in both stacks, the original's copy included, and empties them.
     */
    protected void clearHistory()
    {
        deleteFiles(undoStack);
        deleteFiles(redoStack);
    }

    public LinearLayout getStepWrap()
    {
        if (stepWrap == null) {
            stepWrap = findView(R.id.lsq_stepwrap);
        }
        return stepWrap;
    }

    /**
     * Views are looked up once and cached; the step buttons get the shared listener on first
     * lookup only.
     */
    public TextView getPrevStepButton() {
        if ( prevStepButton == null) {
            prevStepButton = findView(R.id.lsq_step_prev);
            if (prevStepButton != null) {
                prevStepButton.setOnClickListener(clickListener);
            }
        }
        return prevStepButton;
    }

    public TextView getNextStepButton() {
        if (nextStepButton == null) {
            nextStepButton = findView(R.id.lsq_step_next);
            if (nextStepButton != null) {
                nextStepButton.setOnClickListener(clickListener);
            }
        }
        return nextStepButton;
    }

    public LinearLayout getActionsWrap()
    {
        if (actionsWrap == null) {
            actionsWrap = findView(R.id.lsq_actions_wrapview);
        }
        return actionsWrap;
    }


    /**
     * Until a bitmap is loaded every button except back is ignored. Step buttons are checked
     * first, then tagged tool buttons, then the fixed buttons by id; tool taps are logged with the
     * type's name.
     */
    protected void onActionClicked(View v)
    {

        if(v.getId() != backButton.getId()){
            if(loadBitmap() == null){
                return;
            }
        }

        if (v.getId() == getPrevStepButton().getId()) {
            undo();
        } else if (v.getId() == getNextStepButton().getId()) {
            redo();
        } else if (v.getTag() != null && v.getTag() instanceof EditToolType) {
            EditToolType actionId = (EditToolType) v.getTag();
            if (actionId == EditToolType.TypeLayout) {
                toggleEditLayout(v);
            }else {
                dispatchEditAction((EditToolType) v.getTag());
            }

            try {
                Analytics.logEvent("Edit_Event_Action", "actions", actionId.name());
            }catch (Exception e){
                e.printStackTrace();
            }
        } else if (v.getId() == backButton.getId()) {
            confirmExit();

        } else if (v.getId() == doneButton.getId()) {
            openEditStep();

        } else if (v.getId() == cancelButton.getId()) {
            applySelectedPattern();

        } else if (v.getId() == completeButton.getId()) {
            applyPendingPattern();

        } else if (v.getId() == this.bgButtonLayout.getId()) {
            showBackgroundPanel();

        } else if (v.getId() == this.blurButton.getId()) {

            applyBlurBackground();
        } else if (v.getId() == this.bgBackLayout.getId()) {
            hideBgPanel(lastLocation);

        }
    }

    /**
     * Export runs on a new thread because it may render and write a full-size bitmap.
     */
    protected void openEditStep()
    {
        new Thread( ()-> exportCurrentFile()).start();
    }

    /**
     * Falls back to the main tool list when none, or an empty one, is set.
     */
    public List<EditToolType> getEditActions()
    {
        if (editActions == null || editActions.size() == 0) {
            editActions = EditToolType.getMainToolTypes();
        }
        return editActions;
    }

}
