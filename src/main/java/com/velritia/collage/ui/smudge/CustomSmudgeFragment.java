/*
 * Lets the user smudge over a loaded image with a MosaicGLSurfaceView. setupViews loads the source
 * bitmap, then initViews wires the tool, size, undo and redo buttons and gives the bitmap to the
 * GL view. The load callback switches to smudge mode, attaches the view and disables undo/redo.
 * Pen, color and eraser taps switch the view's mode and keep their three selection states
 * exclusive, and the color panel sets the pen color. Completion exports through the GL view, and
 * the bitmap returns via onBitmapUpdated into handleResult.
 */
package com.velritia.collage.ui.smudge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.purchase.billing.BillingHelper;

import com.android.billingclient.api.SkuDetails;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.analytics.Analytics;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.event.AppEvent;
import app.rxutils.bus.RxBus;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collage.settings.PreferenceHelper;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.view.compose.color.ColorScrollView;
import com.velritia.collagemaker.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the GL view for undo/redo state and exported bitmaps, and to BillingHelper for
 * purchases; it has no pattern panel.
 */
public class CustomSmudgeFragment extends BaseImageFragment implements SmudgeListener, BillingHelper.BillingListener {

    private final String tag = "CustomSmudgeFragment";
    /**
     * Loaded in setupViews before initViews; if it is null, setImage is skipped and the view is
     * never attached.
     */
    private Bitmap sourceBitmap;

    private FrameLayout imageContainer;
    private FrameLayout actionWrapView;
    private ColorScrollView colorScrollView;

    private MosaicGLSurfaceView mosaicView;

    private ImageView cancelButton;
    private ImageView completeButton;

    private ImageView penButton;
    private ImageView eraserButton;
    /**
     * One of three tool buttons together with pen and eraser; every tool branch in clickListener
     * sets all three selection states, so exactly one stays selected after a tool tap.
     */
    private ImageView colorButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView modeButton;

    /**
     * Insertion order fixes the indices 0 to 4 that selectPenSize uses.
     */
    private List<ImageView> penButtons = new ArrayList<>();


    private NativeViewMulti bannerView;

    private FilterSelectListener delegate;

    /**
     * When this is null, results from deliverResult and onTempResult are dropped.
     */
    public void setDelegate(FilterSelectListener delegate) {
        this.delegate = delegate;
    }

    /**
     * The save-to-temp flag is set here, so creating the fragment through this factory differs
     * from using the constructor.
     */
    public static CustomSmudgeFragment newInstance() {
        CustomSmudgeFragment fragment = new CustomSmudgeFragment();
        fragment.setSaveToTemp(true);
        return fragment;
    }

    private void loadSourceBitmap() {
        sourceBitmap = loadBitmap();
    }

    /**
     * A field initializer, so it exists before initViews registers it with the color panel.
     */
    private ColorScrollView.OnColorSelectedListener colorListener = (this::onColorChange);

    /**
     * Undo and redo lookups precede setImage because the load callback calls updateUndoRedo.
     */
    private void initViews() {

        imageContainer = (FrameLayout) findView(R.id.image_container);
        cancelButton = (ImageView) findView(R.id.lsq_cancelButton);
        completeButton = (ImageView) findView(R.id.lsq_completeButton);
        actionWrapView = (FrameLayout) findView(R.id.ly_action_wrapview);
        colorScrollView = (ColorScrollView) findView(R.id.color_scroll_view);

        ImageView penSize1 = (ImageView) findView(R.id.btn_pensize_1);
        ImageView penSize2 = (ImageView) findView(R.id.btn_pensize_2);
        ImageView penSize3 = (ImageView) findView(R.id.btn_pensize_3);
        ImageView penSize4 = (ImageView) findView(R.id.btn_pensize_4);
        ImageView penSize5 = (ImageView) findView(R.id.btn_pensize_5);

        // The third size button is preselected to match the starting brush size of 40 below, the
        // value that button sets.
        penSize3.setSelected(true);

        penButtons.add(penSize1);
        penButtons.add(penSize2);
        penButtons.add(penSize3);
        penButtons.add(penSize4);
        penButtons.add(penSize5);


        eraserButton = (ImageView) findView(R.id.btn_eraser);
        penButton = (ImageView) findView(R.id.btn_pen);
        colorButton = (ImageView) findView(R.id.btn_color);
        redoButton = (ImageView) findView(R.id.btn_redo);
        undoButton = (ImageView) findView(R.id.btn_undo);
        modeButton = (ImageView) findView(R.id.iv_mode);

        penButton.setSelected(true);

        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);

