/*
 * A photo adjustment screen with eleven tone and effect controls that share a single seek bar,
 * rendered live on an AdjustGLSurfaceView. setupViews loads the source bitmap and per-control
 * progress defaults, builds the buttons and the bar, then sizes and attaches the GL view to fit
 * the image. Choosing a button makes its key current and moves the bar to that key's stored value.
 * Moving the bar stores the value under the current key and maps it onto one GL parameter.
 * Complete asks the GL view to export; the bitmap it returns is posted to the UI thread, wrapped
 * in an AdjustResult and passed to handleResult. The fragment also listens to billing results,
 * from initViews until onDestroy, so a remove-ad purchase hides the banner.
 */
package com.velritia.collage.ui.tusdk.adjust;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velritia.collage.analytics.Analytics;

import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.ui.adjust.AdjustGLSurfaceView;
import com.velritia.collage.ui.adjust.AdjustOperateDelegate;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.util.ui.ProgressBarTints;
import com.velritia.collage.view.TextButton;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomAdjustFragment extends BaseImageFragment implements AdjustOperateDelegate, BillingHelper.BillingListener {

    /**
     * iconResIds, titleResIds and adjustKeys are parallel arrays: createActionButton reads all
     * three at the same index, and addActionButtons loops over iconResIds.length. All three must
     * therefore keep the same length and order, or a button gets the wrong label or an index goes
     * out of bounds.
     */
    private final int[] iconResIds = new int[] {
            R.mipmap.lsq_style_default_edit_icon_brightness,
            R.mipmap.lsq_style_default_edit_icon_contrast,
            R.mipmap.lsq_style_default_edit_icon_temperature,
            R.mipmap.lsq_style_default_edit_icon_saturation,
            R.mipmap.lsq_style_default_edit_icon_fade,
            R.mipmap.lsq_style_default_edit_icon_highlights,
            R.mipmap.lsq_style_default_edit_icon_shadows,
            R.mipmap.lsq_style_default_edit_icon_hue,
            R.mipmap.lsq_style_default_edit_icon_vignette,
            R.mipmap.lsq_style_default_edit_icon_sharpness,
            R.mipmap.lsq_style_default_edit_icon_grain,
    };
    private final int[] titleResIds = new int[] {
            R.string.lsq_filter_set_brightness,
            R.string.lsq_filter_set_contrast,
            R.string.lsq_filter_set_warm,
            R.string.lsq_filter_set_saturation,
            R.string.lsq_filter_set_fade,
            R.string.lsq_filter_set_highlights,
            R.string.lsq_filter_set_shadows,
            R.string.lsq_filter_set_hue,
            R.string.lsq_filter_set_vignette,
            R.string.lsq_filter_set_sharpness,
            R.string.lsq_filter_set_grain
    };

    /**
     * These keys serve as button tags and as progressValues keys. applyAdjustment picks the GL
     * setter by a key's position in this array, so reordering the keys changes which effect each
     * button drives.
     */
    private final String[] adjustKeys = new String[] {
            "adjust_brightness",
            "adjust_contrast",
            "adjust_warm",
            "adjust_saturation",
            "adjust_fade",
            "adjust_highlight",
            "adjust_shadow",
            "adjust_hue",
            "adjust_vignette",
            "adjust_sharpness",
            "adjust_grain"
    };

    private TextButton selectedButton;
    private FilterSelectListener delegate;
    private FrameLayout glContainer;
    /**
     * Bottom bar height in dp. It is subtracted from the screen height both when sizing the
     * preview and when centring it.
     */
    private final int bottomBarHeight = 136;
    private final int padding = 10;
    private ImageView cancelButton;
    private ImageView completeButton;
    private RelativeLayout opacityLayout;
    private TextSeekBar opacitySeekBar;
    private HorizontalScrollView actionScrollView;
    private LinearLayout actionWrapView;
    /**
     * Starts as the brightness key even though no button is selected yet, so moving the bar before
     * any selection adjusts brightness.
     */
    private String currentKey = adjustKeys[0];
    private HashMap<String, Integer> progressValues; // 存放每个调节项的参数
    private Bitmap oriBitmap, editBitmap;
    private AdjustGLSurfaceView glSurfaceView;
    private NativeViewMulti bannerAdView;
    /**
     * One-shot flag that makes the next onProgressChanged skip applyAdjustment. It covers
     * programmatic bar moves made when switching between controls.
     */
    private boolean suppressProgress = false; // 是否抑制seekbar的变化回调

    /**
     * Sends cancel and complete to their handlers. Any other view with a String tag is treated as
     * an action button; only buttons built by createActionButton carry such tags here.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View view) {
            if (view.getId() == R.id.lsq_cancelButton) {
                onCancelClicked();
            } else if (view.getId() == R.id.lsq_completeButton) {
                onCompleteClicked();
            } else if (view.getTag() != null && (view.getTag() instanceof String)) {
                onActionSelected(view);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The flag is cleared here, so it swallows exactly one callback.
            if (suppressProgress) {
                suppressProgress = false;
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

    public static int getLayoutResId() {
        return R.layout.fragment_layout_custom_adjustment;
    }

    public static CustomAdjustFragment newInstance(FilterSelectListener delegate) {
        CustomAdjustFragment fragment = new CustomAdjustFragment();
        fragment.delegate = delegate;
        // The listener is kept in a field and is not put in the fragment arguments.
        fragment.setSaveToTemp(true);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The layout id must be set before super.onCreateView, which inflates from it.
        setLayoutId(getLayoutResId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setupViews(ViewGroup viewGroup) {
        DebugLog2.logMessage("CustomAdjustFragment loadView");
        // Order matters: initState loads oriBitmap and progressValues, and initViews finds
        // glContainer. initGLView needs both, so it must run last.
        initState();

        initViews();
        initGLView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the addListener call in initViews, so billing callbacks stop reaching this
        // fragment after it is destroyed.
        BillingHelper.getInstance().removeListener(this);
    }

    @Override
    protected void onTempResult(AdjustResult result) {

    }

    @Override
    protected void onImageResult(AdjustResult result) {
        if (delegate != null) {
            delegate.onFilterSelected(this, result);
        }
    }

    /**
     * the bitmap returned from the adjust view, delivered on the UI thread
     */
    @Override
    public void onBitmapProcessed(final Bitmap bmp) {
        // The export callback is forwarded through postTask, so deliverBitmap and handleResult run
        // on the UI thread.
        postTask(() -> deliverBitmap(bmp));
    }

    /**
     * layout glsurfaceview container
     */
    private void layoutGlContainer() {
        // Centres the preview horizontally, and vertically within the screen area above the bottom
        // bar, then shifts it down 30dp. For example, on a 1080x1920 screen with dp2px scaling by
        // 3 and a 1020x510 preview: leftMargin = (1080-1020)/2 = 30, topMargin = (1920-408-510)/2
        // + 90 = 591.
        Point p = computePreviewSize();

        int displayH = DensityUtil.getScreenHeight();
        int displayW = DensityUtil.getScreenWidth();

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.width = p.x;
        lp.height = p.y;
        lp.leftMargin = (displayW - p.x) / 2;
        lp.topMargin = (displayH - DensityUtil.dp2px(bottomBarHeight) - p.y) / 2 + DensityUtil.dp2px(30);

        glContainer.setLayoutParams(lp);
    }

    /**
     * Scales the original bitmap to fit a box of the screen width less 20dp by the screen height
     * less the bar plus 80dp, keeping its aspect ratio. An image wider than the box scales by
     * width, otherwise by height. With the box at 1020x1272, a 2000x1000 image uses ratio
     * 2000/1020 and gives 1020x510, while a 1000x2000 image uses 2000/1272 and gives 636x1272.
     */
    private Point computePreviewSize() {
        final float expectW = DensityUtil.getScreenWidth() - DensityUtil.dp2px(20f);
        final float expectH = DensityUtil.getScreenHeight() - DensityUtil.dp2px(bottomBarHeight + 80);

        final float originW = oriBitmap.getWidth();
        final float originH = oriBitmap.getHeight();

        float ratio = originW / expectW;
        if (originW / originH < expectW / expectH) {
            ratio = originH / expectH;
        }

        return new Point((int)(originW / ratio), (int)(originH / ratio));
    }

    private void addActionButtons() {
        // Clears existing children first, so calling this again does not duplicate the buttons.
        actionWrapView.removeAllViews();
        for (int i = 0; i < iconResIds.length; i++) {
            createActionButton(i);
        }
    }

    @Override
    public void onSkuDetailsResult(boolean suc, List<SkuDetails> skuDetailsList, String error) {

    }

    @Override
    public void onPurchaseResult(boolean suc, String skuId, String error) {
        // Only a successful "remove_ad" purchase acts here. It broadcasts the event so other
        // screens hide their ads, stores VIP type 1 and hides this screen's banner. bannerAdView
        // must already be set, which initViews does through initBannerAd.
        if (suc) {
            // 购买成功
            if ("remove_ad".equalsIgnoreCase(skuId)) {
                // 购买移除广告
                // 发送消息，要求隐藏广告
                RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
                // 保存购买信息
                PreferenceHelper.setVipType(getContext(), 1);
                // 隐藏广告
                bannerAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onInitResult(boolean suc, String error) {

    }

    @Override
    public void onConsumeResult(boolean suc, String skuId, String error) {

    }

    @Override
    public void onQueryResult(boolean suc, ArrayList<String> paidSkuIds, String error) {

    }

    /**
     * Moves the selection highlight from the previous button to this one and makes the tag's key
     * current. It then restores that key's stored progress onto the shared bar.
     */
    private void onActionSelected(View view) {
        if (selectedButton != null) {
            selectedButton.setSelected(false);
        }
        if (view instanceof TextButton) {
            TextButton button = (TextButton) view;
            button.setSelected(true);
        }

        selectedButton = (TextButton) view;
        Object tagObj = view.getTag();
        currentKey = tagObj.toString();
        DebugLog2.logMessage("handleActionClicked name = " + currentKey);
        // Every key has an entry from initState, so unboxing does not meet a null for tags set by
        // createActionButton.
        int value = progressValues.get(currentKey);
        // The flag is set only when the value will actually change. SeekBar fires no callback for
        // an unchanged value, so a flag set then would swallow the user's next real drag instead.
        suppressProgress = value != opacitySeekBar.getProgress();    // 抑制seekbar的回调
        opacitySeekBar.setProgress(value);
    }

    /**
     * 设置参数值
     */
    private void applyAdjustment(int progress) {
        // Before the GL view exists the call is ignored entirely, and the progress is not stored
        // either. Otherwise progress 0..100 is recentred to value -50..50, so 50 is the neutral
        // point for the centred controls.
        if (glSurfaceView == null) {
            return;
        }
        progressValues.put(currentKey, progress);
        float value = progress - 50;
        if(currentKey.equalsIgnoreCase(adjustKeys[0]))
        {
            // Exposure ranges from -1 to 1; for example, progress 75 gives 0.5.
            glSurfaceView.setExposure(value / 50);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[1]))
        {
            // Contrast ranges from 0.7 to 1.3, with 1 at the midpoint.
            glSurfaceView.setContrast(1 + value * 0.3f / 50);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[2]))
        {
            glSurfaceView.setWarmth(value / 50);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[3]))
        {
            // Positive saturation is boosted by 5%, so progress 100 gives 1 + 1.05 = 2.05, while
            // progress 0 gives 0.
            float s = value / 50;
            if (s > 0){
                s = s * 1.05f;
            }
            glSurfaceView.setSaturation(1 + s);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[4]))
        {
            // Fade uses the raw progress, from 0 to 1, so its neutral default is 0 rather than 50.
            glSurfaceView.setFadeAmount(progress / 100.0f);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[5]))
        {
            // Highlights range from 0.25 to 1.75 and shadows from 0.45 to 1.55, with both at 1
            // when progress is 50.
            glSurfaceView.setHighlights(1 + value * .75f / 50);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[6]))
        {
            glSurfaceView.setShadows(1 + value * .55f / 50);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[7]))
        {
            // Hue ranges from -10 to 10.
            glSurfaceView.setHueAdjust((progress - 50) / 5.0f);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[8]))
        {
            glSurfaceView.setVignette(progress / 100f);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[9]))
        {
            // Sharpness never reaches 0: progress 0 maps to 0.11 and progress 100 to 0.71.
            glSurfaceView.setSharpness(progress / 100f * 0.6f + .11f);
        }
        else if(currentKey.equalsIgnoreCase(adjustKeys[10]))
        {
            // Grain ranges from 0 to 0.06.
            glSurfaceView.setGrain(progress / 100f * 0.04f * 1.5f);
        }
    }

    /**
     * With ads disabled, the banner is hidden. Otherwise it stays as laid out until its first show
     * callback calls showBannerAd, and clicks and shows are logged under "Adjust".
     */
    private void initBannerAd() {
        bannerAdView = (NativeViewMulti) findView(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            bannerAdView.setCallback(new NativeViewMulti.CallbackAdapter() {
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
            bannerAdView.setVisibility(View.GONE);
        }
    }

    private void initGLView() {
        layoutGlContainer();
        glSurfaceView = new AdjustGLSurfaceView(getActivity());
        glSurfaceView.setBackgroundColor(0xD2D2D2);
        // The GL view renders from the unedited original. Adjustments are parameters applied on
        // top of it, not edits to editBitmap.
        glSurfaceView.setOriImage(oriBitmap);
        // Registers this fragment to receive the exported bitmap through onBitmapProcessed.
        glSurfaceView.setOperateDelegate(this);
        glContainer.addView(glSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void initViews() {
        cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
        completeButton = (ImageView) findView(R.id.lsq_completeButton);

        glContainer = (FrameLayout) findView(R.id.gl_container);
        opacityLayout = (RelativeLayout) findView(R.id.opacity_layout);
        opacitySeekBar = (TextSeekBar) findView(R.id.scn_opacity_seekbar);
        actionScrollView = (HorizontalScrollView) findView(R.id.action_scrollview);
        actionWrapView = (LinearLayout) findView(R.id.ly_action_wrapview);

        // The initial progress is set before the listener is attached, so setup does not trigger
        // applyAdjustment.
        opacitySeekBar.setMax(100);
        opacitySeekBar.setProgress(50);
        opacitySeekBar.setOnSeekBarChangeListener(seekBarListener);

        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);

        addActionButtons();
        initBannerAd();

        BillingHelper.getInstance().addListener(this);
    }

    /**
     * deliver bitmap back to ui
     */
    private void deliverBitmap(Bitmap bitmap) {
        // Only the bitmap is filled in; the file field of the result stays unset here.
        AdjustResult result = new AdjustResult();
        editBitmap = bitmap;
        result.bitmap = bitmap;
        handleResult(result);
    }

    /**
     * Cancel button clicked
     */
    protected void onCancelClicked() {
        close();
    }

    /**
     * handle Complete button clicked
     */
    protected void onCompleteClicked() {
        DebugLog2.logFormat("dev---", "handleCompleteButton");
        // Export is asynchronous: nothing is delivered until onBitmapProcessed fires. If the GL
        // view was never created, the click does nothing.
        if (glSurfaceView != null) {
            glSurfaceView.exportBitmap();
        }
    }

    private void initState() {
        oriBitmap = loadBitmap();
        // editBitmap starts as a mutable ARGB_8888 copy and is replaced by the exported bitmap in
        // deliverBitmap.
        editBitmap = oriBitmap.copy(Bitmap.Config.ARGB_8888, true);

        progressValues = new HashMap<>();
        // Centred controls default to 50, which applyAdjustment maps to their neutral value. Fade,
        // vignette, sharpness and grain default to 0, which still means sharpness 0.11 if that
        // control's bar is moved back to 0.
        progressValues.put(adjustKeys[0], 50);  // 曝光默认为中间值
        progressValues.put(adjustKeys[1], 50);  // 对比度默认为中间值
        progressValues.put(adjustKeys[2], 50);  // 温度默认为中间值
        progressValues.put(adjustKeys[3], 50);  // 饱和度默认为中间值

        progressValues.put(adjustKeys[4], 0);  // 褪色默认为0
        progressValues.put(adjustKeys[5], 50);  // 高亮默认为中间值
        progressValues.put(adjustKeys[6], 50);  // 阴影默认为中间值
        progressValues.put(adjustKeys[7], 50); // 色调默认为中间值
        progressValues.put(adjustKeys[8], 0); // 暗角默认为0
        progressValues.put(adjustKeys[9], 0); // 锐化默认为0
        progressValues.put(adjustKeys[10], 0); // 颗粒默认为0
    }

    private void showBannerAd() {
        // Returns early when the banner is already visible, so the slide animation is not
        // replayed. A banner that has not loaded is hidden.
        if (bannerAdView.hasLoaded()) {
            if (bannerAdView.getVisibility() == View.VISIBLE) {
                return;
            }
            bannerAdView.setVisibility(View.VISIBLE);
            if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                ViewAnimUtils.slideHorizontal(bannerAdView, 0);
            }
        } else {
            bannerAdView.setVisibility(View.GONE);
        }
    }

    /**
     * Create a new action button
     */
    protected View createActionButton(int index) {
        // A negative index yields null. Each button is a fixed screen width divided by 4.5, so
        // about four and a half buttons fit in view; for example, 1080px gives 240px buttons.
        if (index < 0) {
            return null;
        }
        int titleId = titleResIds[index];
        int iconId = iconResIds[index];
        int screenWidth = DensityUtil.getScreenWidth();
        int width = (int) Math.floor(screenWidth / 4.5);

        TextButton item = new TextButton(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0,0,0,0);
        item.setLayoutParams(params);

        item.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        int p = DensityUtil.dp2px(10);
        item.setPadding(0, p, 0, p);
        item.setSelectColor(getResources().getColor(R.color.light_blue));
        item.setTextColor(getResources().getColor(R.color.basic_title_color));
        item.setTextSize(10);
        item.setText(getResources().getString(titleId));

        Drawable drawable = getContext().getResources().getDrawable(iconId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        item.setCompoundDrawables(null, drawable, null, null);

        // The key tag is what clickListener uses to route the click to onActionSelected, and what
        // onActionSelected uses to find the stored progress.
        item.setTag(adjustKeys[index]);
        item.setSelected(false);
        item.setOnClickListener(clickListener);
        // The button is still returned when there is no container to add it to.
        if (actionWrapView != null) {
            actionWrapView.addView(item);
        }

        ProgressBarTints.setRippleBackground(item);

        return item;
    }
}
