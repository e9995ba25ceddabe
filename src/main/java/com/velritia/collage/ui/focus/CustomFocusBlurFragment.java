/*
 * Shows a bitmap in an OpenGL focus-blur view and lets the user pick a radial or linear blur, set
 * its strength, then save or close. setupViews loads the bitmap before it builds the views,
 * because both the layout listener and the banner callback fit the surface to that bitmap.
 * resetImageContainer scales the image to the container, adds the surface view the first time and
 * sizes the mask view to match. Completing asks the surface to capture its image. The saved bitmap
 * comes back through a delegate, is wrapped in an AdjustResult and goes to handleResult, and the
 * result callbacks forward it to the registered listener.
 */
package com.velritia.collage.ui.focus;

import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.velritia.collage.analytics.Analytics;
import com.vellaria.ad.view.NativeViewMulti;
import com.velritia.collage.config.AdConfigHelper;
import com.velritia.collage.util.ViewAnimUtils;
import com.velritia.collage.util.DebugLog2;
import com.velritia.collage.util.DensityUtil;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.ui.common.BaseImageFragment;
import com.velritia.collage.ui.custom.FilterSelectListener;
import com.velritia.collage.ui.custom.TextSeekBar;
import com.velritia.collage.ui.tusdk.adjust.AdjustResult;
import com.velritia.collagemaker.R;

public class CustomFocusBlurFragment extends BaseImageFragment {

    private final String TAG = "CustomSmudgeFragment";
    private FilterSelectListener editResultListener;
    /**
     * Built in code rather than inflated; it joins imageContainer only when resetImageContainer
     * first runs, and stays there for later refits.
     */
    private FocusBlurGLSurfaceView glSurfaceView;
    private FocusMaskBaseView maskView;

    private FrameLayout imageContainer;
    private ImageView cancelButton; // 取消按钮
    private ImageView completeButton; // 完成按钮
    private ImageView circleButton; // 径向模糊
    private ImageView linearButton; // 线性模糊
    private TextSeekBar blurSeekBar; //模糊程度


    /**
     * Loaded once in initData; its aspect ratio drives every resize of the surface view and the
     * mask view.
     */
    private Bitmap sourceBitmap;

    private NativeViewMulti bannerView;

    public static int getLayoutId() {
        return R.layout.fragment_layout_custom_focus_blur;
    }

