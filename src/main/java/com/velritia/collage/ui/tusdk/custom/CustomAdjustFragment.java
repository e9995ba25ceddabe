/*
 * Shows a photo on an AdjustGLSurfaceView and lets the user tune brightness, contrast, saturation,
 * sharpness, shadows, highlights and colour temperature with one shared 0–100 slider. setupViews
 * loads the bitmap, builds a row of tagged action buttons, sizes the GL container to the image's
 * aspect ratio and attaches the GL view. Tapping a button makes its tag the current action and
 * restores that action's stored slider position without re-applying it. Moving the slider records
 * the position in progressMap and maps it to a filter-specific value sent to the GL view. Complete
 * asks the GL view to capture, and setWorkingBitmap later wraps a bitmap in an AdjustResult whose
 * saved form is handed to the listener.
 */
package com.velritia.collage.ui.tusdk.custom;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.analytics.Analytics;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AppConfig;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.ui.adjust.AdjustGLSurfaceView;
import com.velritia.collage.ui.adjust.OperateDelegate;
import com.velritia.collage.ui.common.BaseEditPhotoFragment;
import com.velritia.collage.ui.custom.CustomCropListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.view.TextButton;
import com.velritia.collagemaker.R;

import java.util.HashMap;

/**
 * <p>图片调整操作</p>
 */
public class CustomAdjustFragment extends BaseEditPhotoFragment implements OperateDelegate {

    /**
     * Loaded once in initData; it feeds both the GL view and the sizing math in computeImageSize.
     */
    private Bitmap originalBitmap;
    /**
     * Starts as a mutable ARGB_8888 copy of the original and is replaced by whatever bitmap
     * setWorkingBitmap2 receives.
     */
    private Bitmap workingBitmap;

    private RelativeLayout opacityLayout;// 透明度调节面板
    private TextSeekBar opacitySeekBar; // 透明度进度条

    private HorizontalScrollView actionScrollView; // 按钮列表滚动容器
    private LinearLayout actionLayout; // 按钮列表容器
    private ImageView cancelButton;
    private ImageView completeButton;

    private FrameLayout glContainer;
    private AdjustGLSurfaceView glSurfaceView;
    private NativeViewMulti bannerView;

    /**
     * iconResIds, labelResIds and actionTags are parallel arrays read with the same index in
     * createActionButton, so they must stay in the same order, and the other two must be at least
     * as long as this one because the button loop runs over its length.
     */
    private final int[] iconResIds = new int[] {
        R.mipmap.lsq_style_default_edit_icon_brightness,
        R.mipmap.lsq_style_default_edit_icon_contrast,
        R.mipmap.lsq_style_default_edit_icon_saturation,
        R.mipmap.lsq_style_default_edit_icon_sharpness,
        R.mipmap.lsq_style_default_edit_icon_shadows,
        R.mipmap.lsq_style_default_edit_icon_highlights,
        R.mipmap.lsq_style_default_edit_icon_temperature
    };
    private final int[] labelResIds = new int[] {
        R.string.lsq_filter_set_brightness,
        R.string.lsq_filter_set_contrast,
        R.string.lsq_filter_set_saturation,
        R.string.lsq_filter_set_sharpness,
        R.string.lsq_filter_set_shadows,
        R.string.lsq_filter_set_highlights,
        R.string.lsq_filter_set_temperature
    };
    /**
     * These strings are both the button tags and the keys into progressMap, and applyAdjustment
     * matches them ignoring case.
     */
    private final String[] actionTags = new String[] {
        "adjust_brightness",
        "adjust_contrast",
        "adjust_saturation",
        "adjust_Sharpness",
        "adjust_shadow",
        "adjust_highlight",
        "adjust_colortemp",
    };
    private TextButton selectedButton; // 当前选择的按钮
    /**
     * Remembers the last slider position of each action so switching buttons can put the slider
     * back where the user left it.
     */
    private HashMap<String, Integer> progressMap;

    /**
     * Until a button is tapped, slider moves adjust brightness, which matches the slider's initial
     * value of 50.
     */
    private String currentAction = "adjust_brightness";
    /**
     * Raised around programmatic setProgress calls so restoring a stored value does not feed it
     * back into applyAdjustment.
     */
    private boolean ignoreProgressChange = false;

    /**
     * In dp; the same value is used both to place the GL container and to size the image box.
     */
    private final int bottomBarHeight = 136;
    private final int padding = 10;
    private CustomCropListener listener;