        penSize1.setOnClickListener(clickListener);
        penSize2.setOnClickListener(clickListener);
        penSize3.setOnClickListener(clickListener);
        penSize4.setOnClickListener(clickListener);
        penSize5.setOnClickListener(clickListener);


        penButton.setOnClickListener(clickListener);
        colorButton.setOnClickListener(clickListener);
        eraserButton.setOnClickListener(clickListener);
        undoButton.setOnClickListener(clickListener);
        redoButton.setOnClickListener(clickListener);

        colorScrollView.setListener(colorListener);

        // The minimum size is 12 and the start size 40, both smaller than the mosaic screen's 16
        // and 56.
        mosaicView = new MosaicGLSurfaceView(getContext());
        mosaicView.setPenColor(Color.WHITE);
        mosaicView.setOperateDelegate(this);
        mosaicView.setMinPenSize(12);
        mosaicView.setBrushSize(40);
        if (sourceBitmap != null) {
            // The load callback addMosaicView attaches the view only after the image is set.
            mosaicView.setImage(sourceBitmap, false, (this::addMosaicView));
        }

        initBannerAd();

        BillingHelper.getInstance().addListener(this);

    }

    /**
     * Starts in smudge mode with the colorpen stroke, then attaches the view full size and
     * disables undo/redo, since nothing has been drawn yet.
     */
    private void addMosaicView() {
        mosaicView.setSmudgeMode();
        mosaicView.setBrushImagePath("smudge/colorpen.png");

        imageContainer.addView(mosaicView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        updateUndoRedo(false, false);
    }
    /**
     * Only the color reaches the GL view; the palette position is ignored.
     */
    private void onColorChange(int color, int position) {
        mosaicView.setPenColor(color);
    }

    private void undo() {
        mosaicView.undo();
    }

    private void redo() {
        mosaicView.redo();
    }

    /**
     * With ads enabled, the callback logs under the "Smudge" label and shows the banner on its
     * first show; otherwise the banner is set to GONE.
     */
    private void initBannerAd() {
        bannerView = (NativeViewMulti) findView(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().isAdEnabled()) {
            bannerView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked", "in", "Smudge");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow", "in", "Smudge");
                    showBannerAd();
                }
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * An already visible banner returns early so the animation does not replay; a banner that has
     * not loaded is hidden.
     */
    private void showBannerAd() {
        if (bannerView.hasLoaded()) {
            if (bannerView.getVisibility() == View.VISIBLE) {
                return;
            }
            bannerView.setVisibility(View.VISIBLE);
            if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                ViewAnimUtils.slideHorizontal(bannerView, View.VISIBLE);
            }
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }


    /**
     * Forwards only when a delegate has been set.
     */
    private void deliverResult(AdjustResult result) {
        if (delegate != null) {
            delegate.onFilterSelected(this, result);
        }
    }

    /**
     * The bitmap is loaded before initViews because initViews checks it before calling setImage.
     */
    @Override
    protected void setupViews(ViewGroup rootView) {
        super.setupViews(rootView);
        loadSourceBitmap();
        initViews();
    }


    /**
     * The layout id is set before the superclass inflates the view.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setLayoutId(getLayoutRes());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Delivery is posted through postTask, whereas onTempResult calls the delegate inline.
     */
    @Override
    protected void onImageResult(AdjustResult result) {
        postTask(() -> deliverResult(result));
    }

    /**
     * The exported bitmap is wrapped and passed to handleResult on a new thread, not on the thread
     * that made the callback.
     */
    @Override
    public void onBitmapUpdated(Bitmap bmp) {
        new Thread(() -> {
            deliverBitmap(bmp);
        }).start();
    }

    private void deliverBitmap(Bitmap bmp) {
        AdjustResult result = new AdjustResult();
        result.bitmap = bmp;
        handleResult(result);
    }

    /**
     * Removes the billing listener that initViews added.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BillingHelper.getInstance().removeListener(this);
    }

    private void onCancelClick() {
        close();
    }

    private void onCompleteClick() {
        mosaicView.exportResult();
    }

    /**
     * Selects only the given index; index 0 selects the first button and clears the other four.
     */
    private void selectPenSize(int index) {
        for (int i = 0; i < penButtons.size(); i++) {
            penButtons.get(i).setSelected(index == i);
        }
    }

    /**
     * The arguments run redo first, then undo; each disabled button is dimmed to 0.5 alpha.
     */
    private void updateUndoRedo(boolean redo, boolean undo) {
        undoButton.setEnabled(undo);
        undoButton.setAlpha(undo ? 1.0f : 0.5f);
        redoButton.setEnabled(redo);
        redoButton.setAlpha(redo ? 1.0f : 0.5f);
    }
    /**
     * canP feeds undo and canN feeds redo, which explains the swapped argument order.
     */
    @Override
    public void onUndoRedoChanged(boolean canP, boolean canN) {
        updateUndoRedo(canN, canP);
    }

    /**
     * The null check covers a pause that arrives before initViews created the GL view.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mosaicView != null) {
            mosaicView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mosaicView != null) {
            mosaicView.onResume();
        }
    }

    /**
     * Passes the result straight to the delegate without posting.
     */
    @Override
    protected void onTempResult(AdjustResult result) {
        if (delegate != null) {
            delegate.onFilterSelected(this, result);
        }
    }

    /**
     * The init, query, details and consume billing callbacks are empty; only purchase results
     * change this screen.
     */
    @Override
    public void onInitResult(boolean success, String error) {

    }

    @Override
    public void onQueryResult(boolean success, ArrayList<String> result, String error) {

    }

    @Override
    public void onSkuDetailsResult(boolean success, List<SkuDetails> result, String error) {

    }

    @Override
    public void onPurchaseResult(boolean success, String skuId, String error) {
        // A case-insensitive match on the remove-ad SKU is required; any failure or other SKU
        // leaves the banner as it is.
        if (success && "remove_ad".equalsIgnoreCase(skuId)) {
            //购买了去广告的内购
            RxBus.getInstance().post(new AppEvent("APP_EVENT_PURCHASE_REMOVE_AD"));
            //更新vip等级为1
            PreferenceHelper.setVipType(getContext(), 1);
            //隐藏广告
            bannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConsumeResult(boolean success, String skuId, String error) {

    }

    public static int getLayoutRes() {
        return R.layout.fragment_layout_custom_smudge;
    }

    /**
     * Debounced dispatch by view id. The size buttons map to brush sizes 16, 32, 40, 48 and 64 at
     * indices 0 to 4.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.lsq_cancelButton) {
                onCancelClick();
            } else if (v.getId() == R.id.lsq_completeButton) {
                onCompleteClick();
            } else if (v.getId() == R.id.btn_pensize_1) {
                mosaicView.setBrushSize(16);
                selectPenSize(0);
            } else if (v.getId() == R.id.btn_pensize_2) {
                mosaicView.setBrushSize(32);
                selectPenSize(1);
            } else if (v.getId() == R.id.btn_pensize_3) {
                mosaicView.setBrushSize(40);
                selectPenSize(2);
            } else if (v.getId() == R.id.btn_pensize_4) {
                mosaicView.setBrushSize(48);
                selectPenSize(3);
            } else if (v.getId() == R.id.btn_pensize_5) {
                mosaicView.setBrushSize(64);
                selectPenSize(4);
            } else if (v.getId() == R.id.btn_eraser) {
                // Switches to eraser mode, shows the eraser icon, hides the palette and moves the
                // selection to the eraser.
                mosaicView.setEraserMode();
                modeButton.setImageResource(R.mipmap.btn_smudge_eraser);
                colorScrollView.setVisibility(View.INVISIBLE);
                colorButton.setSelected(false);
                penButton.setSelected(false);
                eraserButton.setSelected(true);
            } else if (v.getId() == R.id.btn_pen) {
                // Returns to plain smudge mode and hides the palette; the last chosen pen color
                // stays on the view.
                mosaicView.setSmudgeMode();
                modeButton.setImageResource(R.mipmap.gr_smudge);
                colorScrollView.setVisibility(View.INVISIBLE);
                colorButton.setSelected(false);
                penButton.setSelected(true);
                eraserButton.setSelected(false);
            } else if (v.getId() == R.id.btn_color) {
                // Stays in smudge mode but opens the palette, so picks made there change the pen
                // color through onColorChange.
                mosaicView.setSmudgeMode();
                colorScrollView.setVisibility(View.VISIBLE);
                colorButton.setSelected(true);
                penButton.setSelected(false);
                eraserButton.setSelected(false);
            } else if (v.getId() == R.id.btn_undo) {
                undo();
            } else if (v.getId() == R.id.btn_redo) {
                redo();
            }

        }
    };

}