    public static CustomFocusBlurFragment newInstance() {
        CustomFocusBlurFragment fragment = new CustomFocusBlurFragment();
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setLayoutId(getLayoutId());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setListener(FilterSelectListener listener) {
        editResultListener = listener;
    }

    @Override
    protected void setupViews(ViewGroup view) {
        super.setupViews(view);
        // initData must run first, because the callbacks that initViews registers read
        // sourceBitmap when they fit the image.
        initData();
        initViews();
    }

    private void initData() {
        sourceBitmap = loadBitmap();
    }

    private void initViews() {
         imageContainer = findView(R.id.image_container);
         cancelButton = findView(R.id.lsq_cancelButton); // 取消按钮
         completeButton = findView(R.id.lsq_completeButton); // 完成按钮
         linearButton = findView(R.id.btn_linear); // 线性模糊
         circleButton = findView(R.id.btn_circle); // 径向模糊
         maskView = findView(R.id.mask_view);
         blurSeekBar = findView(R.id.seek_bar_blur);

        cancelButton.setOnClickListener(clickListener);
        completeButton.setOnClickListener(clickListener);
        linearButton.setOnClickListener(clickListener);
        circleButton.setOnClickListener(clickListener);

        initBannerAd();
        initSurfaceView();
        initSeekBar();
    }


    private void showBannerAd(){
        // Returns early when the banner is already visible, so the fade animation does not replay;
        // a banner that has not loaded is hidden instead.
        if (bannerView.hasLoaded()) { // 原生广告
            if (bannerView.getVisibility() == View.VISIBLE) { // 正在显示
                return;
            }
            bannerView.setVisibility(View.VISIBLE);
            if (AdConfigHelper.getInstance().bannerAnimateEnabled) {
                ViewAnimUtils.fadeVisibility(bannerView, 0);
            }

        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void initBannerAd(){
        bannerView = findView(R.id.banner_native_view);
        if (AdConfigHelper.getInstance().adShowEnabled) {
            // The ad ids are set only when both are non-empty, but fetchAd runs either way.
            if (!TextUtils.isEmpty(AdConfigHelper.getInstance().bannerAdId) && !TextUtils.isEmpty(AdConfigHelper.getInstance().bannerSecondaryId)) {
                bannerView.setAdId("photopickbanner", AdConfigHelper.getInstance().bannerAdId, AdConfigHelper.getInstance().bannerSecondaryId);
            }
            bannerView.fetchAd();

            bannerView.setCallback(new NativeViewMulti.CallbackAdapter() {
                @Override
                public void onClickedAd() {
                    Analytics.logEvent("BannerADClicked", "in", "Blur");
                }

                @Override
                public void onFirstShowAd() {
                    Analytics.logEvent("BannerADShow", "in", "Blur");
                    // Showing the banner changes the space left for the image, so the surface and
                    // mask are fitted again after it appears.
                    showBannerAd();
                    resetImageContainer();
                }
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    private void initSurfaceView(){
        glSurfaceView = new FocusBlurGLSurfaceView(getContext());

        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so only the first layout pass triggers a fit; later
                // refits come from the banner callback.
                imageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                resetImageContainer();
            }
        });
        glSurfaceView.setDelegate(new FocusBlurGLSurfaceView.OnImageSaveListener() {
            @Override
            public void onImageSaved(Bitmap bitmap) {
                // Runs once onCompleteClick has set the save flag and the surface has captured its
                // frame; the bitmap then goes through handleResult.
                AdjustResult saveBeautifyDataEntity = new AdjustResult();
                saveBeautifyDataEntity.bitmap = bitmap;
                handleResult(saveBeautifyDataEntity);
            }
        });


    }

    /**
     * Fit example: a 1000x2000 bitmap in a container 1080 wide with 1500 px of height after
     * padding has ratio 2, which is above 1500/1080, so height limits it and it becomes 750x1500.
     * A 2000x1000 bitmap has ratio 0.5, so width limits it and it becomes 1080x540.
     */
    private void resetImageContainer(){
        int padding = DensityUtil.dp2px(60.0F); // 容器外边距
        float w1 = sourceBitmap.getWidth();
        float h1 = sourceBitmap.getHeight();
        float w2 = imageContainer.getWidth();
        // The 60 dp margin comes off the height only; the width uses the full container.
        float h2 = imageContainer.getHeight()-padding;
        DebugLog2.logMessage("resetImageContainer viewH = " + h2);

        float hRatio = h1 / w1;
        float w3;
        float h3;
        if (hRatio > h2 / w2) { //最终图像高为 h2
            h3 = h2;
            w3 = w1 * h2 / h1;
        } else {
            w3 = w2;
            h3 = w2 * hRatio;
        }
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams((int) w3,
                (int) h3);
        frameLayoutParams.gravity = Gravity.CENTER;
        if (glSurfaceView != null && glSurfaceView.getParent() == null) {
            // Index 0 puts the surface behind the container's other children, so views added later
            // draw on top of it.
            imageContainer.addView(glSurfaceView, 0, frameLayoutParams);
        } else if (glSurfaceView != null) {
            glSurfaceView.setLayoutParams(frameLayoutParams);
        }

        glSurfaceView.setImage(sourceBitmap);
        resizeMaskView((int) w3,(int) h3);
    }

    private void initSeekBar(){
        // Starts at the midpoint, but the surface gets no blur size from this bar until the user
        // first releases the thumb.
        blurSeekBar.setProgress(50);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is divided by 100, so 50 maps to 0.5 and 75 to 0.75; the value is
                // applied only on release, not while dragging.
                float scale = ((float) seekBar.getProgress()) / (float) 100;
                glSurfaceView.setBlurSize(scale);
            }
        });
    }

    /**
     * Matches the mask to the fitted image size and centres its focus point on it; for example,
     * 750x1500 gives a centre of (375, 750). The mask is then handed to the surface view.
     */
    private void resizeMaskView(int width, int height) {
        // 改变maskview控件大小
        FrameLayout.LayoutParams maskLayoutParams = (FrameLayout.LayoutParams) maskView.getLayoutParams();
        maskLayoutParams.gravity = Gravity.CENTER;
        maskLayoutParams.width = width;
        maskLayoutParams.height = height;
        maskView.requestLayout();
        maskView.invalidate();
        maskView.setCenter(width * 0.5f, height * 0.5f);
        glSurfaceView.setMaskView(maskView);
    }




    private void onCircleClick(){
        glSurfaceView.setBlurType(1);
    }

    private void onLinearClick(){
        glSurfaceView.setBlurType(2);
    }

    private void onCancelClick(){
        // 关闭
        close();

    }

    /**
     * Saving does not finish here: the flag makes the surface capture its image, and the result
     * returns through the delegate set in initSurfaceView.
     */
    private void onCompleteClick(){
        // 完成后截取GLSurfaceView的图像
        glSurfaceView.setNeedSaveImage(true);
    }

    @Override
    protected void onTempResult(AdjustResult entity) {
        //返回
        if (editResultListener != null) {
            editResultListener.onFilterSelected(this, entity);
        }
    }

    @Override
    protected void onImageResult(AdjustResult entity) {
        // Unlike onTempResult, which calls the listener at once, this queues the call through
        // postTask.
        postTask(() -> notifyListener(entity));
    }

    private void notifyListener(AdjustResult entity) {
        if (editResultListener != null) {
            editResultListener.onFilterSelected(this, entity);
        }
    }

    /**
     * Sends each click, by view id, to the handler for that button; any other id is ignored.
     */
    private DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        public void onDebouncedClick(View v) {
            if (v.getId() == R.id.lsq_cancelButton) {
                // cancel button
                onCancelClick();
            } else if (v.getId() == R.id.lsq_completeButton) {
                // complete button
                onCompleteClick();
            } else if (v.getId() == R.id.btn_circle) {
                // 径向
                onCircleClick();
            } else if (v.getId() == R.id.btn_linear) {
                // 线性
                onLinearClick();
            }
        }
    };

}