    /**
     * Shared by cancel, complete and every action button; any other clicked view carrying a String
     * tag is treated as an action button.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == R.id.lsq_cancelButton) {
                handleCancel();
            } else if (view.getId() == R.id.lsq_completeButton) {
                handleComplete();
            }else if(view.getTag() != null && view.getTag() instanceof String){
                handleActionClicked(view);
            }
        }
    };

    /**
     * The listener and the temp-save flag are set on the instance before it is attached, since
     * nothing here passes them through arguments.
     */
    public static CustomAdjustFragment addOperation(CustomCropListener listener) {
        CustomAdjustFragment fragment = new CustomAdjustFragment();
        fragment.listener = listener;
        fragment.setSaveToTemp(true);
        return fragment;
    }

    @Override
    public void setWorkingBitmap(Bitmap bitmap) {
        // The bitmap is not stored right away; the work is deferred through postToUi.
        postToUi(() -> setWorkingBitmap2(bitmap));
    }

    /**
     * Only the bitmap field of the result is filled; saveResult continues from there, and the
     * listener hears about it only in onPhotoSaved.
     */
    private void setWorkingBitmap2(Bitmap bitmap) {
        AdjustResult result = new AdjustResult();
        workingBitmap = bitmap;
        result.bitmap = workingBitmap;
        saveResult(result);
    }

    @Override
    protected void onPhotoSaved(AdjustResult result) {
        if(listener != null) {
            listener.onEditComplete(this, result);
        }
    }

    @Override
    protected void onPhotoPrepared(AdjustResult result) {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout id has to be set before the base class inflates the view.
        setLayoutId(getLayoutId9());
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    protected void setupViews(ViewGroup container) {
        DebugLog2.logMessage("CustomAdjustFragment loadView");
        // Order matters: initGLView needs originalBitmap from initData for sizing and glContainer
        // from initViews to attach to.
        initData();
        initViews();
        initGLView();
    }

    private void initData() {
        originalBitmap = loadPhotoBitmap();
        // A mutable ARGB_8888 copy, so later edits never touch the loaded source bitmap.
        workingBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);

        progressMap = new HashMap<String, Integer>();
        // Shadows and highlights start at 0 and the rest at 50, the neutral midpoint of their
        // mappings; "adjust_balance" has no button but applyAdjustment still handles it.
        progressMap.put(actionTags[0], 50);
        progressMap.put("adjust_balance", 50);
        progressMap.put(actionTags[1], 50);
        progressMap.put(actionTags[2], 50);
        progressMap.put(actionTags[3], 50);
        progressMap.put(actionTags[4], 0);
        progressMap.put(actionTags[5], 0);
        progressMap.put(actionTags[6], 50);
    }
    private void initViews() {

        cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
        completeButton = (ImageView) findView(R.id.lsq_completeButton);

        // glsurfaceview container
        glContainer = (FrameLayout) findView(R.id.gl_container);

        // opacity layout
        opacityLayout = (RelativeLayout) findView(R.id.opacity_layout);
        opacitySeekBar = (TextSeekBar) findView(R.id.scn_opacity_seekbar);

        // action button
        actionScrollView = (HorizontalScrollView) findView(R.id.action_scrollview);
        actionLayout = (LinearLayout) findView(R.id.ly_action_wrapview);

        // default seekbar value
        opacitySeekBar.setMax(100);
        // Range 0–100 with a start of 50 matches the seeded brightness value, which maps to a
        // gamma of 1.0.
        opacitySeekBar.setProgress(50);
        opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);

        // action
        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);

        initActionButtons();

        initBannerAd();
    }

    private void showBannerAd() {
        // Returns early when already visible so a repeated first-show callback does not restart
        // the fade.
        if (bannerView.hasLoaded()) {
            if (bannerView.getVisibility() == View.VISIBLE){
                return;
            }
            bannerView.setVisibility(View.VISIBLE);
            if(AppConfig.getInstance().bannerAnimEnabled){
                ViewAnimUtils.fadeVisibility(bannerView, 0);
            }
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void initBannerAd() {
        bannerView = (NativeViewMulti) findView(R.id.banner_native_view);

        if (AppConfig.getInstance().bannerEnabled) {
            // Ad ids are set only when both are non-empty; otherwise fetchAd runs with whatever
            // ids the view already holds.
            if(! TextUtils.isEmpty(AppConfig.getInstance().bannerPrimaryId) && ! TextUtils.isEmpty(AppConfig.getInstance().bannerSecondaryId)){
                bannerView.setAdId("photopickbanner", AppConfig.getInstance().bannerPrimaryId, AppConfig.getInstance().bannerSecondaryId);
            }
            bannerView.fetchAd();
            bannerView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked", "in", "Adjust");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow", "in", "Adjust");
                    showBannerAd();
                }
            });

        } else {
            bannerView.setVisibility(View.GONE);
        }
    }
    private void initActionButtons() {
        // Clearing first keeps a repeated setupViews from adding a second set of buttons.
        actionLayout.removeAllViews();
        for(int i=0; i<iconResIds.length; ++i) {
            createActionButton(i);
        }
    }

    protected View createActionButton(int index) {
        if(index < 0) {
            return null;
        }
        final int labelId = labelResIds[index];
        final int id = iconResIds[index];
        // Each button takes 1/4.5 of the screen width, e.g. 1080 px gives 240 px, so the seven
        // buttons overflow the row and the scroll view pages through them.
        double buttonWidth = ((float)DensityUtil.getScreenWidth() / 4.5);
        final int width = (int) Math.floor(buttonWidth);
        TextButton aButton = new TextButton(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -1);
        params.setMargins(0, 0, 0, 0);
        aButton.setLayoutParams(params);
        aButton.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        // This local hides the field of the same name; it is 10 dp converted to pixels for the top
        // and bottom padding.
        int padding = DensityUtil.dp2px(10);
        aButton.setPadding(0, padding, 0, padding);
        aButton.setSelectColor(getResources().getColor(R.color.light_blue));
        aButton.setTextColor(getResources().getColor(R.color.basic_title_color));
        aButton.setTextSize(10);
        aButton.setText(getResources().getString(labelId));

        Drawable topDrawable = getContext().getResources().getDrawable(id);
        // setCompoundDrawables uses the drawable's bounds as they are, so they are set to the
        // intrinsic size first or the icon would not show.
        topDrawable.setBounds(0, 0, topDrawable.getIntrinsicWidth(), topDrawable.getIntrinsicHeight());
        aButton.setCompoundDrawables(null, topDrawable, null, null);
        // The tag is what clickListener routes on and what becomes currentAction.
        aButton.setTag(actionTags[index]);
        aButton.setSelected(false);
        aButton.setOnClickListener(clickListener);
        if(actionLayout != null) {
            actionLayout.addView(aButton);
        }
        return aButton;
    }

    private void initGLView() {
        layoutGLContainer();
        glSurfaceView = new AdjustGLSurfaceView(getActivity());
        glSurfaceView.setBackgroundColor(0xd2d2d2);
        glSurfaceView.setOriImage(originalBitmap);
        glSurfaceView.setOperateDelegate(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The GL view fills the container, whose size and position layoutGLContainer already set.
        glContainer.addView(glSurfaceView, params);
    }

    /**
     * Centres the image box horizontally and centres it in the area above the bottom bar, then
     * moves it down 30 dp; e.g. a 1080x1920 screen at density 3 with a 1020x510 box gives
     * leftMargin 30 and topMargin (1920-408-510)/2+90 = 591.
     */
    private void layoutGLContainer() {
        Point imgSize = computeImageSize();
        int bottomHeight = DensityUtil.dp2px(bottomBarHeight);
        int screenHeight = DensityUtil.getScreenHeight();
        int screenWidth = DensityUtil.getScreenWidth();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.width = imgSize.x;
        params.height = imgSize.y;
        params.leftMargin = (screenWidth-imgSize.x)/2;
        params.topMargin = (screenHeight-bottomHeight-imgSize.y)/2 + DensityUtil.dp2px(30);
        glContainer.setLayoutParams(params);
    }

    /**
     * Fits the bitmap inside a box of screen width minus 20 dp by screen height minus (136+50+30)
     * dp, keeping its aspect ratio. On a 1080x1920 screen at density 3 the box is 1020x1272: a
     * 2000x1000 image is wider than the box, so it scales by width to 1020x510; a 1000x2000 image
     * scales by height to 636x1272. Images smaller than the box are scaled up.
     */
    private Point computeImageSize() {
        float showWidth = DensityUtil.getScreenWidth() - DensityUtil.dp2px(20);
        float showHeight = DensityUtil
                .getScreenHeight() - DensityUtil.dp2px(bottomBarHeight+50+30);

        final float imgWidth = originalBitmap.getWidth();
        final float imgHeight = originalBitmap.getHeight();

        float scale = imgWidth / showWidth;
        if (imgWidth / imgHeight >= showWidth / showHeight) {
            scale = imgWidth / showWidth;
        } else {
            scale = imgHeight / showHeight;
        }
        return new Point((int) (imgWidth / scale), (int) (imgHeight / scale));
    }

    /**
     * Leaves without saving anything; the listener is not called.
     */
    protected void handleCancel() {
        exitEditMode();
    }

    protected void handleComplete() {
        DebugLog2.logFormat("dev---" , new Object[]{"handleCompleteButton"});
        if(glSurfaceView !=null){
            // Only starts a capture; no result is saved here.
            glSurfaceView.captureImage();
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The flag is cleared here and the callback is swallowed, so exactly one programmatic
            // change is skipped.
            if(ignoreProgressChange) {
                ignoreProgressChange = false;
                return;
            }
            applyAdjustment(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };
    private void handleActionClicked(View v) {
        // Only one button is shown as selected at a time.
        if(selectedButton != null) {
            selectedButton.setSelected(false);
        }
        if(v instanceof TextButton){
            v.setSelected(true);
        }
        selectedButton = (TextButton) v;

        currentAction = v.getTag().toString();
        DebugLog2.logMessage("handleActionClicked name = "+currentAction);
        // Unboxing relies on every tag having been seeded in initData.
        int progress = progressMap.get(currentAction);
        // set seekbar progress
        ignoreProgressChange = true;
        opacitySeekBar.setProgress(progress);
        // Cleared again because setProgress with an unchanged value fires no callback, and a flag
        // left raised would swallow the user's next real move.
        ignoreProgressChange = false;
    }

    /**
     * The position is stored even before it is mapped, so switching buttons later restores it;
     * nothing happens before the GL view exists.
     */
    private void applyAdjustment(int progress) {
        if(glSurfaceView == null) {
            return;
        }
        progressMap.put(currentAction, progress);
        int offset = progress - 50;
        // Maps 0 to 0.7, 50 to 1.0 and 100 to 1.5, with a steeper slope below the midpoint.
        if(currentAction.equalsIgnoreCase("adjust_balance")) {
            float value = 1.0f;
            if(progress > 50) {
                value = 1f + offset / 50f * 0.5f;
            } else {
                value = 0.7f + progress / 50f * 0.3f;
            }
            DebugLog2.logMessage("balnace:" + value);
            glSurfaceView.setWhiteblance(value);
        } else if(currentAction.equalsIgnoreCase("adjust_brightness")) {
            // Gamma runs opposite to the slider: 0 gives 3.0, 25 gives 2.0, 50 gives 1.0 and 100
            // gives 0.3, so moving right brightens.
            float value;
            if (progress < 50) {
                value = 3.0f - (progress / 50f) * 2.0f;
            } else {
                value = 1.0f - (offset  / 50f) * 0.7f;
            }
            DebugLog2.logMessage("brightness:" + value);
            glSurfaceView.setGamma(value);
        } else if(currentAction.equalsIgnoreCase("adjust_saturation")) {
            // Linear from 0 to 2, with 50 giving an unchanged 1.0.
            float value = 0.0f + (progress / 100.0f * 2f);
            DebugLog2.logMessage("saturation:" + value);
            glSurfaceView.setSaturation(value);
        } else if(currentAction.equalsIgnoreCase("adjust_Sharpness")) {
            // Linear from -1 to 1, with 50 giving 0.
            float value = -1f + (progress / 100f * 2.0f);
            DebugLog2.logMessage("sharpeness:" + value);
            glSurfaceView.setSharpness(value);
        } else if(currentAction.equalsIgnoreCase("adjust_contrast")) {
            // Linear from 0.5 to 1.5, with 50 giving 1.0.
            float value = 0.5f + (progress / 100f * 1.0f);
            DebugLog2.logMessage("contrast:" + value);
            glSurfaceView.setContrast(value);
        } else if(currentAction.equalsIgnoreCase("adjust_shadow")) {
            // Shadow and highlight both pass the slider through as 0–1, matching their seeded
            // start of 0.
            float value = progress / 100.0f;
            DebugLog2.logMessage("Shadow:" + value);
            glSurfaceView.setShadow(value);
        } else if(currentAction.equalsIgnoreCase("adjust_highlight")) {
            float value = progress / 100.0f;
            DebugLog2.logMessage("Highlight:" + value);
            glSurfaceView.setHighlight(value);
        } else if(currentAction.equalsIgnoreCase("adjust_colortemp")) {
            // Piecewise in kelvin-like units: 0 gives 1000, 50 gives 6600, 75 gives 23300 and 100
            // gives 40000, so the upper half covers a much wider span.
            float value;
            if (progress > 50) {
                value = 6600f + (offset / 50f * 33400f);
            } else {
                value = 1000f +  (progress / 50f * 5600f);
            }
            DebugLog2.logMessage("Colortemprature:" + value);
            glSurfaceView.setColortemprature(value);
        }
    }

    /**
     * Static so it can be read without an instance; onCreateView uses it before inflation.
     */
    public static int getLayoutId9() {
        return R.layout.fragment_layout_custom_adjustment;
    }
}
